// Stand-in for the sign-in SDK (no sign-in service here): it records that the user agreed and
// answers every login with "not signed in".
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

public class MiCommplatform {
    public static final int LOGIN_FAILED = -102;
    private static MiCommplatform instance;
    public boolean userAgreed;
    public int loginRequests;

    public static MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public void onUserAgreed(Activity activity) {
        userAgreed = true;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        loginRequests++;
        listener.finishLoginProcess(LOGIN_FAILED, null);
    }
}
