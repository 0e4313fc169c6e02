// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.UnifiedNativeAd, under the
// obfuscated getter names the app calls: a() headline, c() body, e() call to action, d() icon,
// i() price, h() store, g() star rating, f() advertiser, j() video controller, k() destroy.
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

    public String a() {
        return headline;
    }

    public String c() {
        return body;
    }

    public NativeAd.Image d() {
        return null;
    }

    public String e() {
        return callToAction;
    }

    public String f() {
        return advertiser;
    }

    public Double g() {
        return null;
    }

    public String h() {
        return null;
    }

    public String i() {
        return null;
    }

    public VideoController j() {
        return videoController;
    }

    public void k() {
        listener = null;
    }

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
