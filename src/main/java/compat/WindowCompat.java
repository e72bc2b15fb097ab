package compat;

import android.view.WindowManager;

/**
 * Window settings that only newer Android versions have; callers check the version first.
 */
public class WindowCompat {

    /**
     * Sets how the window lays out around a display cutout (1 = short edges).
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
