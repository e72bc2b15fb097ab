package com.miui.zeus.mimo.sdk.action;

/**
 * Finishes a click-area action once the check started by ClickAreaActionCallback completes.
 */
public class ClickAreaFallbackCallback implements CommonActionHandler.CheckListener {
    public final ClickAreaActionCallback clickAreaCallback;
    /**
     * The success value given to ClickAreaActionCallback.onResult, not that callback's own flag.
     */
    public final boolean flag;

    public ClickAreaFallbackCallback(ClickAreaActionCallback clickAreaActionCallback, boolean flag) {
        this.clickAreaCallback = clickAreaActionCallback;
        this.flag = flag;
    }

    @Override // com.miui.zeus.mimo.sdk.action.CommonActionHandler.CheckListener
    public void onChecked(boolean checked) {
        // A failed check dispatches the click again through handleClick with the original area,
        // its flag and the success value; a passing check ends the action with the success value.
        if (!checked) {
            CommonActionHandler.handleClick(this.clickAreaCallback.handler,
               this.clickAreaCallback.info, this.clickAreaCallback.clickAreaType,
               this.clickAreaCallback.flag, this.flag);
        } else {
            CommonActionHandler.finishAction(this.clickAreaCallback.handler, this.flag);
        }
    }
}
