/*
 * Keeps the running Application in a static field for getInstance. At startup it reads the boolean
 * "ysxy" from the preferences named by MainUI.prefsName, with false when the key is absent, and
 * prints it.
 */
package com.lemon.play.supertractor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MMUApplication extends Application {
    private static MMUApplication instance;
    public static boolean privacyAccepted;
    /** Set by SplashActivity once the ad SDK has reported its init. */
    public static boolean mediationReady;

    /**
     * Returns null until onCreate has run.
     */
    public static MMUApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferences sharedPreferences = getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        boolean agreed = sharedPreferences.getBoolean("ysxy", false);
        System.out.println("是否同意隐私协议" + agreed);
    }
}
