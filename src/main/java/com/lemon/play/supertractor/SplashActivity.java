/*
 * Shows a splash ad before opening the main game screen, but only when the stored flag "ysxy" is
 * true; otherwise it goes straight to MainUI. With the flag set, the ad SDK is initialised first,
 * and only on success is the splash ad loaded on the main thread. Each ending path (ad dismissed,
 * skipped or failed, SDK init failure, or a seven-second fallback timer) leads to goToMain. The
 * two flags goToMain sets keep the main screen from being opened twice.
 */
package com.lemon.play.supertractor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.mimonew.R;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

public class SplashActivity extends Activity {

    private boolean started = false;
    private MMAdSplash splashAd;
    private static String placementId = "YOUR_SPLASH_PLACEMENT_ID";
    /**
     * Ad timeout in milliseconds, handed to the ad config. onCreate replaces it with the intent's
     * "timeout" extra and keeps 1000 when that extra is absent.
     */
    private int timeoutMillis = 1000;

    /**
     * goToMain sets both flags together. The ad callbacks test mainStarted and the fallback timer
     * tests timeoutPassed, so whichever path runs first wins and later ones do nothing.
     */
    public boolean mainStarted = false;
    public boolean timeoutPassed = false;

    private void goToMain() {
        timeoutPassed = true;
        mainStarted = true;
        Intent newIntent = new Intent(this, MainUI.class);
        startActivity(newIntent);

        // finish takes the splash off the back stack, so pressing back in the game does not return
        // here.
        finish();
    }

    private void loadSplashAd() {
        MMAdConfig mmAdConfig = new MMAdConfig();
        mmAdConfig.supportDeeplink = true;
        mmAdConfig.imageHeight = 1920;
        mmAdConfig.imageWidth = 1080;
        mmAdConfig.viewWidth = 1080;
        mmAdConfig.viewHeight = 1920;
        mmAdConfig.splashAdTimeOut = timeoutMillis;
        mmAdConfig.setSplashActivity(SplashActivity.this);
        mmAdConfig.setSplashContainer(findViewById(R.id.container));
        // The root view's background must be a ColorDrawable, or this cast throws. Its color
        // becomes the slogan color.
        mmAdConfig.sloganColor = ((ColorDrawable)(findViewById(R.id.root).getBackground())).getColor();
        splashAd = new MMAdSplash(this,placementId);
        splashAd.onCreate();
        splashAd.load(mmAdConfig, new MMAdSplash.SplashAdInteractionListener() {
            @Override
            public void onAdDismissed() {
                if(!mainStarted) {
                    goToMain();
                }

            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdSkip() {
                System.out.println("开屏");
                if(!mainStarted) {
                    goToMain();
                }
            }

            @Override
            public void onError(MMAdError mmAdError) {
                System.out.println("开屏"+mmAdError.errorMessage);
                if(!mainStarted) {
                    goToMain();
                }
            }
        });

        // Fallback: open the main screen if nothing has done so after 7 seconds
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The seven seconds count from the start of loading, so this fires even while an
                // ad is still showing without a dismissal.
                if(!timeoutPassed) {
                    goToMain();
                }
            }
        },7000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        timeoutMillis = getIntent().getIntExtra("timeout",1000);
        SharedPreferences prefs = getSharedPreferences(MainUI.prefsName, Context.MODE_PRIVATE);
        // Without the stored flag the ad SDK is never initialised and the main screen opens at
        // once.
        boolean agreed = prefs.getBoolean("ysxy",false);
        if(agreed) {
            String appName =this.getString(R.string.app_name);
            MIMOAdSdkConfig config = new MIMOAdSdkConfig
                    .Builder()
                    .setDebug(false)
                    .build();
            MiMoNewSdk.init(SplashActivity.this, "YOUR_MIMO_APP_ID", appName, config, new IMediationConfigInitListener() {
                @Override
                public void onSuccess() {
                    System.out.println("mediation config init success");
                    MMUApplication.mediationReady = true;
                    // Posting to the main looper makes loadSplashAd, which touches views, run on
                    // the UI thread whatever thread onSuccess arrives on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadSplashAd();
                        }
                    });
                }

                @Override
                public void onFailed(int code) {
                    if(!mainStarted) {
                        goToMain();
                    }
                    System.out.println("mediation config init failed" + code);
                }
            });
        } else  {
            goToMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Left empty so the back key cannot leave the splash; only goToMain ends it.
     */
    @Override
    public void onBackPressed() {

    }
}
