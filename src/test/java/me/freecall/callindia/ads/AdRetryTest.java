package me.freecall.callindia.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A failed load is retried after 20 s, then after twice as long per further failure. */
@RunWith(RobolectricTestRunner.class)
public class AdRetryTest {

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void failedLoadRetriedAfterGrowingDelays() {
        AdConfig ads = AdConfig.getInstance();
        FacebookAdController fb = (FacebookAdController) ads.providers[0];
        String placement = fb.interstitialId;
        // The stand-in has no fill for an empty placement: loads fail at 0 s and at 20 s.
        fb.interstitialId = "";
        fb.loadInterstitial();
        ads.loadAd(256);
        idle(20000);
        fb.interstitialId = placement;
        fb.loadInterstitial();
        idle(39900);
        assertFalse(ads.isAdReady(256));
        idle(100);
        assertTrue("retried 40 s after the second failure", ads.isAdReady(256));
    }
}
