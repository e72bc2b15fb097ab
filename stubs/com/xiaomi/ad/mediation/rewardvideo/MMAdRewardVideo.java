// Stand-in for the ad SDK's reward video, shaped by MainUI's calls: show reports the video as
// shown, the reward as earned, and the video as closed; no ad network is reached.
package com.xiaomi.ad.mediation.rewardvideo;

import android.app.Activity;

public class MMAdRewardVideo {
    public static int shownCount;

    public MMAdRewardVideo(Activity activity, String placementId) {
    }

    public void show(RewardVideoListener listener) {
        shownCount++;
        listener.onAdShow();
        listener.onReward();
        listener.onAdClosed();
    }

    public interface RewardVideoListener {
        void onAdShow();

        void onReward();

        void onAdClosed();
    }
}
