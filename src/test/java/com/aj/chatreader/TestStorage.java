package com.aj.chatreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the host's storage laid out as on a phone, waiting for the app's threads, rows. */
final class TestStorage {

    private TestStorage() {
    }

    /**
     * One folder is both Environment's external storage and the root four parents up from
     * getExternalFilesDir(null), as on a phone.
     */
    static File storageRoot() {
        File root = RuntimeEnvironment.getTempDirectory().create("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath().resolve("emulated"));
        return root;
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static SQLiteDatabase database() {
        return SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(ChatCreater.databaseName), null);
    }

    /** Each row of the table as "bywhom|msgdate|msgtime|message|attachment". */
    static List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = database().rawQuery("SELECT bywhom, msgdate, msgtime, message, attachment FROM \""
                + table.replace("\"", "\"\"") + "\" ORDER BY _id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
            }
        }
        return rows;
    }

    static List<String> tables() {
        List<String> names = new ArrayList<>();
        try (Cursor c = database().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    /** The first view of the type in the tree, with the given text unless that is null. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
