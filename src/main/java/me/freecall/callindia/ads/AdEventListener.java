package me.freecall.callindia.ads;

/**
 * Told by a provider when an ad it showed is shown, clicked and closed; adType is the provider's
 * flag of that ad, listener the listener given to tryShow.
 */
public interface AdEventListener {

    void onAdShown(AdProvider provider, int adType, AdEventListener listener);

    void onAdClicked(AdProvider provider, int adType, AdEventListener listener);

    void onAdClosed(AdProvider provider, int adType, AdEventListener listener);
}
