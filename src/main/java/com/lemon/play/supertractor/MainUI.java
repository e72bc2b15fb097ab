/*
 * Hosts the card-table screen, its menus and ads, and a four-seat, two-deck trump game engine
 * whose state lives in the fields below the UI code, with seat 0 playing from the player's card
 * selection. A hand runs as Clear, then RandCard (PutOneCard refuses to deal until it has run),
 * PutFirstOneCard and repeated PutOneCard while seats light trump, then DaDi and a burial by Kou
 * or PeopleKou, then ChuPai for computer seats and ChuPai2 for seat 0 until finishTrick scores the
 * hand and sets state 19. level(), trumpSuit() and pos() derive trump and card order from banker,
 * levels and lightOpt, so every sort, run and comparison depends on those values at the moment of
 * the call. The end-of-hand dialogs either start the next hand or return to the start menu, and
 * showAds runs alongside the end-of-hand dialog.
 */
package com.lemon.play.supertractor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.ads.AdManager;
import app.main.GameState;

import com.xiaomi.ad.mediation.interstitial.MMAdInterstitial;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideo.MMAdRewardVideo;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The game screen: the table (PanelView), the start menu, the 菜单 list, the hand's dialogs, the
 * in-game ads, and the game engine that PanelView and SuperTractorRenderer call.
 */
public class MainUI extends Activity implements OnLoginProcessListener {
    /**
     * Set in onCreate to the activity being created.
     */
    public static MainUI instance;
    /**
     * Preferences name handed to AdManager.getInstance for the ad rules' stored data.
     */
    public static String prefsName = "com.lemon.play.supertractor.mi";
    public static boolean gameStarted;

    private static String interstitialPlacementId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    private static String rewardPlacementId = "YOUR_REWARD_PLACEMENT_ID";

    /**
     * Settings, sounds and the privacy text; loaded in onCreate before the consent check and
     * before onResume merges preferences into it.
     */
    public GameState gameState;
    public PanelView panelView;
    public View startButton;
    public View menuButton;
    /**
     * Set once showAds has requested an interstitial; while it stays true no further interstitial
     * is requested.
     */
    public boolean adShown;
    public boolean gameRestarted;
    /**
     * Running sum of curScore over the hands passed to settleScore; team 0 results add, team 1
     * results subtract.
     */
    public int selfScore;
    public int screenHeight;
    public Signature m_playid;
    public AlertDialog m_dialog;
    /**
     * Follows onResume and onPause, so isAppForeground is true only while the activity is resumed.
     */
    private boolean foreground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        setContentView(R.layout.activity_game);
        panelView = findViewById(R.id.panel);
        startButton = findViewById(R.id.start_button);
        menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        // Settings must be loaded before the agreed check below and before onResume overwrites
        // some of them from preferences.
        gameState = new GameState();
        gameState.loadSettings();
        gameState.loadSounds();
        // The ad SDK starts here only when consent was already recorded.
        if (gameState.agreed) {
            initMiAds();
        }
        // -1 marks the start menu: onResume redraws the background only while this is not -1, and
        // the cancel path of showConfirmDialog sets it back.
        gameState.backgroundIndex = -1;
        // layout before refreshView: every bitmap is scaled to the layout's sizes
        SuperTractorRenderer renderer = panelView.renderer;
        renderer.layout(0, 0, dm.widthPixels, dm.heightPixels);
        renderer.refreshView();

        // 开始游戏 lies over the start area of the menu panel (765,875-1150,1010 of 1920x1080)
        float scaleX = (float) renderer.panelWidth / 1920;
        float scaleY = (float) renderer.panelHeight / 1080;
        // Example: a 1280x720 panel scales by 2/3, so the button is 256x90 and sits 510 and 583
        // pixels into the panel.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) ((1150 - 765) * scaleX), (int) ((1010 - 875) * scaleY));
        // The first term centres the panel in the space the renderer leaves after anchorX and
        // topTableOffset; the scaled design offset is added to it.
        params.leftMargin = (renderer.screenWidth - renderer.anchorX - renderer.panelWidth) / 2 + (int) (765 * scaleX);
        params.topMargin = (renderer.screenHeight - renderer.topTableOffset - renderer.panelHeight) / 2 + (int) (875 * scaleY);
        startButton.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // The Settings screen keeps these in the default preferences without handing them on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sound is an int flag in gameState but a boolean in preferences; the current value is the
        // default, so a key that was never set changes nothing.
        gameState.soundOpened = prefs.getBoolean("key_options_voice", gameState.soundOpened > 0) ? 1 : 0;
        // Both list values are kept as strings, hence parseInt, with the current value written as
        // a string for the default.
        gameState.cardViewIndex = Integer.parseInt(prefs.getString("key_options_depth_frequency", "" + gameState.cardViewIndex));
        gameState.bgIndex = Integer.parseInt(prefs.getString("iBgIndex", "" + gameState.bgIndex));
        // Written back so the merged values also persist through gameState's own storage.
        gameState.saveSettings();
        // Only a game on screen gets the new background applied and redrawn.
        if (gameState.backgroundIndex != -1) {
            gameState.backgroundIndex = gameState.bgIndex;
            panelView.renderer.refreshView();
            panelView.invalidate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
    }

    public boolean isAppForeground() {
        return foreground;
    }

    /**
     * Item indexes: 0 opens Settings, 1 the privacy summary, and any other index the About box.
     */
    private void showMenu() {
        final String title = "用户协议和隐私政策概要";
        new AlertDialog.Builder(this).setItems(new String[]{"设置", "隐私政策", "关于"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startActivity(new Intent(MainUI.this, Settings.class));
                        } else if (which == 1) {
                            gameState.showPrivacyDialog(true, MainUI.this, title, gameState.agreementText,
                                    R.color.privacy_link, gameState);
                        } else {
                            showAbout();
                        }
                    }
                }).show();
    }

    /**
     * The version name stays empty if the package lookup fails; the ad line comes from AdManager
     * after loadAdData refreshes its data.
     */
    private void showAbout() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AdManager adManager = AdManager.getInstance(this, prefsName);
        adManager.loadAdData();
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setMessage("版本：" + version + "\n" + adManager.getNoAdText())
                .setPositiveButton("确定", null).show();
    }

    public void showErrorDialog(String msg) {
        new AlertDialog.Builder(this).setTitle("友情提示").setMessage(msg)
                .setPositiveButton("确定", null).show();
    }

    /**
     * The end of a hand: ok deals the next hand of the same game, cancel returns to the start menu.
     */
    public void showTipDialog(String msg, String ok, String cancel) {
        // show() does not block, so showAds runs as soon as the dialog appears, not after the
        // player answers it.
        showConfirmDialog(msg, ok, cancel);
        showAds();
    }

    public void showConfirmDialog(String msg, String ok, String cancel) {
        // Not cancelable, so the player has to pick one of the two buttons.
        new AlertDialog.Builder(this).setTitle("友情提示").setMessage(msg).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // State 19 is the state finishTrick leaves, and postStep(300) hands
                        // control back to PanelView to continue from there.
                        gameRestarted = true;
                        SetState(19);
                        panelView.postStep(300);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear resets the levels only when the game was over; otherwise the
                        // levels and the next banker carry into the next game started from the
                        // menu.
                        gameState.backgroundIndex = -1;
                        panelView.gameEnded = false;
                        Clear();
                        SetState(0);
                        startButton.setVisibility(View.VISIBLE);
                        menuButton.setVisibility(View.GONE);
                        panelView.renderer.refreshView();
                        panelView.invalidate();
                    }
                }).show();
    }

    /**
     * Nobody lit trump: OK deals again.
     */
    public void showNoBankerDialog() {
        // Reached when no seat lit; the OK button sets state 19 again so the same PanelView step
        // deals anew.
        new AlertDialog.Builder(this).setTitle("友情提示").setMessage("没有人亮主，重新发牌！").setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SetState(19);
                        panelView.postStep(300);
                    }
                }).show();
    }

    /**
     * curScore keeps the last hand's signed result until Clear, so each call adds it again and it
     * belongs once after each finished hand.
     */
    public void settleScore() {
        selfScore += GetCurScore();
    }

    /**
     * Called once consent is given: starts the ad SDK unless SplashActivity already did, and the
     * ad rules' session.
     */
    public void initMiAds() {
        // mediationReady becomes true only in the success callback, so a later call tries again
        // after a failed init.
        if (!MMUApplication.mediationReady) {
            MIMOAdSdkConfig config = new MIMOAdSdkConfig.Builder().setDebug(false).build();
            MiMoNewSdk.init(this, "YOUR_MIMO_APP_ID", getString(R.string.app_name), config,
                    new IMediationConfigInitListener() {
                        @Override
                        public void onSuccess() {
                            MMUApplication.mediationReady = true;
                        }

                        @Override
                        public void onFailed(int code) {
                            System.out.println("mediation config init failed" + code);
                        }
                    });
        }
        // The ad rules' session restarts on every call, even when the SDK was already running.
        AdManager.getInstance(this, prefsName).resetSession();
    }

    /**
     * After a hand: at most one interstitial a game by AdManager's rules, then perhaps the offer of
     * a reward video that frees an hour from interstitials.
     */
    private void showAds() {
        final AdManager adManager = AdManager.getInstance(this, prefsName);
        // At most one interstitial while adShown stays true, and none while
        // gameState.isFirstGGDayToday() holds or AdManager refuses.
        if (!adShown && !gameState.isFirstGGDayToday() && adManager.canShowAd()) {
            adShown = true;
            new MMAdInterstitial(this, interstitialPlacementId).show(new MMAdInterstitial.InterstitialListener() {
                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdClicked() {
                    // Only clicks are reported to AdManager; show and close need no action.
                    adManager.recordClick();
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
        // The reward offer is decided apart from the interstitial: tryShowTip decides, and
        // isAutoVideoAd skips the prompt and plays the video at once.
        if (adManager.tryShowTip()) {
            if (adManager.isAutoVideoAd()) {
                showRewardVideo(adManager);
            } else {
                new AlertDialog.Builder(this).setTitle("友情提示").setMessage(adManager.rewardPrompt)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showRewardVideo(adManager);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        }
    }

    private void showRewardVideo(final AdManager adManager) {
        // The toast announces the reward before the video is requested.
        Toast.makeText(this, adManager.rewardMessage, Toast.LENGTH_LONG).show();
        new MMAdRewardVideo(this, rewardPlacementId).show(new MMAdRewardVideo.RewardVideoListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onReward() {
                // Granted only in onReward, so a video closed early gives nothing; rewardHours 1
                // becomes setNoAdMinutes(60).
                adManager.setNoAdMinutes(adManager.rewardHours * 60);
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * The sign-in answer; without a sign-in the game plays on as before.
     */
    @Override
    public void finishLoginProcess(int code, String accountId) {
        // Only the result code is logged; the account id is not kept.
        System.out.println("miLogin " + code);
    }

    // The game engine.
    // A card byte is suit * 16 + rank (suits 0 spade, 1 heart, 2 club, 3 diamond; ranks 2..14,
    // 14 = ace), 0x4E the small joker, 0x4F the big joker, 0 an empty slot. Both decks' copies of a
    // card share its byte.
    static final int SJ = 0x4E, BJ = 0x4F;

    /**
     * Phase code: the engine sets 11 while dealing, 15 or 16 after DaDi (16 when seat 0 banks), 17
     * for play and 19 at hand end; SetState sets others, such as 0 for the start menu.
     */
    int state;
    final int[] levels = {2, 2};  // team 0 = seats 0 and 2; past 14 (A) the team has won the game
    /**
     * Seat banking this hand, -1 until a light or a finished hand names one; its team's level is
     * the rank being played.
     */
    int banker = -1;
    /**
     * Set at hand end to the seat that banks next; Clear moves it into banker.
     */
    private int nextBanker = -1;
    private boolean gameOver;
    /**
     * Each seat's cards as card bytes in no particular order; sorted() orders them for display and
     * analysis.
     */
    final List<List<Integer>> hands = fourLists();
    /**
     * All 108 cards in shuffled order once RandCard has run; Clear empties it, which makes
     * PutOneCard refuse to deal.
     */
    private final List<Integer> deck = new ArrayList<>();
    /**
     * The 8 bottom cards: deck positions 100 to 107 until DaDi hands them to the banker, then the
     * cards the banker buried.
     */
    final List<Integer> bottom = new ArrayList<>();
    /**
     * dealt counts cards handed out, and 100 means no deal is running; dealStart is the seat that
     * gets the first card.
     */
    private int dealt = 100, dealStart;
    /**
     * Current light: options 0 to 3 name a suit's level card, 4 a small-joker pair and 5 a
     * big-joker pair; both are -1 while nobody has lit.
     */
    int lightSeat = -1, lightOpt = -1;
    private boolean lightDouble;
    final List<List<Integer>> trick = fourLists();  // the trick on the table, kept until the next lead
    /**
     * Copy of the last finished trick for review; lastLeader is the seat that led it.
     */
    private final List<List<Integer>> lastTrick = fourLists();
    int leader, turn, played;  // played: plays so far in the trick under way
    /**
     * winner is the seat holding the trick so far, -1 after a burial until the first play.
     */
    private int winner = -1, lastLeader;
    /**
     * handOver stops ChuPai and ChuPai2 after the last trick; waiting is set only through
     * SetIsWaiting and cleared at hand end.
     */
    private boolean handOver, waiting;
    int points;  // the attackers'
    /**
     * The finished hand's result: levels gained, positive for team 0 and negative for team 1.
     */
    private int curScore;
    /**
     * Seat 0's selected cards from SetSelPokers, used both for burying and for playing.
     */
    private final List<Integer> sel = new ArrayList<>();
    Random rng = new Random();

    public int GetState() {
        return state;
    }

    public void SetState(int s) {
        state = s;
    }

    /**
     * A new game: both teams back to level 2 and no banker, so the next deal's light chooses one.
     */
    public void InitData() {
        levels[0] = levels[1] = 2;
        banker = nextBanker = -1;
        gameOver = false;
        points = curScore = 0;
    }

    public void Clear() {
        // InitData runs first and clears nextBanker, so after a finished game the next hand starts
        // with no banker.
        if (gameOver) {
            InitData();
        }
        if (nextBanker >= 0) {
            banker = nextBanker;
            nextBanker = -1;
        }
        for (int i = 0; i < 4; i++) {
            hands.get(i).clear();
            trick.get(i).clear();
            lastTrick.get(i).clear();
        }
        deck.clear();
        bottom.clear();
        sel.clear();
        // dealt at 100 with an empty deck blocks PutOneCard until RandCard runs.
        dealt = 100;
        lightSeat = lightOpt = winner = -1;
        lightDouble = handOver = waiting = false;
        played = points = curScore = 0;
    }

    /**
     * Two 54-card decks, four suits of ranks 2 to 14 plus both jokers, so every card byte appears
     * exactly twice; the last 8 shuffled cards are copied into bottom while the deck keeps them in
     * place.
     */
    public void RandCard() {
        deck.clear();
        for (int d = 0; d < 2; d++) {
            for (int s = 0; s < 4; s++) {
                for (int r = 2; r <= 14; r++) {
                    deck.add(s * 16 + r);
                }
            }
            deck.add(SJ);
            deck.add(BJ);
        }
        Collections.shuffle(deck, rng);
        bottom.clear();
        bottom.addAll(deck.subList(100, 108));
        dealt = 0;
    }

    public boolean PutFirstOneCard() {
        state = 11;
        // The banker receives the first card; in a game's first hand seat 0 does.
        dealStart = banker >= 0 ? banker : 0;
        return PutOneCard();
    }

    public boolean PutOneCard() {
        // false ends the deal, after card 100 or when RandCard has not run since Clear.
        if (dealt >= 100 || deck.size() < 108) {
            return false;
        }
        // Example: dealStart 2 and dealt 5 give seat 3; 100 cards give each seat 25.
        int seat = (dealStart + dealt) % 4;
        hands.get(seat).add(deck.get(dealt++));
        // Computer seats may light after each card they receive; seat 0 lights only through
        // UserLight.
        if (seat != 0) {
            computerLight(seat, false);
        }
        // Nobody lit by the last card: the first computer seat that can lights.
        for (int s = 1; dealt == 100 && s < 4 && lightSeat < 0; s++) {
            computerLight(s, true);
        }
        return true;
    }

    public boolean HasLighted() {
        return lightSeat >= 0;
    }

    public boolean IsPeople0CanLight(int opt) {
        // The light must be strictly stronger: a pair of level cards (2) overturns a single (1),
        // but a single never overturns a single.
        return (state == 11 || state == 12) && opt >= 0 && opt < 6 && lightPower(0, opt) > lightStrength();
    }

    public void UserLight(int opt) {
        if (IsPeople0CanLight(opt)) {
            light(0, opt);
        }
    }

    public int GetLightPeopleIndex() {
        return lightSeat;
    }

    /**
     * The card shown for the light, the level card of the chosen suit or the joker; 0 while nobody
     * has lit.
     */
    public byte GetCurLightZhuCard() {
        return (byte) (lightSeat < 0 ? 0 : lightCard(lightOpt));
    }

    public boolean IsLightDouble() {
        return lightSeat >= 0 && lightDouble;
    }

    public int GetLightHuaIndex() {
        return lightOpt;
    }

    public int GetZhuangIndex() {
        return banker;
    }

    public void DaDi() {
        // Only the first hand of a game has no banker here: the lighting seat banks, or seat 0
        // when nobody lit.
        if (banker < 0) {
            banker = Math.max(lightSeat, 0);
        }
        // The banker now holds 33 cards until 8 are buried.
        hands.get(banker).addAll(bottom);
        bottom.clear();
        state = banker == 0 ? 16 : 15;
    }

    /**
     * Every card gets a keep score, trump 1000, point card 100, paired 50, plus its position, and
     * the 8 lowest are buried. At level 2, a lone plain 3 scores 2, a lone plain K 112, and each
     * card of a plain pair of 10s 159.
     */
    public void Kou() {
        // Bury plain cards first, low ones, keeping trump, points and pairs where it can.
        List<Integer> h = new ArrayList<>(hands.get(banker));
        // Frequencies are counted on a separate copy, so the comparator never reads the list it is
        // reordering.
        final List<Integer> all = new ArrayList<>(h);
        h.sort(Comparator.comparingInt(c -> (isTrump(c) ? 1000 : 0) + (cardPoints(c) > 0 ? 100 : 0)
                + (Collections.frequency(all, c) > 1 ? 50 : 0) + pos(c)));
        bury(h.subList(0, 8));
    }

    /**
     * The first n nonzero bytes become card values; zero slots from the UI buffer are skipped.
     */
    public void SetSelPokers(byte[] cards, int n) {
        sel.clear();
        for (int i = 0; i < n && i < cards.length; i++) {
            if (cards[i] != 0) {
                sel.add(cards[i] & 0xFF);
            }
        }
    }

    public void PeopleKou() {
        // Seat 0 buries only when it banks, picked exactly 8 cards and holds every picked copy;
        // otherwise nothing changes and the state stays.
        if (banker == 0 && sel.size() == 8 && contains(hands.get(0), sel)) {
            bury(sel);
        }
    }

    public boolean ChuPai() {
        // Computer seats play in turn order until seat 0 is to play or the last trick ends; played
        // tells a lead from a follow.
        while (!handOver && turn != 0) {
            play(turn, played == 0 ? chooseLead(turn) : chooseFollow(turn));
        }
        return handOver;
    }

    public boolean ChuPai2(int idx) {
        int code = PeopleCanChu(idx);
        if (code < 0) {
            return false;
        }
        // Code 1 means a lead of several units that another seat could beat in part; only the unit
        // beatenUnit returns is played.
        play(0, code == 1 ? beatenUnit(sel) : new ArrayList<>(sel));
        return handOver;
    }

    public int GetChuPaiIndex() {
        return played;
    }

    /**
     * Codes: -1 not seat 0's move or cards not held, -2 a lead mixing suits, followCode's codes
     * when following, 1 a lead with a beatable unit, 0 fine.
     */
    public int PeopleCanChu(int idx) {
        // contains counts copies, so selecting both copies of a card needs both in hand.
        if (sel.isEmpty() || !GetTiShi(idx) || !contains(hands.get(0), sel)) {
            return -1;
        }
        if (played > 0) {
            return followCode(0, sel);
        }
        for (int c : sel) {
            if (suitOf(c) != suitOf(sel.get(0))) {
                return -2;
            }
        }
        return beatenUnit(sel) != null ? 1 : 0;
    }

    public boolean GetTiShi(int idx) {
        // True only in state 17, before the hand ends, on seat 0's turn and with cards left.
        return state == 17 && !handOver && turn == 0 && !hands.get(0).isEmpty();
    }

    /**
     * Writes into out the indexes, in GetCards' sorted order, of the cards the computer logic
     * would play for seat 0, and returns how many it wrote; 0 when seat 0 cannot act.
     */
    public int GetTiShiIndex(int[] out) {
        if (!GetTiShi(played)) {
            return 0;
        }
        List<Integer> hint = played == 0 ? chooseLead(0) : chooseFollow(0);
        List<Integer> shown = sorted(hands.get(0));
        // used marks taken slots, so a hint holding both copies of a card points to two different
        // indexes.
        boolean[] used = new boolean[shown.size()];
        int n = 0;
        for (int c : hint) {
            for (int i = 0; i < shown.size(); i++) {
                if (!used[i] && shown.get(i) == c) {
                    used[i] = true;
                    if (n < out.length) {
                        out[n++] = i;
                    }
                    break;
                }
            }
        }
        return n;
    }

    /**
     * buf gets seat 0's hand grouped as suits 0 to 3 then trump, each low to high by position,
     * with 0 in spare slots; counts[g] gives each group's size, so the UI can split buf by group.
     */
    public void GetCards(byte[] buf, int[] counts) {
        List<Integer> s = sorted(hands.get(0));
        toBytes(s, buf);
        for (int g = 0; g < counts.length && g < 5; g++) {
            counts[g] = ofSuit(s, g).size();
        }
    }

    public int GetCardCount(int seat) {
        return seat >= 0 && seat < 4 ? hands.get(seat).size() : 0;
    }

    public int GetImgIndex(byte b) {
        // Rank-major index: 2 of spades 0, 2 of hearts 1, and so on; heart 10 (0x1A) gives
        // (10-2)*4+1 = 33, aces 48 to 51, jokers 52 and 53, and 0 or any other byte -1.
        int c = b & 0xFF, s = c >> 4, r = c & 15;
        if (c == SJ || c == BJ) {
            return c == SJ ? 52 : 53;
        }
        if (s > 3 || r < 2 || r > 14) {
            return -1;
        }
        return r == 14 ? 48 + s : (r - 2) * 4 + s;
    }

    public int IsZhu(byte b) {
        // 1 only for a valid card that is trump under the current level and light.
        return GetImgIndex(b) >= 0 && isTrump(b & 0xFF) ? 1 : 0;
    }

    public void GetDiCards(byte[] buf) {
        toBytes(sorted(bottom), buf);
    }

    public int GetFirstChuPockerSize() {
        // 0 after a burial until the hand's first play; afterwards the lead of the trick on the
        // table.
        return winner < 0 ? 0 : trick.get(leader).size();
    }

    public int GetChuCards(int seat, byte[] buf) {
        return toBytes(trick.get(seat), buf);
    }

    public int GetBakFirstChuPockerSize() {
        // lastLeader starts at 0, so before the first finished trick this reads an empty list.
        return lastTrick.get(lastLeader).size();
    }

    public int GetBakChuCards(int seat, byte[] buf) {
        return toBytes(lastTrick.get(seat), buf);
    }

    public int GetCurBitPeopleIndex() {
        return winner;
    }

    public int GetScore() {
        return points;
    }

    public int GetCurScore() {
        return curScore;
    }

    public int GetUpNum0() {
        // A team that has won the game is past level 14; the UI never sees more than 14.
        return Math.min(levels[0], 14);
    }

    public int GetUpNum1() {
        return Math.min(levels[1], 14);
    }

    public boolean IsWaiting() {
        return waiting;
    }

    public void SetIsWaiting(boolean b) {
        waiting = b;
    }

    public void GetPaiBytes(byte[] buffer, int length) {
        // The assets are plain images: nothing to decode.
    }

    private static List<List<Integer>> fourLists() {
        List<List<Integer>> l = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            l.add(new ArrayList<>());
        }
        return l;
    }

    private int level() {
        // Team 0's level counts before any banker exists, which is the level lights are made in
        // during a game's first deal.
        return banker < 0 ? levels[0] : levels[banker & 1];
    }

    private int trumpSuit() {
        // A joker light (option 4 or 5) sets no trump suit, so only jokers and level cards are
        // trump.
        return lightOpt >= 0 && lightOpt < 4 ? lightOpt : -1;
    }

    private boolean isTrump(int c) {
        // Jokers are the only bytes at or above SJ; the trump-suit test never matches when
        // trumpSuit() is -1.
        return c >= SJ || (c & 15) == level() || c >> 4 == trumpSuit();
    }

    // The suit a card plays in: 0..3, or 4 for trump
    private int suitOf(int c) {
        return isTrump(c) ? 4 : c >> 4;
    }

    // Order inside the card's suit, consecutive for tractors: plain ranks without the level rank
    // 2..13, then level cards of other suits 14, the trump suit's level card 15, the jokers.
    private int pos(int c) {
        // Example at level 5 with hearts trump: plain 4 is 4, plain 6 is 5, plain ace 13, spade 5
        // is 14, heart 5 is 15, the jokers 16 and 17; without a trump suit the jokers take 15 and
        // 16, so positions stay consecutive.
        int r = c & 15, l = level(), ts = trumpSuit();
        if (c >= SJ) {
            return c - SJ + (ts < 0 ? 15 : 16);
        }
        if (r == l) {
            return c >> 4 == ts ? 15 : 14;
        }
        return r > l ? r - 1 : r;
    }

    private static int cardPoints(int c) {
        // 5s count 5, 10s and kings 10, all else 0, which makes 200 points in the two decks.
        int r = c & 15;
        return c >= SJ ? 0 : r == 5 ? 5 : r == 10 || r == 13 ? 10 : 0;
    }

    private int lightCard(int opt) {
        // Options 0 to 3 give that suit's level card, e.g. option 1 at level 2 gives 0x12; 4 and 5
        // give the small and big joker.
        return opt < 4 ? opt * 16 + level() : opt == 4 ? SJ : BJ;
    }

    // 0 none, 1 one level card, 2 a pair of them, 3 small jokers, 4 big jokers
    private int lightPower(int seat, int opt) {
        // A single joker never lights: only a pair has power, 3 for small jokers and 4 for big.
        int n = Collections.frequency(hands.get(seat), lightCard(opt));
        return opt < 4 ? Math.min(n, 2) : n == 2 ? opt - 1 : 0;
    }

    private int lightStrength() {
        // The standing light on the same scale as lightPower; a joker light always came from a
        // pair.
        return lightSeat < 0 ? 0 : lightOpt >= 4 ? lightOpt - 1 : lightDouble ? 2 : 1;
    }

    private void light(int seat, int opt) {
        lightSeat = seat;
        lightOpt = opt;
        // lightDouble is fixed from the cards held when the light is made.
        lightDouble = lightPower(seat, opt) >= 2;
    }

    // A computer seat lights its longest suit (jokers count the trump it holds) once that suit is
    // long enough, or at the end of the deal with anything; it never overturns its own team.
    private void computerLight(int seat, boolean force) {
        // Seats of one team share parity, so a seat never overturns its partner or itself.
        if (lightSeat >= 0 && (lightSeat & 1) == (seat & 1)) {
            return;
        }
        List<Integer> h = hands.get(seat);
        int best = -1, bestLen = -1;
        for (int opt = 0; opt < 6; opt++) {
            int len = 0;
            for (int c : h) {
                // A suit's length leaves out its level cards; for the joker options it counts
                // jokers plus level cards of every suit.
                boolean counts = opt < 4 ? c >> 4 == opt && (c & 15) != level() : c >= SJ || (c & 15) == level();
                len += counts ? 1 : 0;
            }
            // Only options stronger than the standing light are considered; the longest wins and a
            // tie keeps the lower option.
            if (lightPower(seat, opt) > lightStrength() && len > bestLen) {
                best = opt;
                bestLen = len;
            }
        }
        // Unforced, a seat waits until it holds 8 cards and the suit reaches h.size()/4 + 2, e.g.
        // 5 with 12 cards or 8 with 24.
        if (best >= 0 && (force || h.size() >= 8 && bestLen >= h.size() / 4 + 2)) {
            light(seat, best);
        }
    }

    private void bury(List<Integer> cards) {
        // Copying first keeps the caller's list, which may be sel, intact; exactly these copies
        // leave the banker's hand for the bottom.
        List<Integer> b = new ArrayList<>(cards);
        hands.set(banker, without(hands.get(banker), b));
        bottom.clear();
        bottom.addAll(b);
        state = 17;
        // Play opens in state 17 with the banker leading the first trick.
        leader = turn = banker;
        played = 0;
        winner = -1;
    }

    private List<Integer> sorted(List<Integer> cs) {
        List<Integer> r = new ArrayList<>(cs);
        // Group (trump last), then position, then card byte, so level cards of two plain suits at
        // the same position stay apart.
        r.sort((a, b) -> suitOf(a) != suitOf(b) ? suitOf(a) - suitOf(b) : pos(a) != pos(b) ? pos(a) - pos(b) : a - b);
        return r;
    }

    private List<Integer> ofSuit(List<Integer> cs, int suit) {
        List<Integer> r = new ArrayList<>();
        for (int c : cs) {
            if (suitOf(c) == suit) {
                r.add(c);
            }
        }
        return r;
    }

    private static List<Integer> without(List<Integer> cs, List<Integer> out) {
        List<Integer> r = new ArrayList<>(cs);
        for (Integer c : out) {
            // Integer c makes remove() act by value, taking one copy, not by index.
            r.remove(c);
        }
        return r;
    }

    private static boolean contains(List<Integer> cs, List<Integer> part) {
        // Multiset test: every entry of part must remove its own copy from cs.
        return without(cs, part).size() == cs.size() - part.size();
    }

    private static int toBytes(List<Integer> cs, byte[] buf) {
        // Fills all of buf, zeros after the cards; returns the number of cards written, and cards
        // beyond buf's length are dropped.
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (i < cs.size() ? cs.get(i) : 0);
        }
        return Math.min(cs.size(), buf.length);
    }

    // The pairs among cards of one suit, as runs of consecutive positions, each low to high. A
    // second pair at a position already in the run (level cards of two plain suits) stands alone.
    private List<List<Integer>> runs(List<Integer> cs) {
        // Example at level 2 with hearts trump: pairs of spade 2 and club 2 share position 14 and
        // heart 2 has 15; sorted as spade, club, heart, they give the runs [spade 2, heart 2] and
        // [club 2].
        List<List<Integer>> rs = new ArrayList<>();
        List<Integer> s = sorted(cs), run = null;
        int last = -9;
        for (int i = 0; i + 1 < s.size(); i++) {
            int c = s.get(i);
            if (c != s.get(i + 1)) {
                continue;
            }
            // Skip the second copy; two decks never hold three copies.
            i++;
            if (run != null && pos(c) == last + 1) {
                run.add(c);
            } else {
                List<Integer> r = new ArrayList<>();
                r.add(c);
                rs.add(r);
                // Same position as the last pair: it stays a run of one and the open run keeps
                // extending.
                if (run != null && pos(c) == last) {
                    continue;
                }
                run = r;
            }
            last = pos(c);
        }
        return rs;
    }

    // The lead's tractors and pairs as pair counts, longest first
    private List<Integer> pairUnits(List<Integer> lead) {
        // Example: a lead of pairs of 7 and 8 plus a pair of K, at a level outside those ranks,
        // gives [2, 1].
        List<Integer> ks = new ArrayList<>();
        for (List<Integer> r : runs(lead)) {
            ks.add(r.size());
        }
        ks.sort(Collections.reverseOrder());
        return ks;
    }

    // Takes pairs out of xs (one suit) for the lead's tractors and pairs, each from the longest
    // runs left, low or high ends; score gets the pairs taken and how many of them join up.
    private List<Integer> takePairs(List<Integer> xs, List<Integer> lead, boolean high, int[] score) {
        List<List<Integer>> rs = runs(xs);
        List<Integer> taken = new ArrayList<>();
        for (int k : pairUnits(lead)) {
            // Example, low: lead [2] and runs of one pair and of three pairs; the longer run fills
            // both pairs from its low end and score becomes {2, 1}. With two lone pairs instead,
            // each gives one and score is {2, 0}.
            for (int need = k; need > 0 && !rs.isEmpty(); ) {
                int b = 0;
                for (int i = 1; i < rs.size(); i++) {
                    List<Integer> r = rs.get(i), q = rs.get(b);
                    int d = Math.min(r.size(), need) - Math.min(q.size(), need);
                    boolean better = high ? pos(r.get(r.size() - 1)) > pos(q.get(q.size() - 1))
                            : pos(r.get(0)) < pos(q.get(0));
                    if (d > 0 || d == 0 && better) {
                        b = i;
                    }
                }
                List<Integer> r = rs.get(b);
                int t = Math.min(r.size(), need);
                // part is a view, so clearing it removes those pairs from the run and they cannot
                // be taken again.
                List<Integer> part = high ? r.subList(r.size() - t, r.size()) : r.subList(0, t);
                for (int c : part) {
                    taken.add(c);
                    taken.add(c);
                }
                part.clear();
                if (r.isEmpty()) {
                    rs.remove(b);
                }
                score[0] += t;
                score[1] += t - 1;
                need -= t;
            }
        }
        return taken;
    }

    // 0 a legal follow, -5 wrong count, -3 led suit not followed, -4 pairs or tractors held back
    private int followCode(int seat, List<Integer> p) {
        List<Integer> lead = trick.get(leader);
        int n = lead.size(), ls = suitOf(lead.get(0));
        // The play must have exactly the lead's card count.
        if (p.size() != n) {
            return -5;
        }
        List<Integer> s = ofSuit(hands.get(seat), ls), ps = ofSuit(p, ls);
        // As many led-suit cards as held, up to the lead's count: with a lead of 4, holding 3
        // means all 3, holding 6 means exactly 4.
        if (ps.size() != Math.min(n, s.size())) {
            return -3;
        }
        // The play must match as many pairs and joins between them as the hand's led-suit cards
        // allow; a two-pair tractor lead against two held consecutive pairs needs {2, 1}, so two
        // separate pairs give {2, 0} and -4.
        int[] need = new int[2], got = new int[2];
        takePairs(s, lead, false, need);
        takePairs(ps, lead, false, got);
        return got[0] < need[0] || got[1] < need[1] ? -4 : 0;
    }

    // The position of p's largest unit when p, all in one suit, has the lead's shape; else -1
    private int shapePower(List<Integer> p, List<Integer> lead) {
        for (int c : p) {
            if (suitOf(c) != suitOf(p.get(0))) {
                return -1;
            }
        }
        // Each lead unit, longest first, takes the highest run of p long enough and uses its top
        // pairs; the first unit's top sets power, and a lead of singles falls back to p's highest
        // position.
        List<List<Integer>> rs = runs(p);
        int power = -1;
        for (int k : pairUnits(lead)) {
            int b = -1;
            for (int i = 0; i < rs.size(); i++) {
                List<Integer> r = rs.get(i);
                if (r.size() >= k && (b < 0 || pos(r.get(r.size() - 1)) > pos(rs.get(b).get(rs.get(b).size() - 1)))) {
                    b = i;
                }
            }
            if (b < 0) {
                return -1;
            }
            List<Integer> r = rs.get(b);
            if (power < 0) {
                power = pos(r.get(r.size() - 1));
            }
            r.subList(r.size() - k, r.size()).clear();
            if (r.isEmpty()) {
                rs.remove(b);
            }
        }
        if (power < 0) {
            for (int c : p) {
                power = Math.max(power, pos(c));
            }
        }
        return power;
    }

    // Whether play p beats w, the trick's best so far: same shape in the same suit and higher, or
    // all trump over a plain suit. Ties: the first stays.
    private boolean beats(List<Integer> p, List<Integer> w, List<Integer> lead) {
        int power = shapePower(p, lead), ps = suitOf(p.get(0)), ws = suitOf(w.get(0));
        // A play outside both the led suit and trump never wins, nor one without the lead's shape.
        if (power < 0 || ps != suitOf(lead.get(0)) && ps != 4) {
            return false;
        }
        // A trump play with the lead's shape beats a plain winner whatever the positions; in the
        // same suit only strictly higher power wins.
        return ps != ws ? ps == 4 : power > shapePower(w, lead);
    }

    // For a lead of several units (甩牌) by seat 0: the smallest unit another seat beats with the
    // same shape in that suit, or null
    private List<Integer> beatenUnit(List<Integer> p) {
        // Pair units hold each pair card twice; what is left after removing them becomes singles.
        List<List<Integer>> units = new ArrayList<>();
        List<Integer> singles = new ArrayList<>(p);
        for (List<Integer> r : runs(p)) {
            List<Integer> u = new ArrayList<>();
            for (int c : r) {
                u.add(c);
                u.add(c);
            }
            units.add(u);
            singles = without(singles, u);
        }
        for (int c : singles) {
            List<Integer> u = new ArrayList<>();
            u.add(c);
            units.add(u);
        }
        // A single unit is an ordinary lead and is never checked against other hands.
        if (units.size() < 2) {
            return null;
        }
        // Fewest cards first, then lowest top, so the weakest beaten unit is the one returned.
        units.sort(Comparator.comparingInt((List<Integer> u) -> u.size())
                .thenComparingInt(u -> pos(u.get(u.size() - 1))));
        int su = suitOf(p.get(0));
        for (List<Integer> u : units) {
            int k = u.size() / 2, top = pos(u.get(u.size() - 1));
            // Seats 1 to 3 are all checked, seat 2 included.
            for (int seat = 1; seat < 4; seat++) {
                List<Integer> os = ofSuit(hands.get(seat), su);
                boolean beaten = false;
                for (int c : os) {
                    // A single is beaten by any higher card of that suit in another hand; a unit
                    // of k pairs by a run of at least k pairs with a higher top.
                    beaten |= k == 0 && pos(c) > top;
                }
                for (List<Integer> r : runs(os)) {
                    beaten |= k > 0 && r.size() >= k && pos(r.get(r.size() - 1)) > top;
                }
                if (beaten) {
                    return u;
                }
            }
        }
        return null;
    }

    void play(int seat, List<Integer> p) {
        // The first play of a trick clears the previous trick from the table and makes this seat
        // both leader and current winner.
        if (played == 0) {
            for (List<Integer> t : trick) {
                t.clear();
            }
            leader = winner = seat;
        }
        // No legality check here; callers pass cards chosen by the computer logic or accepted by
        // PeopleCanChu.
        hands.set(seat, without(hands.get(seat), p));
        // Stored sorted, so the trick shows in display order.
        trick.get(seat).addAll(sorted(p));
        // Each follow is compared only with the current winner, so the best play so far stands.
        if (played > 0 && beats(p, trick.get(winner), trick.get(leader))) {
            winner = seat;
        }
        turn = (seat + 1) % 4;
        if (++played == 4) {
            finishTrick();
        }
    }

    private void finishTrick() {
        played = 0;
        // The trick's winner leads the next trick.
        turn = winner;
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            for (int c : trick.get(i)) {
                sum += cardPoints(c);
            }
            lastTrick.get(i).clear();
            lastTrick.get(i).addAll(trick.get(i));
        }
        lastLeader = leader;
        // Only the attacking team collects trick points.
        boolean attackers = (winner & 1) != (banker & 1);
        if (attackers) {
            points += sum;
        }
        // Every seat plays the lead's card count in each trick, so an empty seat 0 hand means this
        // was the last trick.
        if (!hands.get(0).isEmpty()) {
            return;
        }
        // The bottom goes to the attackers if they won the last trick, times 2 per card of the
        // lead's largest unit.
        if (attackers) {
            // Example: a last lead of one pair gives unit 2, so a bottom holding a 10 and a 5 adds
            // 15*2*2 = 60.
            int unit = 1;
            for (List<Integer> r : runs(trick.get(leader))) {
                unit = Math.max(unit, r.size() * 2);
            }
            for (int c : bottom) {
                points += cardPoints(c) * 2 * unit;
            }
        }
        int team, up;
        // The banker's team keeps the bank: 0 points gives 3 levels, under 40 gives 2, else 1, and
        // the banker's partner banks next.
        if (points < 80) {
            team = banker & 1;
            up = points == 0 ? 3 : points < 40 ? 2 : 1;
            nextBanker = (banker + 2) % 4;
        } else {
            // The attackers take the bank with (points-80)/40 levels, e.g. 95 gives 0, 130 gives
            // 1, 200 gives 3; the seat after the banker banks next.
            team = (banker + 1) & 1;
            up = (points - 80) / 40;
            nextBanker = (banker + 1) % 4;
        }
        levels[team] += up;
        // A bank taken with no level still counts 1 for the team that took it.
        curScore = (team == 0 ? 1 : -1) * Math.max(up, 1);
        // The game ends once the scoring team passes level 14; the next Clear then calls InitData.
        gameOver = levels[team] > 14;
        handOver = true;
        waiting = false;
        // handOver and state 19 tell ChuPai, ChuPai2 and the caller that the hand is done.
        state = 19;
    }

    // A lead: a tractor, else a pair of A or K, else a plain top single, else the lowest single of
    // the longest plain suit (trump when no plain card is left). Always one unit of one suit.
    private List<Integer> chooseLead(int seat) {
        List<Integer> h = hands.get(seat), best = null;
        int bestKey = 0;
        for (int su = 0; su < 5; su++) {
            List<Integer> s = ofSuit(h, su);
            for (List<Integer> r : runs(s)) {
                int top = pos(r.get(r.size() - 1));
                // Keys: a plain tractor of 3 pairs scores 1035, a trump one 1030, a plain one of 2
                // pairs 1025; a lone plain pair topping at position 12 or 13 scores 512 or 513,
                // and lower or trump lone pairs score 0 and are never chosen here.
                int key = r.size() >= 2 ? 1000 + r.size() * 10 + (su < 4 ? 5 : 0) : top >= 12 && su < 4 ? 500 + top : 0;
                // Strictly greater, so on equal keys the earlier suit keeps it.
                if (key > bestKey) {
                    bestKey = key;
                    best = new ArrayList<>();
                    for (int c : r) {
                        best.add(c);
                        best.add(c);
                    }
                }
            }
            for (int c : s) {
                // A plain single at position 13, the top plain rank, scores 400: below any keyed
                // pair.
                if (su < 4 && pos(c) == 13 && bestKey < 400) {
                    bestKey = 400;
                    best = new ArrayList<>();
                    best.add(c);
                }
            }
        }
        if (best != null) {
            return best;
        }
        // su starts at trump and moves to each plain suit longer than the current pick, so trump
        // is led only when no plain card remains.
        int su = 4;
        for (int i = 0; i < 4; i++) {
            if (ofSuit(h, i).size() > (su == 4 ? 0 : ofSuit(h, su).size())) {
                su = i;
            }
        }
        List<Integer> s = sorted(ofSuit(h, su));
        int c = s.get(0);
        // The lowest card that is not half of a pair, or the lowest card when every card is
        // paired.
        for (int x : s) {
            if (Collections.frequency(s, x) == 1) {
                c = x;
                break;
            }
        }
        best = new ArrayList<>();
        best.add(c);
        return best;
    }

    // A follow: beat an opponent's winning play when it can (in suit, or trumping when void),
    // else the lowest legal cards, giving points to a winning partner.
    private List<Integer> chooseFollow(int seat) {
        List<Integer> lead = trick.get(leader), h = hands.get(seat), win = trick.get(winner);
        int n = lead.size(), ls = suitOf(lead.get(0));
        // friend: the trick is held by this seat's partner, found by parity.
        boolean friend = (winner & 1) == (seat & 1);
        List<Integer> s = ofSuit(h, ls);
        // Enough led-suit cards: against an opponent, the highest shape-matching cards if they
        // win; otherwise low cards, with point cards added for a winning partner.
        if (s.size() >= n) {
            List<Integer> hi = pick(s, lead, n, true, false);
            return !friend && beats(hi, win, lead) ? hi : pick(s, lead, n, false, friend);
        }
        List<Integer> t = ofSuit(h, 4);
        // Trumping needs a void in a plain led suit, an opponent winning and enough trumps; low
        // trumps are tried before high ones.
        if (s.isEmpty() && ls != 4 && !friend && t.size() >= n) {
            for (int i = 0; i < 2; i++) {
                List<Integer> r = pick(t, lead, n, i == 1, false);
                if (beats(r, win, lead)) {
                    return r;
                }
            }
        }
        // Otherwise every led-suit card is played and the rest filled with the lowest plain cards;
        // point cards move 50 ahead for a winning partner and 50 back otherwise, so with a partner
        // winning a plain 10 at position 9 sorts as -41, ahead of a plain 3 at 2.
        List<Integer> rest = without(h, s);
        rest.sort(Comparator.comparingInt(c -> (isTrump(c) ? 1000 : 0) + pos(c)
                + (cardPoints(c) > 0 ? friend ? -50 : 50 : 0)));
        s.addAll(rest.subList(0, n - s.size()));
        return s;
    }

    // n cards of s (one suit, at least n) with the lead's pairs and tractors matched as far as s
    // allows, then singles, low or high
    private List<Integer> pick(List<Integer> s, List<Integer> lead, int n, boolean high, boolean give) {
        // takePairs takes at most the lead's pair count, so p never exceeds n cards; s must hold
        // at least n.
        List<Integer> p = takePairs(s, lead, high, new int[2]);
        List<Integer> rest = without(s, p);
        final List<Integer> all = new ArrayList<>(rest);
        // High takes the highest positions first; low takes the lowest, with leftover paired cards
        // pushed back by 100 and, when giving, point cards pulled 50 forward; frequencies come
        // from a copy, as in Kou.
        rest.sort(Comparator.comparingInt(c -> high ? -pos(c)
                : pos(c) + (Collections.frequency(all, c) > 1 ? 100 : 0) + (give && cardPoints(c) > 0 ? -50 : 0)));
        p.addAll(rest.subList(0, n - p.size()));
        return p;
    }
}
