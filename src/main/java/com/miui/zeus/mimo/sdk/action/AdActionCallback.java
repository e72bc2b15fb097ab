/*
 * Links an ad action's result to a follow-up check: onResult runs CommonActionHandler.runCheck for
 * the same handler and ad, and passes the success value to a DeeplinkFallbackCallback.
 */
package com.miui.zeus.mimo.sdk.action;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

public class AdActionCallback implements CommonActionHandler.ResultListener {
    public final CommonActionHandler handler;
    public final BaseAdInfo info;

    public AdActionCallback(CommonActionHandler commonActionHandler, BaseAdInfo baseAdInfo) {
        this.handler = commonActionHandler;
        this.info = baseAdInfo;
    }

    @Override // com.miui.zeus.mimo.sdk.action.CommonActionHandler.ResultListener
    public void onResult(boolean success) {
        CommonActionHandler.runCheck(handler, info,
           new DeeplinkFallbackCallback(this, success));
    }
}
