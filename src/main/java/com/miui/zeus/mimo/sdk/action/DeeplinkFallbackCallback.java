package com.miui.zeus.mimo.sdk.action;

import com.miui.zeus.mimo.sdk.DeeplinkUtils;

/**
 * Finishes an ad action once its check completes, trying the ad's deeplink first when the check
 * fails.
 */
public class DeeplinkFallbackCallback implements CommonActionHandler.CheckListener {
    public final AdActionCallback adCallback;
    public final boolean flag;

    public DeeplinkFallbackCallback(AdActionCallback adActionCallback, boolean flag) {
        this.adCallback = adActionCallback;
        this.flag = flag;
    }

    @Override
    public void onChecked(boolean checked) {
        // The deeplink is passed through DeeplinkUtils.resolve before opening; finishAction runs
        // in both cases, after the deeplink attempt when there is one.
        if (!checked) {
            CommonActionHandler.openDeeplink(adCallback.handler, adCallback.info,
               DeeplinkUtils.resolve(adCallback.info.getDeeplink()));
        }
        CommonActionHandler.finishAction(adCallback.handler, flag);
    }
}
