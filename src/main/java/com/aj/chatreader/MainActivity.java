/*
 * Hosts the two-tab main pager, the banner and interstitial ads, and the storage-permission check
 * that leads to AddChatActivity. onCreate wires the pager to its tabs and prepares the
 * interstitial. Each onResume reads the ads-removed preference, then either loads ads through
 * adinit or hides and releases them. It also exposes the static helpers changeBackground and
 * isOnline, which ImageViewer calls.
 */
package com.aj.chatreader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class MainActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    private static final String INTER_AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    AdView adView;
    /**
     * Resume counter, cycling 1, 2, 3, 0; the interstitial is only shown when it reads 2.
     */
    int count = 0;
    boolean isAdsFree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        changeBackground(this);

        MainAdapter mainAdapter = new MainAdapter(this);
        ViewPager2 viewPager2 = findViewById(R.id.viewpager);
        viewPager2.setAdapter(mainAdapter);

        // Tab 0 is labelled chat and every other tab media, matching MainAdapter's pages.
        new TabLayoutMediator((TabLayout) findViewById(R.id.tablayout), viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                if (position == 0) {
                    tab.setText(R.string.str_chat);
                } else {
                    tab.setText(R.string.str_media);
                }
            }
        }).attach();

        MobileAds.initialize(this);

        // The interstitial uses a fixed unit id and gets its first load from adinit.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(INTER_AD_ID);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Each closed interstitial starts loading the next one so it can be ready on a
                // later resume.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        adView = findViewById(R.id.adViewinmain);

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("DefaultPreferences", Context.MODE_PRIVATE);
        // Read on every resume, so removing ads in settings takes effect when this screen comes
        // back.
        isAdsFree = sharedPreferences.getBoolean("isAdsRemoved", false);

        if(!isAdsFree) {
            // Starting from 0, resumes give 1, 2, 3, 0, 1, 2, so the show check passes on the
            // second resume and every fourth after it.
            if (++count == 4) {count=0;}
            adinit();
        }
        else {
            adView.setVisibility(View.GONE);
            adView.destroy();
            interstitialAd = null;
        }
    }

    private void adinit() {
        if (isOnline(this)) {
            // Shown only when already loaded and the counter is at 2; on any other online resume a
            // fresh load is requested. Nothing loads while offline.
            if (interstitialAd.isLoaded() && count == 2) {
                interstitialAd.show();
            } else interstitialAd.loadAd(new AdRequest.Builder().build());

            if (!adView.isLoading()) {
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settingmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.settingsoption) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }
        return true;
    }

    /**
     * The context must be an Activity, since it is cast to one to reach the window.
     */
    static void changeBackground(Context activity) {
        Drawable drawable = activity.getDrawable(R.drawable.whiteback);
        ((Activity) activity).getWindow().getDecorView().setBackground(drawable);
    }

    /**
     * Opens AddChatActivity once write access to external storage is granted, otherwise asks for
     * it.
     */
    public void addNewChat(View view) {

        // Request code 0 is matched in onRequestPermissionsResult. Below M, only the toast is shown.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(),R.string.str_storagepermission, Toast.LENGTH_SHORT).show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},0);
            }
        } else {
            startActivity(new Intent(this,AddChatActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // An empty result, as when the request is interrupted, does nothing; only the first
            // permission's result decides.
            if (grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),R.string.str_storagepermission, Toast.LENGTH_SHORT).show();
                } else startActivity(new Intent(this,AddChatActivity.class));
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
