package me.freecall.callindia.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad centre: owns the providers and shows ads by slot. A slot is a set of provider flags
 * (256 FB interstitial, 512 FB native, 1024 AdMob native, 65536 InMobi interstitial); the
 * providers are tried in that order and the first that shows wins. Each shown ad is timed with a
 * CallTimer that the caller gets back when the ad closes.
 */
public class AdConfig implements AdEventListener {

    /**
     * Gets the result of a shown ad; canShowAd decides whether a request shows one.
     */
    public interface AdCallback {
        void onAdResult(int code, CallTimer result);

        boolean canShowAd(int slot, int nextSlot);
    }

    /**
     * The video ad slot: the InMobi interstitial, a video ad. A video ad that stays open this long
     * (the length of the SDK's video) counts as watched to the end. It is measured on the uptime
     * clock, which (unlike the wall clock of CallTimer) is the one the SDK's own timing runs on.
     */
    protected static final int VIDEO_AD_SLOT = 65536;
    protected static final int VIDEO_WATCHED_MS = 15000;

    private static AdConfig instance;

    protected Context context;
    protected AdProvider[] providers;
    /**
     * Per slot, the place of the next request in its showing cycle.
     */
    protected Map<Integer, Integer> cycles = new HashMap<>();

    protected AdCallback callback;
    protected boolean videoAd;
    protected CallTimer timer;
    protected long shownAt;

    protected AdConfig(Context context) {
        this.context = context;
    }

    public static synchronized AdConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfig(context.getApplicationContext());
        }
        return instance;
    }

    public static AdConfig getInstance() {
        return instance;
    }

    /**
     * Every provider's flag.
     */
    public static int getDefaults() {
        return 256 | 512 | 1024 | 65536;
    }

    public static int getVideoAdSlot() {
        return VIDEO_AD_SLOT;
    }

    public void init() {
        providers = new AdProvider[] {new FacebookAdController(context),
                new InMobiAdController(context), new AdMobAdController(context)};
        for (AdProvider provider : providers) {
            provider.load();
        }
    }

    /**
     * Starts loading the ads of a profile (a set of provider flags), so they are ready to show.
     */
    public void apply(int profile) {
        loadAd(profile);
    }

    public void loadAd(int slot) {
        for (AdProvider provider : providers) {
            provider.requestAd(slot);
        }
    }

    public boolean isAdReady(int slot) {
        for (AdProvider provider : providers) {
            if (provider.isAdReady(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An ad is due on every mode-th request for a slot (1: every request); nextSlot is the
     * request's place in that cycle, and 0 is the one that is due. cb decides with canShowAd;
     * without cb the due request shows. When no provider has an ad, cb gets an unstarted timer.
     */
    public void showAd(int slot, int mode, AdCallback cb) {
        Integer place = cycles.get(slot);
        int nextSlot = place == null ? 0 : place;
        cycles.put(slot, (nextSlot + 1) % mode);

        if (cb != null ? !cb.canShowAd(slot, nextSlot) : nextSlot != 0) {
            return;
        }

        // Set before tryShow, because a provider may report the ad shown during it.
        callback = cb;
        videoAd = slot == VIDEO_AD_SLOT;
        for (AdProvider provider : providers) {
            if (provider.tryShow(slot, this) != 0) {
                return;
            }
        }

        callback = null;
        if (cb != null) {
            cb.onAdResult(0, new CallTimer(videoAd));
        }
    }

    public void pause(Activity activity) {
        for (AdProvider provider : providers) {
            provider.onPause(activity);
        }
    }

    public void resume(Activity activity) {
        for (AdProvider provider : providers) {
            provider.onResume(activity);
        }
    }

    /**
     * The timer of a video ad is the incoming kind, whose category counts a watched ad.
     */
    @Override
    public void onAdShown(AdProvider provider, int adType, AdEventListener listener) {
        timer = new CallTimer(videoAd);
        timer.markStart();
        shownAt = SystemClock.uptimeMillis();
    }

    @Override
    public void onAdClicked(AdProvider provider, int adType, AdEventListener listener) {
        timer.markAnswered();
    }

    @Override
    public void onAdClosed(AdProvider provider, int adType, AdEventListener listener) {
        timer.markStop();
        if (videoAd && SystemClock.uptimeMillis() - shownAt >= VIDEO_WATCHED_MS) {
            timer.markDisconnected();
        }

        AdCallback cb = callback;
        callback = null;
        if (cb != null) {
            cb.onAdResult(adType, timer);
        }
    }
}
