/*
 * Handles the result of a click on an ad area: onResult runs CommonActionHandler.runCheck for the
 * stored handler and ad, and passes this object and the success value to a
 * ClickAreaFallbackCallback, so the area type and flag stay available after the check.
 */
package com.miui.zeus.mimo.sdk.action;

import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

public class ClickAreaActionCallback implements CommonActionHandler.ResultListener {
    public final CommonActionHandler handler;
    public final BaseAdInfo info;
    public final ClickAreaType clickAreaType;
    /**
     * Passed on later as the first boolean of handleClick, separate from the success value that
     * onResult receives.
     */
    public final boolean flag;

    public ClickAreaActionCallback(CommonActionHandler commonActionHandler, BaseAdInfo baseAdInfo,
       ClickAreaType clickAreaType, boolean flag) {
        this.handler = commonActionHandler;
        this.info = baseAdInfo;
        this.clickAreaType = clickAreaType;
        this.flag = flag;
    }

    @Override // com.miui.zeus.mimo.sdk.action.CommonActionHandler.ResultListener
    public void onResult(boolean success) {
        CommonActionHandler.runCheck(this.handler, this.info,
           new ClickAreaFallbackCallback(this, success));
    }
}
