/*
 * Seeds preferences from system properties and starts one activity. It then keeps following
 * whatever each started activity launches, snapshotting each screen along the way. The run uses a
 * 960x540 landscape screen with native graphics so views really draw. In run, every step builds
 * and sets up an activity from the intent and idles the main looper so queued work runs. It then
 * draws the screen and takes the next started intent; the chain ends when there is none.
 */
package com.lemon.play.supertractor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way the host does: the launcher activity (or -Dstart=class), then each
 * activity it starts, saving a PNG of every screen under target/screens/.
 * -Dconsent=true stores the privacy consent first; -Dupdate_url=URL sets the update URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the property is "true". Otherwise consent is
        // written as false, replacing any earlier value.
        app.getSharedPreferences(MainUI.prefsName, 0).edit()
                .putBoolean("ysxy", Boolean.getBoolean("consent")).commit();
        if (System.getProperty("update_url") != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("update_url", System.getProperty("update_url")).commit();
        }
        // Defaults to SplashActivity.
        String start = System.getProperty("start", SplashActivity.class.getName());
        for (Activity activity : run(new Intent(app, Class.forName(start)))) {
            System.out.println("reached " + activity.getClass().getName());
        }
    }

    /** Starts the intent's activity and follows the activities it starts. */
    static List<Activity> run(Intent intent) throws Exception {
        List<Activity> reached = new ArrayList<>();
        while (intent != null) {
            // Needs intents that name a component class.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs messages already queued, so activity starts they make are recorded before the
            // next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            reached.add(activity);
            // The running count in the name, as in "1-SplashActivity", keeps the files in launch
            // order.
            screenshot(activity, reached.size() + "-" + type.getSimpleName());
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return reached;
    }

    /** Draws the activity's window, and a dialog that shows over it, into target/screens/NAME.png. */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A width of 0 means the window was never laid out, so no image is written.
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to an earlier screen, so it is drawn only while it is still
        // showing.
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centers the dialog over the window. For example, a 600-wide dialog on a 960-wide
            // window is shifted right by 180.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Resolved against the working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
