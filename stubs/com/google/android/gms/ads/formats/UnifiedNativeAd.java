// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.UnifiedNativeAd: the assets
// the app shows, its video controller and destroy().
// The ad reports its impression and clicks to the AdListener of the loader that made it.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final VideoController videoController = new VideoController();
    private AdListener listener;

    public UnifiedNativeAd(String headline, String body, String callToAction, String advertiser,
            AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    /**
     * The icon, star rating, store and price are always null here; the real ad returns them when
     * the advertiser supplied them.
     */
    public NativeAd.Image getIcon() {
        return null;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Double getStarRating() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
        listener = null;
    }

    /**
     * Takes no Bundle and only calls the loader's AdListener; the real recordImpression and
     * performClick each take a Bundle.
     */
    public void recordImpression() {
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    public void performClick() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }
}
