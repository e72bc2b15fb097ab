// Stand-in for the ad SDK's splash ad: there is no ad network here, so load reports "no ad".
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdSplash {
    public static int loadCount;

    public MMAdSplash(Context context, String placementId) {
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, SplashAdInteractionListener listener) {
        loadCount++;
        listener.onError(new MMAdError(-1, "no ad"));
    }

    public interface SplashAdInteractionListener {
        void onAdDismissed();

        void onAdClicked();

        void onAdShow();

        void onAdSkip();

        void onError(MMAdError error);
    }
}
