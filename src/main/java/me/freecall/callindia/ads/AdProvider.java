package me.freecall.callindia.ads;

import android.content.Context;

/**
 * Common interface for ad networks; adType is a bit set, and each provider acts only on the flags
 * it owns.
 */
public interface AdProvider {

    /**
     * load ads
     */
    void load();

    /**
     * request to load ad
     * @param adType ad type flags
     */
    void requestAd(int adType);

    /**
     * try to show (and remember the listener)
     * @param adType ad type flags
     * @param listener callback listener
     */
    int tryShow(int adType, AdEventListener listener);

    /**
     * if ad is ready
     * @param adType ad type flags
     * @return whether or not the ad is ready to show
     */
    boolean isAdReady(int adType);

    void onResume(Context context);

    void onPause(Context context);

}
