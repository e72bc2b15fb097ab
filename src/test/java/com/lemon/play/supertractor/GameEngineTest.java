package com.lemon.play.supertractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class GameEngineTest {
    static final int S = 0, H = 1, C = 2, D = 3, SJ = 0x4E, BJ = 0x4F;

    static int c(int suit, int rank) {
        return suit * 16 + rank;
    }

    /** A hand in progress: both teams at the level, the light, the banker, who leads, the hands. */
    private MainUI table(int level, int lightOpt, int banker, int leader, int[]... hands) {
        MainUI ui = Robolectric.buildActivity(MainUI.class).get();
        ui.levels[0] = ui.levels[1] = level;
        ui.lightSeat = banker;
        ui.lightOpt = lightOpt;
        ui.banker = banker;
        ui.state = 17;
        ui.turn = ui.leader = leader;
        for (int i = 0; i < 4; i++) {
            for (int card : hands[i]) {
                ui.hands.get(i).add(card);
            }
        }
        return ui;
    }

    private static List<Integer> cards(int... cs) {
        List<Integer> l = new ArrayList<>();
        for (int x : cs) {
            l.add(x);
        }
        return l;
    }

    private int select(MainUI ui, int... cs) {
        byte[] b = new byte[25];
        for (int i = 0; i < cs.length; i++) {
            b[i] = (byte) cs[i];
        }
        ui.SetSelPokers(b, cs.length);
        return ui.PeopleCanChu(ui.GetChuPaiIndex());
    }

    /** Plays the rest of the hand: computer seats, and seat 0 by its hint. */
    private void finish(MainUI ui) {
        while (!ui.ChuPai()) {
            byte[] hand = new byte[36];
            ui.GetCards(hand, new int[5]);
            int[] tips = new int[32];
            int n = ui.GetTiShiIndex(tips);
            int[] sel = new int[n];
            for (int i = 0; i < n; i++) {
                sel[i] = hand[tips[i]];
            }
            assertEquals(0, select(ui, sel));
            ui.ChuPai2(ui.GetChuPaiIndex());
        }
    }

    @Test
    public void aWholeHandPlaysThroughPanelViewAndMainUI() {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainUI.prefsName, 0).edit()
                .putBoolean("ysxy", true).commit();
        MainUI ui = Robolectric.buildActivity(MainUI.class).setup().get();
        ui.rng = new Random(5);
        ui.gameState.showHint = true;
        PanelView pv = ui.panelView;
        View start = ui.startButton;
        long now = SystemClock.uptimeMillis();
        float x = start.getLeft() + start.getWidth() / 2f, y = start.getTop() + start.getHeight() / 2f;
        pv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888));
        for (int step = 0; step < 1000 && !pv.gameEnded; step++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            pv.draw(canvas);  // the renderer reads the engine in every state
            int state = ui.GetState();
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            if (last != null && last.isShowing() && ("" + shadowOf(last).getMessage()).contains("亮主")) {
                last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // nobody lit: deal again
            }
            for (int i = 0; i < 6 && state == 11; i++) {
                if (ui.IsPeople0CanLight(i)) {
                    ui.UserLight(i);  // what a tap on a light button calls: the person lights first
                }
            }
            if (state == 16) {
                for (int i = 0; i < 8; i++) {
                    pv.renderer.tipIndices.add(i);
                }
                pv.playCards();
            } else if (state == 17 && ui.IsWaiting()) {
                pv.playCards();  // the first tap raises the hint, the second plays it
                pv.playCards();
            }
        }
        assertTrue(pv.gameEnded);
        assertEquals(19, ui.GetState());
        for (int i = 0; i < 4; i++) {
            assertEquals(0, ui.GetCardCount(i));
        }
        AlertDialog end = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            String msg = d instanceof AlertDialog ? "" + shadowOf((AlertDialog) d).getMessage() : "";
            assertFalse(msg, msg.contains("不对") || msg.contains("必须") || msg.contains("太多") || msg.contains("没有选择"));
            end = msg.contains("这局输了") || msg.contains("胜利") ? (AlertDialog) d : end;
        }
        assertNotNull(end);
        int score = ui.GetCurScore(), banker = ui.GetZhuangIndex(), points = ui.GetScore();
        assertEquals(0, banker);  // the person lit first, so took the bottom and buried through PanelView
        assertEquals(score > 0, shadowOf(end).getMessage().toString().contains("胜利"));
        assertEquals(score, ui.selfScore);
        int up = points < 80 ? (points == 0 ? 3 : points < 40 ? 2 : 1) : (points - 80) / 40;
        assertEquals(Math.max(up, 1), Math.abs(score));  // a bank taken with no level counts 1
        assertEquals(2 + up, Math.max(ui.GetUpNum0(), ui.GetUpNum1()));
        // 继续: the next hand of the same game, dealt with the next banker
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(11, ui.GetState());
        assertEquals(points < 80 ? (banker + 2) % 4 : (banker + 1) % 4, ui.GetZhuangIndex());
    }

    @Test
    public void aDragBeforeTheHandIsDrawnSelectsNothing() {
        MainUI ui = Robolectric.buildActivity(MainUI.class).setup().get();
        ui.state = 17;  // no frame drawn yet: the rows' spacings are still 0
        long now = SystemClock.uptimeMillis();
        ui.panelView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertTrue(ui.panelView.touchedCards.isEmpty());
    }

    @Test
    public void lightingOrderSinglePairSmallJokersBigJokers() {
        MainUI ui = table(2, -1, -1, 0, new int[] {c(H, 2), c(S, 2), c(S, 2), SJ, SJ, BJ, BJ, c(S, 3)},
                new int[0], new int[0], new int[0]);
        ui.lightSeat = -1;
        ui.state = 11;
        assertFalse(ui.IsPeople0CanLight(C));
        ui.UserLight(H);
        assertEquals(0, ui.GetLightPeopleIndex());
        assertFalse(ui.IsLightDouble());
        assertFalse(ui.IsPeople0CanLight(H));  // a single does not beat a single
        ui.UserLight(S);
        assertTrue(ui.IsLightDouble());
        assertEquals(S, ui.GetLightHuaIndex());
        ui.UserLight(H);  // no longer beats: nothing changes
        assertEquals(S, ui.GetLightHuaIndex());
        ui.UserLight(4);
        assertEquals(SJ, ui.GetCurLightZhuCard());
        assertEquals(0, ui.IsZhu((byte) c(S, 3)));  // jokers light no suit
        assertEquals(1, ui.IsZhu((byte) c(H, 2)));
        ui.UserLight(5);
        for (int i = 0; i < 6; i++) {
            assertFalse(ui.IsPeople0CanLight(i));
        }
        assertEquals(BJ, ui.GetCurLightZhuCard());
    }

    @Test
    public void followSuitCodes() {
        MainUI ui = table(2, H, 1, 3, new int[] {c(S, 3), c(S, 9), c(D, 4)}, new int[] {c(S, 4)},
                new int[] {c(S, 6)}, new int[] {c(S, 13), c(D, 5)});
        ui.ChuPai();  // seat 3 leads its A/K single
        assertEquals(1, ui.GetChuPaiIndex());
        assertEquals(-1, select(ui));
        assertEquals(-5, select(ui, c(S, 3), c(S, 9)));
        assertEquals(-3, select(ui, c(D, 4)));
        assertEquals(0, select(ui, c(S, 3)));
        MainUI lead = table(2, H, 0, 0, new int[] {c(S, 3), c(H, 4)}, new int[] {c(S, 4)}, new int[0], new int[0]);
        assertEquals(-2, select(lead, c(S, 3), c(H, 4)));
        assertEquals(-1, select(lead, c(H, 4), c(H, 4)));  // not in the hand twice
    }

    @Test
    public void pairsAndTractorsMustBeFollowed() {
        // level 5: spade 4 4 6 6 is a tractor (the level rank drops out of the suit)
        MainUI ui = table(5, H, 1, 2,
                new int[] {c(S, 3), c(S, 3), c(S, 7), c(S, 8), c(S, 8), c(S, 9), c(S, 9), c(S, 10)},
                new int[] {c(D, 2), c(D, 3), c(D, 4), c(D, 6)}, new int[] {c(S, 4), c(S, 4), c(S, 6), c(S, 6)},
                new int[] {c(S, 2), c(S, 2), c(S, 11), c(S, 12), c(S, 13), c(D, 3)});
        ui.ChuPai();
        assertEquals(cards(c(S, 4), c(S, 4), c(S, 6), c(S, 6)), ui.trick.get(2));
        assertEquals(cards(c(S, 2), c(S, 2), c(S, 11), c(S, 12)), ui.trick.get(3));  // its one pair, low singles
        assertEquals(-4, select(ui, c(S, 3), c(S, 3), c(S, 8), c(S, 8)));  // holds the tractor 8899
        assertEquals(-4, select(ui, c(S, 7), c(S, 8), c(S, 9), c(S, 10)));
        assertEquals(0, select(ui, c(S, 8), c(S, 8), c(S, 9), c(S, 9)));
        ui.ChuPai2(ui.GetChuPaiIndex());
        assertEquals(0, ui.GetCurBitPeopleIndex());  // a higher tractor
        // trump order makes a tractor of heart A, a plain-suit level pair, the heart level pair
        MainUI t = table(2, H, 0, 0, new int[] {c(H, 14), c(H, 14), c(C, 2), c(C, 2), c(H, 2), c(H, 2)},
                new int[] {SJ, SJ, BJ, BJ, c(H, 3), c(H, 4)},
                new int[] {c(S, 3), c(S, 4), c(S, 5), c(S, 6), c(S, 7), c(S, 8)},
                new int[] {c(D, 3), c(D, 4), c(D, 5), c(D, 6), c(D, 7), c(D, 8)});
        assertEquals(0, select(t, c(H, 14), c(H, 14), c(C, 2), c(C, 2), c(H, 2), c(H, 2)));
        // two plain-suit level pairs are equal in trump order: two units, and the joker pairs beat them
        MainUI two = table(2, H, 0, 0, new int[] {c(S, 2), c(S, 2), c(C, 2), c(C, 2)}, new int[] {SJ, SJ, BJ, BJ},
                new int[] {c(S, 3), c(S, 4), c(S, 5), c(S, 6)}, new int[] {c(D, 3), c(D, 4), c(D, 5), c(D, 6)});
        assertEquals(1, select(two, c(S, 2), c(S, 2), c(C, 2), c(C, 2)));
    }

    @Test
    public void aFailedThrowShrinksToItsSmallestBeatenUnit() {
        int[] mine = {c(S, 14), c(S, 13), c(S, 13), c(S, 5), c(H, 3)};
        MainUI ok = table(2, H, 0, 0, mine, new int[] {c(S, 3), c(D, 4), c(D, 5), c(D, 6)},
                new int[] {c(S, 4), c(D, 6), c(D, 7), c(D, 8)}, new int[] {c(D, 9), c(D, 10), c(D, 11), c(D, 12)});
        assertEquals(0, select(ok, c(S, 14), c(S, 13), c(S, 13), c(S, 5)));  // only lower spades elsewhere
        MainUI ui = table(2, H, 0, 0, mine, new int[] {c(S, 7), c(S, 12), c(S, 12), c(D, 5)},
                new int[] {c(S, 14), c(S, 3), c(D, 7), c(D, 8)}, new int[] {c(D, 9), c(D, 10), c(D, 11), c(D, 12)});
        assertEquals(1, select(ui, c(S, 14), c(S, 13), c(S, 13), c(S, 5)));
        ui.ChuPai2(0);
        assertEquals(cards(c(S, 5)), ui.trick.get(0));  // seat 1's 7 beats the 5
        assertEquals(4, ui.GetCardCount(0));
        assertEquals(1, ui.GetFirstChuPockerSize());
    }

    @Test
    public void trumpWinsAndTheHigherTrumpWinsAndTiesStayWithTheFirst() {
        MainUI ui = table(2, H, 1, 3, new int[] {c(S, 3), c(C, 8)}, new int[] {c(H, 3), c(C, 2)},
                new int[] {c(C, 2), c(H, 14)}, new int[] {c(S, 5), c(S, 13)});
        ui.play(3, cards(c(S, 5)));
        ui.play(0, cards(c(S, 3)));
        ui.play(1, cards(c(H, 3)));
        assertEquals(1, ui.GetCurBitPeopleIndex());  // the trump beats the led spade
        ui.play(2, cards(c(H, 14)));
        assertEquals(2, ui.GetCurBitPeopleIndex());  // a higher trump
        assertEquals(5, ui.GetScore());  // won by an attacker: the 5 counts
        assertEquals(2, ui.turn);  // the winner leads the next trick
        assertEquals(0, ui.GetChuPaiIndex());
        ui.play(2, cards(c(C, 2)));
        ui.play(3, cards(c(S, 13)));
        ui.play(0, cards(c(C, 8)));
        ui.play(1, cards(c(C, 2)));
        assertEquals(2, ui.GetCurBitPeopleIndex());  // the same club 2 later does not win
        assertEquals(1, ui.GetBakFirstChuPockerSize());
    }

    @Test
    public void attackersTakingTheLastTrickGetTheBottomTimesItsLargestUnit() {
        MainUI ui = table(2, H, 0, 1, new int[] {c(D, 3), c(D, 3), c(D, 4), c(D, 6)},
                new int[] {c(S, 11), c(S, 11), c(S, 12), c(S, 12)}, new int[] {c(S, 3), c(S, 3), c(S, 4), c(S, 4)},
                new int[] {c(C, 6), c(C, 7), c(C, 8), c(C, 9)});
        ui.bottom.addAll(cards(c(S, 13), c(S, 10), c(D, 5)));  // 25 points
        finish(ui);
        assertEquals(25 * 8, ui.GetScore());  // a tractor: 4 cards, times 2 each
        assertEquals(2 + 3, ui.GetUpNum1());  // (200 - 80) / 40
        assertEquals(-3, ui.GetCurScore());
        ui.Clear();
        assertEquals(1, ui.GetZhuangIndex());  // the attackers' seat after the banker
    }

    @Test
    public void levelChangesAndBankerPassing() {
        // attackers' points -> score, levels gained (team 0 when > 0, team 1 when < 0), next banker
        int[][] cases = {{0, 3, 3, 2}, {35, 2, 2, 2}, {75, 1, 1, 2}, {80, -1, 0, 1}, {165, -2, -2, 1}};
        for (int[] k : cases) {
            MainUI ui = table(2, H, 0, 0, new int[] {c(S, 14)}, new int[] {c(S, 3)}, new int[] {c(S, 4)},
                    new int[] {c(S, 6)});
            ui.points = k[0];
            finish(ui);
            assertEquals(k[1], ui.GetCurScore());
            assertEquals(2 + Math.max(k[2], 0), ui.GetUpNum0());
            assertEquals(2 - Math.min(k[2], 0), ui.GetUpNum1());
            ui.Clear();
            assertEquals(k[3], ui.GetZhuangIndex());
        }
        // a team passing A wins the game: the next hand starts a new one at 2 without a banker
        MainUI ui = table(13, H, 2, 2, new int[] {c(S, 3)}, new int[] {c(S, 4)}, new int[] {c(S, 14)},
                new int[] {c(S, 6)});
        finish(ui);
        assertEquals(14, ui.GetUpNum0());
        ui.Clear();
        assertEquals(2, ui.GetUpNum0());
        assertEquals(-1, ui.GetZhuangIndex());
    }
}
