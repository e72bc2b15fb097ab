package com.miui.zeus.mimo.sdk.action;

import com.miui.zeus.mimo.sdk.DeeplinkUtils;

public class DeeplinkFallbackCallback implements CommonActionHandler.CheckListener {
    public final AdActionCallback adCallback;
    public final boolean flag;

    public DeeplinkFallbackCallback(AdActionCallback adActionCallback, boolean z) {
        this.adCallback = adActionCallback;
        this.flag = z;
    }

    @Override
    public void onChecked(boolean z) {
        if (!z) {
            CommonActionHandler.openDeeplink(adCallback.handler, adCallback.info,
               DeeplinkUtils.resolve(adCallback.info.getDeeplink()));
        }
        CommonActionHandler.finishAction(adCallback.handler, flag);
    }
}
