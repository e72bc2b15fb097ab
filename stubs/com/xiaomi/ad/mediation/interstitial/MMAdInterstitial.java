// Stand-in for the ad SDK's interstitial ad, shaped by MainUI's calls: show reports the ad as
// shown and then closed; no ad network is reached.
package com.xiaomi.ad.mediation.interstitial;

import android.app.Activity;

public class MMAdInterstitial {
    public static int shownCount;

    public MMAdInterstitial(Activity activity, String placementId) {
    }

    public void show(InterstitialListener listener) {
        shownCount++;
        listener.onAdShow();
        listener.onAdClosed();
    }

    public interface InterstitialListener {
        void onAdShow();

        void onAdClicked();

        void onAdClosed();
    }
}
