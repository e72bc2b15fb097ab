/*
 * Runs the app's launch path from the splash activity under Robolectric, once without and once
 * with the stored consent flag, and checks which activities are reached and whether the ad SDK
 * starts and the splash ad loads. It also checks that the download-rows content provider keeps one
 * row per path and thread. The helper writes the flag before launching because the splash decides
 * its route from it at start.
 */
package com.lemon.play.supertractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LaunchTest {

    /**
     * Commits the flag synchronously before the splash starts, then returns the activities the
     * launcher reaches, in order.
     */
    private List<Activity> launch(boolean consent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(MainUI.prefsName, 0).edit().putBoolean("ysxy", consent).commit();
        return AppLauncher.run(new Intent(app, SplashActivity.class));
    }

    @Test
    public void withoutConsentSplashGoesStraightToMainUI() throws Exception {
        // The load counter is static, so it is zeroed here to count only this launch.
        MMAdSplash.loadCount = 0;
        List<Activity> reached = launch(false);
        assertEquals(2, reached.size());
        assertTrue(reached.get(1) instanceof MainUI);
        assertEquals(0, MMAdSplash.loadCount);
        // -1 is what the start screen holds until a game is started, so MainUI opened with no game
        // begun.
        assertEquals(-1, MainUI.instance.gameState.backgroundIndex);
    }

    @Test
    public void withConsentSplashTriesTheAdThenReachesMainUI() throws Exception {
        MMAdSplash.loadCount = 0;
        List<Activity> reached = launch(true);
        assertTrue(MiMoNewSdk.initialized);
        assertTrue(MMUApplication.mediationReady);
        assertEquals(1, MMAdSplash.loadCount);
        assertEquals(2, reached.size());
        assertTrue(reached.get(1) instanceof MainUI);
        // The splash finishes itself once it has handed on to MainUI.
        assertTrue(reached.get(0).isFinishing());
    }

    @Test
    public void providerKeepsDownloadRows() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://djpokerup/djpokerup");
        ContentValues values = new ContentValues();
        values.put("path", "http://127.0.0.1/a.apk");
        values.put("threadid", 1);
        values.put("downloadlength", 100);
        resolver.insert(uri, values);
        values.put("downloadlength", 250);
        // The update is matched on both path and thread id, and the query below finds a single row
        // with the new length, so the update changed the inserted row rather than adding one.
        resolver.update(uri, values, "path=? and threadid=?", new String[]{"http://127.0.0.1/a.apk", "1"});
        try (Cursor cursor = resolver.query(uri, new String[]{"downloadlength"}, "path=?",
                new String[]{"http://127.0.0.1/a.apk"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(250, cursor.getInt(0));
            assertFalse(cursor.moveToNext());
        }
        // Deleting by path alone removes the row, and the full-table query must then be empty.
        resolver.delete(uri, "path=?", new String[]{"http://127.0.0.1/a.apk"});
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
