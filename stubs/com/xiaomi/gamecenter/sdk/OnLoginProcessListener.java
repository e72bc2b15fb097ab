// Stand-in for the sign-in SDK's login listener, which MainUI implements.
package com.xiaomi.gamecenter.sdk;

public interface OnLoginProcessListener {
    void finishLoginProcess(int code, String accountId);
}
