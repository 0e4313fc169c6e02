package me.freecall.callindia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.whatscall.shadowcall.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import me.freecall.callindia.TestApp;
import me.freecall.callindia.Wait;
import me.freecall.callindia.ads.AdConfig;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;

/** The ads as a user meets them: post-call ad, roll ad, video ad, native ad screen. */
@RunWith(RobolectricTestRunner.class)
public class AdFlowTest {
    MainActivity main;
    ScoreFragment score;

    @After
    public void restore() {
        TestApp.server.setConfig("ad_slot", String.valueOf(256 | 512 | 65536));
    }

    /** Starts the app; a roll ad slot given is both served and stored by an earlier start. */
    void start(String adSlot) throws Exception {
        if (adSlot != null) {
            TestApp.server.setConfig("ad_slot", adSlot);
            AppConfig.getInstance().setServerConfig(new JSONObject("{\"ad_slot\": " + adSlot + "}"));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until("the account", () -> CallCore.getInstance().getUserId().length() == 8);
        score = (ScoreFragment) main.getFragmentManager().findFragmentByTag("ScoreFragment");
        Wait.until("ads loaded", () -> ready(256) && ready(512) && ready(1024) && ready(65536));
    }

    static boolean ready(int slot) {
        return AdConfig.getInstance().isAdReady(slot);
    }

    /** The credit the latest dialog shows, or null when it is no credit dialog. */
    static String creditShown() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : d.findViewById(R.id.credit_value);
        return v == null ? null : v.getText().toString();
    }

    /** Runs the main looper for ms of its time, in steps, so that chained delays run too. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, ms - t)));
        }
    }

    /** Runs the main looper 100 ms at a time until the condition holds. */
    static void until(String what, Callable<Boolean> c) {
        Wait.until(what, () -> {
            idle(100);
            return c.call();
        });
    }

    /**
     * The native ad screen the provider started: it counts down from the server's 5 s, ignores
     * back until zero, then closes; a tap on the call to action (view id cta) is a click.
     */
    void watchNativeScreen(Class<? extends android.app.Activity> screen, int cta) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(screen, intent).setup();
        TextView count = c.get().findViewById(R.id.count_down);
        assertEquals("Close in 5 s", count.getText().toString());
        c.get().findViewById(cta).performClick();
        c.get().onBackPressed();
        idle(4000);
        assertFalse(c.get().isFinishing());
        idle(1000);
        assertEquals("Close", count.getText().toString());
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void postCallAdShownOnEveryThirdCall() throws Exception {
        start(null);
        for (int call = 0; call < 4; call++) {
            main.onCallResult(new Intent().putExtra("callTime", 5000));
            idle(300);
            assertEquals("call " + call, call % 3 != 0, ready(256));
            idle(15000);
        }
        assertTrue("the shown interstitial was replaced", ready(256));
    }

    /** The first provider in the order FB interstitial, FB native, InMobi, AdMob native shows. */
    @Test
    public void slotPicksProviderInOrder() throws Exception {
        start(null);
        AdConfig.getInstance().showAd(256 | 512 | 65536, 1, null);
        assertFalse(ready(256));
        assertTrue(ready(512) && ready(65536));
        AdConfig.getInstance().showAd(512 | 65536 | 1024, 1, null);
        watchNativeScreen(FaceBookNativeAdActivity.class, R.id.fb_ad_container);
        until("next FB native ad", () -> ready(512));
        AdConfig.getInstance().showAd(65536 | 1024, 1, null);
        assertFalse(ready(65536));
        assertTrue(ready(1024));
    }

    /** A clicked roll ad gives category 3 and its reward (slot_values[3]). */
    @Test
    public void rollAdClickedOnNativeScreen() throws Exception {
        start("1024");
        Wait.until("the rolls left", () -> score.remainingCount > 0);
        main.findViewById(R.id.scrollNumberCotainer).performClick();
        until("credit dialog", () -> creditShown() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        watchNativeScreen(NativeAdActivity.class, R.id.ad_call_to_action);
        assertEquals(3, score.slotIndex);
        assertEquals(20, score.slotReward);
        until("next native ad", () -> ready(1024));
    }

    /**
     * A video ad watched to its end is rewarded with the video credit, and its dialog shows it (waited
     * for, else it would show in the next test, where a credit dialog is looked for).
     */
    @Test
    public void videoAdWatchedEarnsCredit() throws Exception {
        start(null);
        int balance = CallCore.getInstance().getBalance();
        main.findViewById(R.id.watch_video_container).performClick();
        assertFalse(ready(65536));
        idle(15000);
        until("video credit", () -> CallCore.getInstance().getBalance() == balance + 200
                && "200".equals(creditShown()));
    }
}
