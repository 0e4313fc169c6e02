// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd. A load answers on the main
// looper: "no fill" for an empty placement id, otherwise loaded with its text assets. The view
// registered for interaction logs the impression at once, and a tap on it is a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class NativeAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean used;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;     // destroyed meanwhile
                }
                if (TextUtils.isEmpty(placementId)) {
                    listener.onError(NativeAd.this, new AdError(1001, "No fill"));
                    return;
                }
                loaded = true;
                listener.onAdLoaded(NativeAd.this);
                listener.onMediaDownloaded(NativeAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return used;
    }

    public String getAdTitle() {
        return loaded ? "Sponsored: " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "An ad from Audience Network" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn More" : null;
    }

    public void registerViewForInteraction(View view) {
        used = true;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
        listener.onLoggingImpression(this);
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
