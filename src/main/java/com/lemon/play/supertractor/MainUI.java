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

/**
 * The game screen: the table (PanelView), the start menu, the 菜单 list, the hand's dialogs, the
 * in-game ads, and the game engine that PanelView and SuperTractorRenderer call.
 */
public class MainUI extends Activity implements OnLoginProcessListener {
    public static MainUI instance;
    public static String prefsName = "com.lemon.play.supertractor.mi";
    public static boolean gameStarted;

    private static String interstitialPlacementId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    private static String rewardPlacementId = "YOUR_REWARD_PLACEMENT_ID";

    public GameState gameState;
    public PanelView panelView;
    public View startButton;
    public View menuButton;
    public boolean adShown;
    public boolean gameRestarted;
    public int selfScore;
    public int screenHeight;
    public Signature m_playid;
    public AlertDialog m_dialog;
    private boolean foreground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        setContentView(R.layout.activity_game);
        panelView = (PanelView) findViewById(R.id.panel);
        startButton = findViewById(R.id.start_button);
        menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        gameState = new GameState();
        gameState.loadSettings();
        gameState.loadSounds();
        if (gameState.agreed) {
            initMiAds();
        }
        gameState.backgroundIndex = -1;
        // layout before refreshView: every bitmap is scaled to the layout's sizes
        SuperTractorRenderer renderer = panelView.game;
        renderer.layout(0, 0, dm.widthPixels, dm.heightPixels);
        renderer.refreshView();

        // 开始游戏 lies over the start area of the menu panel (765,875-1150,1010 of 1920x1080)
        float scaleX = (float) renderer.panelWidth / 1920;
        float scaleY = (float) renderer.panelHeight / 1080;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) ((1150 - 765) * scaleX), (int) ((1010 - 875) * scaleY));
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
        gameState.soundOpened = prefs.getBoolean("key_options_voice", gameState.soundOpened > 0) ? 1 : 0;
        gameState.cardViewIndex = Integer.parseInt(prefs.getString("key_options_depth_frequency", "" + gameState.cardViewIndex));
        gameState.bgIndex = Integer.parseInt(prefs.getString("iBgIndex", "" + gameState.bgIndex));
        gameState.saveSettings();
        if (gameState.backgroundIndex != -1) {
            gameState.backgroundIndex = gameState.bgIndex;
            panelView.game.refreshView();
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
        showConfirmDialog(msg, ok, cancel);
        showAds();
    }

    public void showConfirmDialog(String msg, String ok, String cancel) {
        new AlertDialog.Builder(this).setTitle("友情提示").setMessage(msg).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gameRestarted = true;
                        SetState(19);
                        panelView.postStep(300);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gameState.backgroundIndex = -1;
                        panelView.gameEnded = false;
                        Clear();
                        SetState(0);
                        startButton.setVisibility(View.VISIBLE);
                        menuButton.setVisibility(View.GONE);
                        panelView.game.refreshView();
                        panelView.invalidate();
                    }
                }).show();
    }

    /**
     * Nobody lit trump: OK deals again.
     */
    public void showNoBankerDialog() {
        new AlertDialog.Builder(this).setTitle("友情提示").setMessage("没有人亮主，重新发牌！").setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SetState(19);
                        panelView.postStep(300);
                    }
                }).show();
    }

    public void settleScore() {
        selfScore += GetCurScore();
    }

    /**
     * Called once consent is given: starts the ad SDK unless SplashActivity already did, and the
     * ad rules' session.
     */
    public void initMiAds() {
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
        AdManager.getInstance(this, prefsName).resetSession();
    }

    /**
     * After a hand: at most one interstitial a game by AdManager's rules, then perhaps the offer of
     * a reward video that frees an hour from interstitials.
     */
    private void showAds() {
        final AdManager adManager = AdManager.getInstance(this, prefsName);
        if (!adShown && !gameState.isFirstGGDayToday() && adManager.canShowAd()) {
            adShown = true;
            new MMAdInterstitial(this, interstitialPlacementId).show(new MMAdInterstitial.InterstitialListener() {
                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdClicked() {
                    adManager.recordClick();
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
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
        Toast.makeText(this, adManager.rewardMessage, Toast.LENGTH_LONG).show();
        new MMAdRewardVideo(this, rewardPlacementId).show(new MMAdRewardVideo.RewardVideoListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onReward() {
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
        System.out.println("miLogin " + code);
    }

    // ===== game engine (GAME.md) =====
    private int state;
    private boolean waiting;

    public int GetState() { return state; }
    public void SetState(int s) { state = s; }
    public void InitData() { }
    public void Clear() { }
    public void RandCard() { }
    public boolean PutFirstOneCard() { state = 11; return true; }
    public boolean PutOneCard() { return false; }
    public boolean HasLighted() { return false; }
    public boolean IsPeople0CanLight(int i) { return false; }
    public void UserLight(int i) { }
    public int GetLightPeopleIndex() { return -1; }
    public byte GetCurLightZhuCard() { return 0; }
    public boolean IsLightDouble() { return false; }
    public int GetLightHuaIndex() { return 0; }
    public int GetZhuangIndex() { return -1; }
    public void DaDi() { }
    public void Kou() { }
    public void SetSelPokers(byte[] cards, int n) { }
    public void PeopleKou() { }
    public boolean ChuPai() { return true; }
    public boolean ChuPai2(int idx) { return true; }
    public int GetChuPaiIndex() { return 0; }
    public int PeopleCanChu(int idx) { return -1; }
    public boolean GetTiShi(int idx) { return false; }
    public int GetTiShiIndex(int[] out) { return 0; }
    public void GetCards(byte[] buf, int[] counts) { }
    public int GetCardCount(int seat) { return 0; }
    public int GetImgIndex(byte card) { return -1; }
    public int IsZhu(byte card) { return 0; }
    public void GetDiCards(byte[] buf) { }
    public int GetFirstChuPockerSize() { return 0; }
    public int GetChuCards(int seat, byte[] buf) { return 0; }
    public int GetBakFirstChuPockerSize() { return 0; }
    public int GetBakChuCards(int seat, byte[] buf) { return 0; }
    public int GetCurBitPeopleIndex() { return -1; }
    public int GetScore() { return 0; }
    public int GetCurScore() { return 0; }
    public int GetUpNum0() { return 2; }
    public int GetUpNum1() { return 2; }
    public boolean IsWaiting() { return waiting; }
    public void SetIsWaiting(boolean b) { waiting = b; }
    public void GetPaiBytes(byte[] buffer, int length) { }
    // ===== end of game engine =====
}
