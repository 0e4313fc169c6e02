/*
 * Keeps at most one AdMob native ad for flag 1024 and passes it to NativeAdActivity through
 * AdCache. load() has to run before requestAd, because requestAd calls adLoader.loadAd. requestAd
 * moves itself to the main looper and starts a load only when none is running and no ad is held. A
 * successful load stores the ad, and a failure schedules message 1 to reload later. Impressions
 * and clicks go to the listener from the latest tryShow. The close is reported through
 * onNativeClosed, which also starts the next load.
 */
package me.freecall.callindia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ui.NativeAdActivity;
import me.freecall.callindia.util.FlagUtils;

import net.whatscall.shadowcall.R;

/**
 * Loads one AdMob native ad (flag 1024) and shows it in NativeAdActivity, retrying failed loads
 * with growing delays.
 */
public class AdMobAdController implements AdProvider, AdLoadListener {

    protected Context context;
    protected Handler handler;
    protected String adUnitId;

    protected AdLoader adLoader;
    protected UnifiedNativeAd nativeAd;
    protected AdEventListener listener;

    /**
     * True from the loadAd call until the loaded or failed callback; together with nativeAd it
     * keeps loads to one at a time.
     */
    protected boolean loading;
    /**
     * Milliseconds before the next retry; doubled on each failure up to 900000 and reset to 20000
     * by a successful load.
     */
    protected long retryDelay = 20000;

    public AdMobAdController(Context context) {
        this.context = context;
        adUnitId = context.getString(R.string.ADMOB_NATIVE_AD_ID);

        // Message 1 reloads the native ad on the main looper.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // The handler runs on the main looper, so this call passes the looper check in
                    // requestAd.
                    requestAd(1024);
                }
            }
        };
    }

    @Override
    public void load() {
        adLoader = new AdLoader.Builder(context, adUnitId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        loading = false;
                        retryDelay = 20000;
                        nativeAd = ad;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        loading = false;
                        // The retry uses the current delay and the next one is doubled: failures
                        // wait 20 s, 40 s, 80 s and so on, until the sixth waits 640 s and the
                        // seventh and later wait 900 s.
                        handler.sendEmptyMessageDelayed(1, retryDelay);
                        retryDelay = Math.min(retryDelay * 2, 900000L);
                    }

                    @Override
                    public void onAdImpression() {
                        if (listener != null) {
                            listener.onAdShown(AdMobAdController.this, 1024, listener);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (listener != null) {
                            listener.onAdClicked(AdMobAdController.this, 1024, listener);
                        }
                    }
                }).build();
    }

    @Override
    public void requestAd(int adType) {
        if (!FlagUtils.hasFlag(adType, 1024)) {
            return;
        }
        // Calls from other threads are reposted as message 1, so the checks below and loadAd run
        // only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.sendEmptyMessage(1);
            return;
        }
        if (loading || nativeAd != null) {
            return;
        }
        loading = true;
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public int tryShow(int adType, AdEventListener listener) {
        // Returning 0 makes AdConfig.showAd try its next provider, and a nonzero flag stops it
        // there.
        if (!FlagUtils.hasFlag(adType, 1024) || nativeAd == null) {
            return 0;
        }
        this.listener = listener;

        // The screen takes the ad and this listener from the cache; the ad is used up by showing.
        AdCache.getInstance().put(NativeAdActivity.AD_KEY, nativeAd);
        AdCache.getInstance().put(NativeAdActivity.LISTENER_KEY, this);
        // Clearing the ad makes isAdReady false and lets requestAd load a fresh one later.
        nativeAd = null;

        Activity activity = CallIndiaApplication.getCurrentActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, NativeAdActivity.class));
        } else {
            // Without a current activity the screen is started from the stored context, and such a
            // start needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(new Intent(context, NativeAdActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return 1024;
    }

    @Override
    public boolean isAdReady(int adType) {
        return FlagUtils.hasFlag(adType, 1024) && nativeAd != null;
    }

    /**
     * Called by NativeAdActivity on close; reports closing and starts the next load.
     */
    @Override
    public void onNativeClosed(Object data) {
        if (listener != null) {
            listener.onAdClosed(this, 1024, listener);
        }
        // nativeAd was cleared in tryShow, so this starts a new load unless one is already
        // running.
        requestAd(1024);
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }
}
