package com.aj.chatreader;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // This applies the background shared with MainActivity.
        MainActivity.changeBackground(this);

        // setting up the actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.str_help);
        // This shows the Up arrow that onOptionsItemSelected handles.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // adds back press functionality with the 'Up Arrow' provided in the actionBar
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item, including the Up arrow, acts as a back press.
        onBackPressed();
        return true;
    }
}
