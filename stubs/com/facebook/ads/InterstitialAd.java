// Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAd. A load answers on the
// main looper: "no fill" for an empty placement id, otherwise loaded. show() opens no screen: it
// reports displayed and an impression at once, and dismissed DISPLAY_MS later.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements Ad {
    public static final long DISPLAY_MS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean used;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onError(InterstitialAd.this, new AdError(1001, "No fill"));
                    return;
                }
                loaded = true;
                used = false;
                listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return used;
    }

    public boolean show() {
        if (!loaded || used) {
            return false;
        }
        used = true;
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        }, DISPLAY_MS);
        return true;
    }
}
