/*
 * Robolectric tests of the score tab against TestApp.server. The tests change the server's config
 * and read the account state back from it; restoreServer puts DEFAULTS back after each test.
 * open() starts MainActivity, waits for an eight-character user id, selects tab 1 and waits for
 * the ScoreFragment and a caller-given ready check. roll(), dialog() and collect() then drive the
 * reel, the credit dialog and the roll ad by advancing the main looper. The last test exercises
 * AdStats, CreditTimer and DeviceStateTracker directly, without the UI.
 */
package me.freecall.callindia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import net.whatscall.shadowcall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.TestApp;
import me.freecall.callindia.Wait;
import me.freecall.callindia.ads.AdConfig;
import me.freecall.callindia.ads.CallTimer;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.tracking.DailyCounter;
import me.freecall.callindia.tracking.DeviceStateTracker;

/** The score tab: roll, ad-abuse block, video, check-in, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    /**
     * Config keys and values alternate, and restoreServer walks the array in steps of two. Any key
     * a test changes must be listed here, or the change leaks into later tests.
     */
    private static final String[] DEFAULTS = {"ad_slot", "66304", "rand_times", "10", "daily_limit", "5000",
            "rand_min", "10", "rand_max", "300", "slot_values", "[0,5,10,20,30]"};
    /**
     * Kept so that a test can destroy the activity and call open() again, as the restart check
     * does.
     */
    private ActivityController<MainActivity> controller;
    private ScoreFragment f;

    @After
    public void restoreServer() {
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            TestApp.server.setConfig(DEFAULTS[i], DEFAULTS[i + 1]);
        }
    }

    /** Starts the app on the score tab and waits for ready. */
    private void open(Callable<Boolean> ready) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until("the account", () -> CallCore.getInstance().getUserId().length() == 8);
        ((BottomNavigationBar) controller.get().findViewById(R.id.bottom_navigation_bar)).selectTab(1);
        // The assignment inside the condition sets f as a side effect. The wait ends only once the
        // fragment exists and ready returns true.
        Wait.until("the score tab", () -> (f = (ScoreFragment) controller.get().getFragmentManager()
                .findFragmentByTag("ScoreFragment")) != null && ready.call());
    }

    private boolean adReady() {
        // A roll can pay only when rolls remain and the ad for the fragment's own slot has loaded.
        return f.remainingCount > 0 && AdConfig.getInstance().isAdReady(f.adSlot);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps the number and lets the reel run out. */
    private void roll() {
        f.scrollNumberContainer.performClick();
        // Eight seconds are given for the reel to stop and for its result dialog to appear.
        idle(8);
    }

    private String reel() {
        String s = "";
        for (ScrollNumberView.Column c : f.scrollNumberView.columns) {
            // Takes each column's stop digit from left to right, so three columns stopping on 0, 2
            // and 0 give "020".
            s += c.digits[f.scrollNumberView.findStopIndex(c)];
        }
        return s;
    }

    /** Waits for a new dialog and gives the text of view id in it. */
    private String dialog(Dialog old, int id) {
        // Waits for a dialog that is not old and is showing. With a null old, any showing dialog
        // will do.
        Wait.until("a dialog", () -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Presses the credit dialog's button: the roll ad shows and closes 15 s later. */
    private void collect() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sixteen seconds cover the roll ad, which closes 15 seconds after it shows.
        idle(16);
    }

    private String str(int id, Object... args) {
        return f.getString(id, args);
    }

    private int server(String key) throws Exception {
        // Parses the server's account JSON for the current user and reads one int field. It throws
        // if that field is absent.
        return new JSONObject(TestApp.server.getAccount(CallCore.getInstance().getUserId())).getInt(key);
    }

    @Test
    public void rollClaimsServerValuePlusCarryOverThenChancesRunOut() throws Exception {
        // With min and max both 995, the server's roll value is fixed. slot_values starts with 25,
        // the reward that collect() carries over.
        TestApp.server.setConfig("rand_min", "995");
        TestApp.server.setConfig("rand_max", "995");
        TestApp.server.setConfig("rand_times", "2");
        TestApp.server.setConfig("slot_values", "[25,5,10,20,30]");
        open(this::adReady);
        roll();
        assertEquals("995", dialog(null, R.id.credit_value));
        assertEquals("995", reel());
        // 1995 is the starting 1000 plus 995; the no-ad test shows that the starting balance is
        // 1000.
        assertEquals(1995, server("balance"));
        assertEquals(str(R.string.remaining_rand_times, 1), f.remainingCountText.getText().toString());
        assertEquals(str(R.string.my_credit_text, 1995), f.myCreditText.getText().toString());
        Dialog credit = ShadowDialog.getLatestDialog();
        collect(); // the roll ad's slot reward (category 0: 25) goes onto the next roll
        Wait.until("the next roll", this::adReady);
        roll();
        // 995 + 25 = 1020, which the three-digit reel shows as 020. The credit and the balance
        // gain only 20: 1995 + 20 = 2015.
        assertEquals("995 + 25 wraps", "20", dialog(credit, R.id.credit_value));
        assertEquals("020", reel());
        assertEquals(2015, server("balance"));
        collect();
        Dialog last = ShadowDialog.getLatestDialog();
        // With both server rolls used up, the next tap shows rand_chance_out and the server's
        // count reads 0.
        f.scrollNumberContainer.performClick();
        assertEquals(str(R.string.rand_chance_out), dialog(last, android.R.id.message));
        assertEquals(0, server("rand_times"));
    }

    @Test
    public void rollWithoutAdOrOverDailyLimitGivesNoCredit() throws Exception {
        // With ad slot 0 no roll ad loads, so a roll gives only the load_ad_failed toast. The
        // balance stays 1000 and all 10 rolls remain.
        TestApp.server.setConfig("ad_slot", "0");
        open(() -> f.remainingCount > 0);
        roll();
        Wait.until("the toast", () -> str(R.string.load_ad_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1000, server("balance"));
        assertEquals(str(R.string.remaining_rand_times, 10), f.remainingCountText.getText().toString());
        TestApp.server.setConfig("daily_limit", "0");
        // The account info is requested again so that the client sees the new zero daily limit.
        CallCore.getInstance().requestUserInfo(0, "");
        Wait.until("the limit", () -> CallCore.getInstance().isDailyBalanceLimitReached());
        f.scrollNumberContainer.performClick();
        // Over the limit, a tap shows the limit message and uses no roll: rand_times stays 10.
        assertEquals(str(R.string.today_balance_limit, CallCore.getInstance().getDailyBalanceLimit()), dialog(null, android.R.id.message));
        assertEquals(10, server("rand_times"));
    }

    @Test
    public void abnormalAdResultsBlockRollingAcrossRestartAndReport() throws Exception {
        // The stored counts are preset so that the next ad result brings the totals to 15 of 21
        // clicked.
        AppConfig.getInstance().putInt("adscs", 20).putInt("adccs", 15); // 15 of 21 clicked: the bottom line
        open(this::adReady);
        for (int i = 0; i < 3; i++) { // three taps on one spot: an auto-clicker
            // Three ACTION_UP events at the same point, (40, 50), make the tap pattern that is
            // reported as rule 3.
            f.scrollNumberContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 50, 0));
        }
        roll();
        dialog(null, R.id.credit_value);
        Dialog credit = ShadowDialog.getLatestDialog();
        collect();
        // After the roll ad, the bottom-line message replaces the credit dialog. The server then
        // gets one abuse report and an auto_click event for this user.
        assertEquals(str(R.string.ad_breaking_bottom_line), dialog(credit, android.R.id.message));
        Wait.until("the abuse report", () -> server("abuse_reports") == 1);
        String uid = CallCore.getInstance().getUserId();
        Wait.until("the auto-click event", () -> TestApp.server.getEvents().stream().anyMatch(e ->
                e.contains("auto_click") && e.contains(uid) && e.contains("\"rule\":3")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(2);
        // After the dialog closes, the remaining text shows a minutes:seconds countdown with
        // minutes from 1430 to 1449. After a full restart the same form shows again, so the block
        // outlives the activity.
        assertTrue(f.remainingCountText.getText().toString().matches("14[34]\\d:\\d\\d"));
        controller.pause().stop().destroy();
        open(() -> true);
        assertTrue(f.remainingCountText.getText().toString().matches("14[34]\\d:\\d\\d"));
        Dialog block = ShadowDialog.getLatestDialog();
        roll();
        // During the block a tap opens no new dialog. The server count, 9, shows that only the
        // first roll was used.
        assertEquals("a tap during the block does nothing", block, ShadowDialog.getLatestDialog());
        assertEquals(9, server("rand_times"));
    }

    @Test
    public void watchVideoCreditsOnlyAWatchedAd() throws Exception {
        // Ready here means a roll remains and the video slot's ad has loaded.
        open(() -> f.remainingCount > 0 && AdConfig.getInstance().isAdReady(AdConfig.getVideoAdSlot()));
        f.watchVideoContainer.performClick();
        f.watchVideoContainer.performClick(); // the ad is showing: none is ready
        assertEquals(str(R.string.watch_video_no_ad), ShadowToast.getTextOfLatestToast());
        // Fifteen seconds let the video finish, which credits 200: the balance goes from 1000 to
        // 1200.
        idle(15);
        assertEquals("200", dialog(null, R.id.credit_value));
        assertEquals(1200, server("balance"));
        Dialog credit = ShadowDialog.getLatestDialog();
        // Thirty more seconds pass, and the test waits for the next video ad to load.
        idle(30);
        Wait.until("the next video", () -> AdConfig.getInstance().isAdReady(AdConfig.getVideoAdSlot()));
        f.watchVideoContainer.performClick();
        idle(5);
        // Closing the ad five seconds in, before its end, gives video_ad_not_done and no credit.
        AdConfig.getInstance().onAdClosed(null, 65536, null); // closed before the end
        assertEquals(str(R.string.video_ad_not_done), dialog(credit, android.R.id.message));
        assertEquals(1200, server("balance"));
    }

    @Test
    public void checkInOnceADay() throws Exception {
        open(() -> f.remainingCount > 0);
        f.checkInContainer.performClick();
        // The check-in screen is built from the intent that the score tab started.
        DailyCheckinActivity c = Robolectric.buildActivity(DailyCheckinActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // The first check-in of the day pays 10 and takes the balance to 1010. After it the reward
        // reads 0, and a second tap is refused with no change.
        assertEquals(str(R.string.checkin_reward, 10), c.rewardText.getText().toString());
        c.checkinButton.performClick();
        Wait.until("checked in", () -> str(R.string.checkin_succ, 10).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1010, server("balance"));
        assertEquals(str(R.string.checkin_reward, 0), c.rewardText.getText().toString());
        c.checkinButton.performClick();
        Wait.until("refused", () -> str(R.string.checkin_refused).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1010, server("balance"));
        // the reward rule: the day after a check-in pays the run's entry (at most the last), later days the first
        for (int[] k : new int[][] {{1, 2, 30}, {1, 9, 100}, {2, 2, 10}}) {
            // Each k holds the days since checkin_start, the base and the expected reward. For
            // {1,2,30}, a start one day and one second ago pays entry 2 of the list, 30. For
            // {1,9,100}, base 9 is past the end, so the last entry, 100, is paid. For {2,2,10},
            // two days pay the first entry, 10.
            AppConfig.getInstance().setServerConfig(new JSONObject().put("checkin_base", k[1])
                    .put("checkin_start", System.currentTimeMillis() - k[0] * 86400000L - 1000)
                    .put("checkin_values", new JSONArray("[10,20,30,40,50,60,100]")));
            assertEquals(k[2], DailyCounter.getDailyValue());
        }
    }

    private static CallTimer ad(boolean clicked) {
        // markAnswered is what makes this timer count as a clicked ad in AdStats.
        CallTimer t = new CallTimer(false);
        if (clicked) {
            t.markAnswered();
        }
        return t;
    }

    private static void feed(ScoreFragment.AdStats s, boolean clicked, int n) {
        for (int i = 0; i < n; i++) {
            s.record(ad(clicked));
        }
    }

    @Test
    public void blockRulesAndRiskFlags() {
        ScoreFragment sf = new ScoreFragment();
        ScoreFragment.AdStats s = sf.new AdStats();
        // Five clicked ads in a row are not a long streak, but six are.
        feed(s, true, 5);
        assertFalse(s.hasLongStreak());
        feed(s, true, 1);
        assertTrue(s.hasLongStreak());
        // 6 clicked of 40 is a moderate success rate. One more unclicked ad, 6 of 41, drops below
        // that rate.
        feed(s, false, 34); // 6 of 40 clicked
        assertTrue(s.isModerateSuccess() && !s.hasLongStreak() && !s.isHighSuccess());
        feed(s, false, 1);
        assertFalse(s.isModerateSuccess());
        s = sf.new AdStats();
        // In a fresh AdStats, 15 of 37 counts as high success and 15 of 38 does not.
        feed(s, true, 15);
        feed(s, false, 22); // 15 of 37
        assertTrue(s.isHighSuccess());
        feed(s, false, 1);
        assertFalse(s.isHighSuccess());
        // isRapid is false before markTime. After markTime, two records are not rapid and the
        // third is.
        assertFalse(s.isRapid()); // no ad requested
        s.markTime();
        feed(s, false, 2);
        assertFalse(s.isRapid());
        feed(s, false, 1);
        assertTrue(s.isRapid());

        ScoreFragment.CreditTimer t = sf.new CreditTimer();
        // 125000 ms is 2 min 5 s, which is shown as "02:05".
        t.start(125000);
        assertEquals("02:05", t.formatRemaining());
        long now = System.currentTimeMillis();
        // "addt" is the stored start time and "addv" the stored length. A start an hour in the
        // future yields the whole 120000 ms.
        AppConfig.getInstance().putLong("addt", now + 3600000).putLong("addv", 120000);
        t.loadFromStorage();
        assertEquals("a clock set back gives the full time", 120000, t.getRemainingMs());
        // A start a minute ago leaves about 120000 − 60000 = 60000 ms.
        AppConfig.getInstance().putLong("addt", now - 60000);
        t.loadFromStorage();
        assertTrue(t.getRemainingMs() > 59000 && t.getRemainingMs() <= 60000);
        // A start 200 s ago is past the 120 s length, so after one tick the remaining time is 0.
        AppConfig.getInstance().putLong("addt", now - 200000);
        t.loadFromStorage();
        t.tick();
        assertEquals(0, t.getRemainingMs());

        // The tracker is a singleton, so the points and battery readings here add to any state it
        // already has. The battery current is fixed at 500.
        DeviceStateTracker d = DeviceStateTracker.getInstance();
        shadowOf((BatteryManager) CallIndiaApplication.getContext().getSystemService(android.content.Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 500);
        d.addPoint(7, 7);
        d.addPoint(7, 7);
        // Two equal points give 2, and a third equal point gives 3. A different point plus four
        // equal battery readings bring it back to 2, and a fifth equal reading gives 6.
        assertEquals("no sensors", 2, d.getRiskFlags());
        d.addPoint(7, 7);
        assertEquals(3, d.getRiskFlags());
        d.addPoint(8, 7);
        for (int i = 0; i < 4; i++) {
            d.updateBattery();
        }
        assertEquals(2, d.getRiskFlags());
        d.updateBattery(); // the fifth equal reading
        assertEquals(6, d.getRiskFlags());
    }
}
