/*
 * Exercises the main activity outside the card rules: the consent dialog and its links, saved
 * first-run defaults, refusing consent, the start area, settings carried through preferences and a
 * restart, the privacy dialog shown again, the end-of-hand dialogs and the ad rules. Every test
 * writes to the same preferences file, and most set the consent flag before the activity is built.
 * Input helpers idle the main looper so that posted dialogs and handlers run before the asserts.
 * Static counters on the SDK classes persist between tests, so tests read them before acting and
 * compare deltas.
 */
package com.lemon.play.supertractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.mediation.interstitial.MMAdInterstitial;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideo.MMAdRewardVideo;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.oauth.jar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.ads.AdManager;
import permissiondialog.RuleActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MainUITest {

    /**
     * The preferences file MainUI reads, which tests seed before building the activity and inspect
     * afterwards.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainUI.prefsName, 0);
    }

    /**
     * Consent must be stored before setup, because startup decides from it whether to show the
     * consent dialog; idling afterwards lets posted startup work finish.
     */
    private ActivityController<MainUI> start(boolean consent) {
        prefs().edit().putBoolean("ysxy", consent).commit();
        ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Down and up share one time and position, so the view sees a tap, not a drag.
     */
    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the given clickable span in the dialog's detail text and returns the activity it
     * started; the test below shows index 0 is the agreement and 1 the privacy policy.
     */
    private Intent clickLink(Dialog dialog, int which) {
        TextView detail = dialog.findViewById(R.id.tv_detail);
        Spanned text = (Spanned) detail.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[which].onClick(detail);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksConsentAndAgreeingStartsTheServices() {
        MainUI ui = start(false).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("用户协议和隐私政策概要", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        Intent agreement = clickLink(dialog, 0);
        assertEquals(RuleActivity.class.getName(), agreement.getComponent().getClassName());
        assertFalse(agreement.getBooleanExtra("privateRule", true));
        assertTrue(agreement.getStringExtra("url").endsWith("muserRules.html"));
        Intent privacy = clickLink(dialog, 1);
        assertTrue(privacy.getBooleanExtra("privateRule", false));
        assertTrue(privacy.getStringExtra("url").endsWith("privateRulesupertractor.html"));

        // The login counter keeps counting across tests, so only the increase from here is
        // checked.
        int logins = MiCommplatform.getInstance().loginRequests;
        // A nonzero ad count with an old date is seeded so that its reset to 0 after agreeing can
        // be seen.
        prefs().edit().putInt("gg_adcount", 2).putString("gg_date", "2000-01-01").commit();
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertTrue(prefs().getBoolean("ysxy", false));
        assertTrue(MiCommplatform.getInstance().userAgreed);
        assertEquals(logins + 1, MiCommplatform.getInstance().loginRequests);
        assertEquals(0, prefs().getInt("gg_adcount", -1));
        assertFalse(ui.isFinishing());
    }

    @Test
    public void firstRunDefaultsAreSaved() {
        MainUI ui = start(true).get();
        assertEquals(1, ui.gameState.cardViewIndex);
        // The first-run background only has to fall in 0 to 3, so the test bounds it rather than
        // fixing one value.
        assertTrue(ui.gameState.bgIndex >= 0 && ui.gameState.bgIndex < 4);
        assertEquals(1, ui.gameState.soundOpened);
        assertTrue(ui.gameState.handEnabled && ui.gameState.preZhuEnabled);
        assertFalse(ui.gameState.showHint || ui.gameState.preKeyAd);
        assertEquals(1, prefs().getInt("iViewCardIndex", -1));
        assertEquals(ui.gameState.bgIndex, prefs().getInt("iBgIndex", -1));
    }

    @Test
    public void refusingConsentStoresFalseAndCloses() {
        MainUI ui = start(false).get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertFalse(prefs().getBoolean("ysxy", true));
        assertTrue(ui.isFinishing());
        // Refusing finishes the activity and also kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void onlyATapInsideTheStartAreaStartsAGame() {
        MainUI ui = start(true).get();
        assertNull(ShadowDialog.getLatestDialog());
        View start = ui.startButton;
        // A point 20 px above and left of the button lies outside it, so nothing starts and the
        // background stays -1.
        tap(ui.panelView, start.getLeft() - 20, start.getTop() - 20);
        assertEquals(-1, ui.gameState.backgroundIndex);
        assertFalse(MainUI.gameStarted);
        tap(ui.panelView, start.getLeft() + start.getWidth() / 2f, start.getTop() + start.getHeight() / 2f);
        assertTrue(MainUI.gameStarted);
        assertEquals(ui.gameState.bgIndex, ui.gameState.backgroundIndex);
        assertEquals(View.GONE, ui.startButton.getVisibility());
        assertEquals(View.VISIBLE, ui.menuButton.getVisibility());
        // State 11 is the one in which lighting is offered after the deal.
        assertEquals(11, ui.GetState());
    }

    @Test
    public void settingsReachTheGameAndSurviveARestart() {
        ActivityController<MainUI> controller = start(true);
        MainUI ui = controller.get();
        ui.menuButton.performClick();
        // Item 0 of the menu opens the Settings activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = shadowOf(ui).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        String[] keys = {"chupaitishi", "hand", "pre_zhu", "pre_keyad", "pre_key"};
        boolean[] values = {true, false, false, true, false};
        for (int i = 0; i < keys.length; i++) {
            android.preference.Preference pref = settings.findPreference(keys[i]);
            // The change listeners are called directly with the new values; while MainUI is alive
            // they pass the choices on to it.
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, values[i]);
        }
        // what the Settings screen stores for the options it does not hand on itself
        PreferenceManager.getDefaultSharedPreferences(ui).edit().putBoolean("key_options_voice", false)
                .putString("key_options_depth_frequency", "0").putString("iBgIndex", "5").commit();
        // Pausing and resuming applies the new choices, after which the SDK's personalised-ad
        // switch is off.
        controller.pause().resume();
        assertFalse(MiMoNewSdk.personalizedAdEnabled);

        // A fresh activity rebuilds its state from storage: voice off gives sound 0, depth
        // frequency "0" gives card view 0, and the background stored as the string "5" reads back
        // as 5.
        MainUI again = Robolectric.buildActivity(MainUI.class).setup().get();
        assertEquals(0, again.gameState.soundOpened);
        assertEquals(0, again.gameState.cardViewIndex);
        assertEquals(5, again.gameState.bgIndex);
        assertTrue(again.gameState.showHint);
        assertFalse(again.gameState.handEnabled);
        assertFalse(again.gameState.preZhuEnabled);
        assertTrue(again.gameState.preKeyAd);

        // Settings brought back with the game gone: the choices reach the game when it starts
        MainUI.instance = null;
        // With no MainUI instance, each listener still returns true, and the flipped values are
        // stored for the next game.
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        for (int i = 0; i < 4; i++) {
            android.preference.Preference pref = settings.findPreference(keys[i]);
            // Only the first four keys are flipped here; pre_key is set in the first pass only.
            assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, !values[i]));
        }
        MainUI last = Robolectric.buildActivity(MainUI.class).setup().get();
        assertFalse(last.gameState.showHint || last.gameState.preKeyAd);
        assertTrue(last.gameState.handEnabled && last.gameState.preZhuEnabled);
    }

    @Test
    public void privacyViewedAgainCanBeRevokedOrClosed() {
        MainUI ui = start(true).get();
        ui.menuButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With consent already given, the agree buttons show and the disagree ones stay hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.agree_buttons_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.disagree_buttons_layout).getVisibility());
        // The learn-more button closes the dialog and leaves consent stored as true.
        dialog.findViewById(R.id.dialog_learn_more_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("ysxy", false));

        dialog.findViewById(R.id.dialog_disagree_button).performClick();
        // Disagreeing needs a confirmation; once confirmed, both the consent flag and its
        // companion flag are stored as false.
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("ysxy", true));
        assertFalse(prefs().getBoolean("ysxyQX", true));
    }

    @Test
    public void endOfHandOffersNextHandOrTheStartMenu() {
        MainUI ui = start(true).get();
        ui.showErrorDialog("出牌数量不对啊！");
        assertEquals("出牌数量不对啊！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A nonzero background is set so that returning to the start menu can be seen resetting it
        // to -1.
        ui.gameState.backgroundIndex = 2;
        ui.showNoBankerDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming the no-banker dialog leaves the engine in state 19, the end-of-hand state.
        assertEquals(19, ui.GetState());

        // no reward offer this time: all its stages were shown
        prefs().edit().putInt("record.bTipone", 1).putInt("record.bTiptwo", 1).putInt("record.bTipthree", 1)
                .putInt("record.bTipfour", 1).commit();
        // With every reward stage marked as shown, the dialog's positive button goes straight to a
        // restart.
        ui.showTipDialog("这局输了！", "继续", "退出");
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ui.gameRestarted);
        assertEquals(19, ui.GetState());

        ui.showConfirmDialog("游戏已经结束，是否继续？", "继续", "退出");
        // The negative button returns to the start menu: start button shown, menu hidden,
        // background -1.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-1, ui.gameState.backgroundIndex);
        assertEquals(View.VISIBLE, ui.startButton.getVisibility());
        assertEquals(View.GONE, ui.menuButton.getVisibility());
    }

    @Test
    public void adsFollowAdManagersRules() {
        MainUI ui = start(true).get();
        // Both counters are static and shared between tests, so only their increases count.
        int shown = MMAdInterstitial.shownCount;
        int videos = MMAdRewardVideo.shownCount;
        // the first ad day shows no interstitial, but the first reward offer is asked
        ui.showTipDialog("msg", "继续", "退出");
        assertEquals(shown, MMAdInterstitial.shownCount);
        // On the first ad day the tip dialog is replaced by AdManager's reward prompt.
        assertEquals(AdManager.getInstance(ui, MainUI.prefsName).rewardPrompt,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // Accepting plays one reward video, shows a toast and stores the date of the
        // no-interstitial period.
        assertEquals(videos + 1, MMAdRewardVideo.shownCount);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1小时无插屏广告"));
        assertTrue(prefs().getString("NoGGDate_Add", "").length() > 0);
        // in the no-ad hour: none; 关于 tells until when
        prefs().edit().putInt("FirstGGYear", 2000).commit();
        ui.showTipDialog("msg", "继续", "退出");
        assertEquals(shown, MMAdInterstitial.shownCount);
        ui.menuButton.performClick();
        // Item 2 of the menu is the about dialog, which reports until when ads are off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("广告状态：免至"));
        // after it: one interstitial a game
        prefs().edit().remove("NoGGDate_Add").commit();
        ui.showTipDialog("msg", "继续", "退出");
        ui.showTipDialog("msg", "继续", "退出");
        assertEquals(shown + 1, MMAdInterstitial.shownCount);
    }
}
