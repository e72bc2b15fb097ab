/*
 * Callbacks an ad source invokes when an ad shows, closes, rewards or fails.
 */
package app.ads;

public interface AdCallback
{
    void onAdShown();

    void onAdClosed();

    void onAdRewarded();
    void onAdFailed();

}
