/*
 * Loads and shows Facebook Audience Network interstitial (flag 256) and native (flag 512) ads
 * behind the AdProvider interface. load must run first because it creates the ad objects that the
 * load, show and readiness methods dereference; it does not fetch ads itself, which happens
 * through requestAd. requestAd starts loads only on the main thread: requests from other threads
 * are posted to a main-looper handler, which also carries delayed retries after load errors with a
 * doubling delay. tryShow prefers the interstitial, and the listener passed to a successful show
 * receives the later shown, clicked and closed events; a closed ad triggers loading the next one.
 */
package me.freecall.callindia.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ui.FaceBookNativeAdActivity;
import me.freecall.callindia.util.FlagUtils;

import net.whatscall.shadowcall.R;

public class FacebookAdController implements AdProvider, AdLoadListener {

    protected Context context;
    protected Handler handler;
    protected String interstitialId;
    protected String nativeId;

    protected InterstitialAd interstitialAd;
    protected NativeAd nativeAd;
    protected AdEventListener listener;     //when showing, remember

    /**
     * Doubles after each load error up to 900000 ms and returns to 20000 ms after a successful
     * load: 20 s, 40 s, 80 s ... 640 s, then 900 s.
     */
    private long interstitialRetryDelay;
    protected boolean interstitialLoading;

    protected long nativeRetryDelay;
    protected boolean nativeLoading;
    protected boolean firstNativeLoad;    //does not destroy first native

    /**
     * True between a successful native load and the next error or logged impression.
     */
    protected boolean nativeReady;

    public FacebookAdController(Context context) {
        this.context = context;

        interstitialId = context.getString(R.string.FB_INTERSTITIAL_AD_ID);
        nativeId = context.getString(R.string.FB_NATIVE_AD_ID);

        // Main-looper handler: message 1 requests an interstitial and 2 a native ad, used both for
        // delayed retries and to move off-thread requests onto the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    requestAd(256);
                } else if (msg.what == 2) {
                    requestAd(512);
                }
            }
        };

        interstitialRetryDelay = 20000;
        nativeRetryDelay = 20000;
        interstitialLoading = false;
        firstNativeLoad = true;

        nativeReady = false;
    }

    @Override
    public void load() {
        loadInterstitial();
        loadNative();
    }

    protected void loadInterstitial() {
        interstitialAd = new InterstitialAd(context, interstitialId);

        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if (listener != null) {
                    listener.onAdShown(FacebookAdController.this, 256, listener);
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (listener != null) {
                    listener.onAdClosed(FacebookAdController.this, 256, listener);
                }
                // Preloads the next interstitial as soon as the shown one is closed.
                requestAd(256);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialLoading = false;
                // The retry uses the current delay and only then doubles it, so the first retry
                // comes after 20 s.
                handler.sendEmptyMessageDelayed(1, interstitialRetryDelay);
                interstitialRetryDelay = Math.min(interstitialRetryDelay * 2, 900000L);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialLoading = false;
                interstitialRetryDelay = 20000;      //ready, reset delay
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onAdClicked(FacebookAdController.this, 256, listener);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    private void loadNative() {
        // Destroys the previous instance before replacing it, so only the newest native ad stays
        // alive.
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        nativeAd = new NativeAd(context, nativeId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                nativeLoading = false;
                nativeReady = false;

                handler.sendEmptyMessageDelayed(2, nativeRetryDelay);
                nativeRetryDelay = Math.min(nativeRetryDelay * 2, 900000L);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeLoading = false;

                nativeReady = true;
                nativeRetryDelay = 20000;      //ready, reset delay

            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onAdClicked(FacebookAdController.this, 512, listener);
                }

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                if (listener != null) {
                    listener.onAdShown(FacebookAdController.this, 512, listener);
                }

                // A logged impression consumes the native ad, so isAdReady reports it not ready
                // until another load succeeds.
                nativeReady = false;

            }
        });
    }

    @Override
    public boolean isAdReady(int adType) {
        boolean ready = false;

        if (FlagUtils.hasFlag(adType, 256)) {
            // Readiness is ORed over the requested flags, so 768 (both types) is ready when either
            // ad is.
            ready |= (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated());
        }

        if (FlagUtils.hasFlag(adType, 512)) {
            ready |= (nativeReady && !nativeAd.isAdInvalidated());
        }

        return ready;
    }

    @Override
    public void requestAd(int adType) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (FlagUtils.hasFlag(adType, 256)) {
                loadInterstitialNow();
            }

            if (FlagUtils.hasFlag(adType, 512)) {
                loadNativeNow();
            }
        } else {    //not ui thread
            if (FlagUtils.hasFlag(adType, 256)) {
                handler.sendEmptyMessage(1);
            }

            if (FlagUtils.hasFlag(adType, 512)) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    private void loadInterstitialNow() {
        if (interstitialLoading) {
            return;
        }

        // Skips when a load is in flight or a valid ad is already waiting; the same InterstitialAd
        // object is reloaded.
        if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            return;
        }

        interstitialLoading = true;
        interstitialAd.loadAd();

    }

    protected void loadNativeNow() {
        if (nativeLoading) {
            return;
        }

        if (nativeReady && !nativeAd.isAdInvalidated()) {
            return;
        }

        nativeLoading = true;

        // The first load uses the NativeAd already built by load; later loads rebuild it through
        // loadNative.
        if (!firstNativeLoad) {
            loadNative();
        }
        firstNativeLoad = false;

        nativeAd.loadAd();

    }

    @Override
    public int tryShow(int adType, AdEventListener listener) {
        int reallyShowed = 0;

        if (FlagUtils.hasFlag(adType, 256)) {
            if (showInterstitial(listener)) {
                reallyShowed = 256;
            }
        }

        // The native ad is tried only when no interstitial was shown; e.g. flags 768 with an
        // interstitial loaded return 256 and leave the native ad untouched, and 0 means nothing
        // was shown.
        if (reallyShowed != 0) {
            return reallyShowed;
        }

        if (FlagUtils.hasFlag(adType, 512)) {
            if (showNative(listener)) {
                reallyShowed = 512;
            }
        }

        return reallyShowed;
    }

    protected boolean showInterstitial(AdEventListener listener) {
        if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            // The listener is replaced only when an ad actually shows, so a failed attempt keeps
            // the previous listener for pending events.
            this.listener = listener;
            interstitialAd.show();
            return true;
        }

        return false;
    }

    protected boolean showNative(AdEventListener listener) {
        if (nativeAd.isAdLoaded() && !nativeAd.isAdInvalidated()) {
            // Needs a recorded current activity to launch the native ad screen from; without one
            // nothing is shown and false is returned.
            if (CallIndiaApplication.getCurrentActivity() != null) {
                this.listener = listener;

                // The ad and this controller are handed over through AdCache under fixed keys
                // rather than in the Intent.
                AdCache.getInstance().put("FbNativeAd", nativeAd);
                AdCache.getInstance().put("FbNativeAdListener", this);

                Intent intent = new Intent(context, FaceBookNativeAdActivity.class);
                CallIndiaApplication.getCurrentActivity().startActivity(intent);

                return true;
            }
        }

        return false;
    }

    @Override
    public void onNativeClosed(Object data) {
        if (listener != null) {
            listener.onAdClosed(this, 512, listener);
        }

        // Reloads the native ad once its screen is closed.
        requestAd(512);
    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }
}
