// Stand-in for InMobi's com.inmobi.ads.InMobiInterstitial. A load answers on the main looper: it
// is invalid without an initialised SDK or with a placement id <= 0, too early within
// MIN_LOAD_INTERVAL_MS of the previous request, and loaded otherwise. show() opens no screen: it
// reports displayed at once and dismissed DISPLAY_MS later.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

public class InMobiInterstitial {
    public static final long MIN_LOAD_INTERVAL_MS = 10000;
    public static final long DISPLAY_MS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private long lastRequest = -MIN_LOAD_INTERVAL_MS;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        long now = SystemClock.uptimeMillis();
        InMobiAdRequestStatus.StatusCode code = InMobiAdRequestStatus.StatusCode.NO_ERROR;
        if (!InMobiSdk.isInitialized() || placementId <= 0) {
            code = InMobiAdRequestStatus.StatusCode.REQUEST_INVALID;
        } else if (now - lastRequest < MIN_LOAD_INTERVAL_MS) {
            code = InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST;
        }
        lastRequest = now;
        final InMobiAdRequestStatus.StatusCode result = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result != InMobiAdRequestStatus.StatusCode.NO_ERROR) {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus(result));
                    return;
                }
                ready = true;
                listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        listener.onAdDisplayed(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        }, DISPLAY_MS);
    }
}
