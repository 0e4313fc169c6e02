/*
 * Robolectric tests for server notices, flavor 1's app promotions and install reporting, feedback,
 * the settings country picker and NotificationService, all run against TestApp's server. start()
 * builds MainActivity, adds a CallCore listener that records each event code in seen, and waits
 * for an 8-character user id. flush() then uses the count of event 27 in seen to know that a fresh
 * notice request has been answered. Private handlers and fields are reached by reflection to
 * inspect or cancel queued messages and to shorten delays.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import net.whatscall.shadowcall.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CoreServices;
import me.freecall.callindia.core.NotificationService;
import me.freecall.callindia.notice.NoticeManager;
import me.freecall.callindia.ui.CountrySelectActivity;
import me.freecall.callindia.ui.FeedbackActivity;
import me.freecall.callindia.ui.InstallRecommandActivity;
import me.freecall.callindia.ui.MainActivity;
import me.freecall.callindia.ui.SettingActivity;
import me.freecall.callindia.util.InternalFileUtils;
import me.freecall.callindia.util.StorageUtils;

/** Cloud notices, flavor 1's promotions and installs, feedback, settings and the background service. */
@RunWith(RobolectricTestRunner.class)
public class NoticePromoServiceTest {
    /**
     * Synchronized because the listener may append from another thread while the test thread
     * counts.
     */
    private final List<Integer> seen = Collections.synchronizedList(new ArrayList<>());

    @After
    public void clearNotice() {
        // Clears the server notice, so each test starts with none.
        TestApp.server.setNotice(null);
    }

    @Test
    public void serverNoticeShowsOnceAndItsButtonOpensTheMarketOrUrl() throws Exception {
        // A type 2 notice targets a package name, and its negative "Go" button opens that
        // package's market page.
        TestApp.server.setNotice(json("{'id':7,'message':'Update','positiveText':'Later','negativeText':'Go',"
                + "'type':2,'target':'me.x','showAgain':1,'range':[0,1],'repeatMinutes':60}"));
        MainActivity a = start();
        AlertDialog d = notice("Update");
        secondary(d);
        assertEquals("market://details?id=me.x", next().getDataString());
        // Reaches the NoticeManager held by MainActivity and its private handler to see which
        // messages the notice queued.
        Handler h = (Handler) field(NoticeManager.class, "handler").get(field(MainActivity.class, "noticeManager").get(a));
        assertTrue("show again exits the app", h.hasMessages(1372162));
        // Removed so the queued message cannot run during the rest of the test.
        h.removeMessages(1372162);
        flush();
        // The 60 repeat minutes have not passed, so asking again shows nothing and the earlier
        // dialog stays the latest, now dismissed.
        assertTrue("not again within its repeat minutes", ShadowDialog.getLatestDialog() == d && !d.isShowing());

        // A new id is not held back by the previous notice's repeat time; this type 1 notice opens
        // its target URL, and without showAgain no message 1372162 is queued.
        TestApp.server.setNotice(json("{'id':8,'message':'News','negativeText':'Read','type':1,"
                + "'target':'https://x.test/n','range':[0,1]}"));
        flush();
        secondary(notice("News"));
        assertEquals("https://x.test/n", next().getDataString());
        assertFalse(h.hasMessages(1372162));
    }

    @Test
    public void aNoticeDueOnTheThirdMainActivityShowsOneDialog() throws Exception {
        // Two earlier MainActivity lifetimes, each waiting until its NoticeManager exists, so the
        // notice first appears on the third.
        for (int i = 0; i < 2; i++) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            Wait.until("its notice manager", () -> uid().length() == 8
                    && field(MainActivity.class, "noticeManager").get(c.get()) != null);
            c.pause().stop().destroy();
        }
        TestApp.server.setNotice(json("{'id':9,'message':'Once','positiveText':'OK','type':1,"
                + "'target':'https://x.test','range':[0,1],'repeatMinutes':60}"));
        start();
        notice("Once");
        flush();
        // Only one notice dialog may be showing, even after a further notice request.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }

    @Test
    public void noticeRules() throws Exception {
        String b = "{'id':5,'message':'m','positiveText':'OK','type':1,'target':'https://x.test','range':[0,1],"
                + "'repeatMinutes':60}";
        assertTrue(shows(b));
        assertTrue("one button is enough", shows(b.replace("positiveText", "negativeText")));
        assertFalse("lower bound is exclusive", shows(b.replace("[0,1]", "[1,5]")));
        assertFalse("above the range", shows(b.replace("[0,1]", "[-1,0]")));
        assertFalse(shows(b.replace("[0,1]", "[0]")));
        for (String missing : new String[]{"'range':[0,1],", "'id':5,", "'message':'m',", "'positiveText':'OK',",
                "https://x.test"}) {
            assertFalse(missing, shows(b.replace(missing, "")));
        }
        // A JSON array instead of an object is rejected.
        assertFalse(new NoticeManager().parseNotice("[1]"));
        // Records notice 5 as last shown 30 minutes ago: with repeatMinutes 60 it is held back and
        // another id is not, and moving the time back to 61 minutes lets it show again.
        AppConfig.getInstance().put("clcnid", 5).put("clcpti", System.currentTimeMillis() - 30 * 60000L).commit();
        assertFalse("within repeat minutes", shows(b));
        assertTrue("another notice", shows(b.replace("'id':5", "'id':6")));
        AppConfig.getInstance().put("clcpti", System.currentTimeMillis() - 61 * 60000L).commit();
        assertTrue("after repeat minutes", shows(b));
    }

    @Test
    public void flavor1ShowsPromotionsAndReportsAnInstallOnce() throws Exception {
        // flavorCode is static, so the field is set with a null instance.
        field(CallIndiaApplication.class, "flavorCode").set(null, 1);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.install_container).getVisibility());
        View entry = a.findViewById(R.id.install_app_container);
        Wait.until("the score tab's install entry", () -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        ListView list = Robolectric.buildActivity(InstallRecommandActivity.class, next()).setup().get()
                .findViewById(R.id.install_app_list);
        // Asks the adapter for row 0 directly rather than relying on laid-out child views.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Call Global", ((TextView) row.findViewById(R.id.promo_title)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals("market://details?id=me.freecall.callglobal", next().getDataString());

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:me.freecall.callglobal"));
        // The first ACTION_PACKAGE_ADDED for the promoted package writes the marker file; the
        // second broadcast checks that a repeat is not reported again.
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        Wait.until("the marker file", () -> InternalFileUtils.fileExists("153676387e23d8e4f0e9d736"));
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        flush();
        // Event 16 must appear exactly once across both broadcasts.
        assertEquals(1, Collections.frequency(seen, 16));
        assertTrue(TestApp.server.getAccount(uid()).contains("me.freecall.callglobal"));
    }

    @Test
    public void feedbackIsSentAndAcknowledged() {
        start().findViewById(R.id.feedback_container).performClick();
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, next()).setup().get();
        f.findViewById(R.id.feedback_send).performClick();
        assertEquals(f.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        // A log line tagged with the user id, looked for later in the sent feedback to show that
        // logs are attached.
        StorageUtils.logMessage("log of " + uid());
        ((EditText) f.findViewById(R.id.feedback_text)).setText("Calls drop");
        ((EditText) f.findViewById(R.id.feedback_email)).setText("bad");
        f.findViewById(R.id.feedback_send).performClick();
        assertEquals(f.getString(R.string.feedback_invalid_email), ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.feedback_email)).setText("me@x.test");
        f.findViewById(R.id.feedback_send).performClick();
        // Sending finishes the screen, and the server's last feedback entry must hold the text,
        // the email and the log line.
        Wait.until("the acknowledgement", f::isFinishing);
        assertEquals(f.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        List<String> all = TestApp.server.getFeedback();
        String sent = all.get(all.size() - 1);
        assertTrue(sent, sent.contains("Calls drop") && sent.contains("me@x.test") && sent.contains("log of " + uid()));
    }

    @Test
    public void settingsChangeTheCallingCountry() {
        MainActivity a = start();
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_setting));
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, next()).setup();
        c.get().findViewById(R.id.setting_country_row).performClick();
        CountrySelectActivity s = Robolectric.buildActivity(CountrySelectActivity.class, next()).setup().get();
        ListView list = s.findViewById(R.id.country_list);
        // Picks the first country unless it is already the current one, then the second, so the
        // choice always changes.
        int p = ((CoreServices.CountryInfo) list.getAdapter().getItem(0)).name
                .equals(AppConfig.getInstance().getCountryName()) ? 1 : 0;
        String name = ((CoreServices.CountryInfo) list.getAdapter().getItem(p)).name;
        list.performItemClick(null, p, p);
        assertTrue(s.isFinishing());
        // Pausing and resuming runs SettingActivity.onResume, which reads again the name the
        // picker stored.
        c.pause().resume();
        assertEquals(name, AppConfig.getInstance().getCountryName());
        assertEquals(name, ((TextView) c.get().findViewById(R.id.setting_country_name)).getText().toString());
    }

    @Test
    public void serviceReportsOnceADayAndSyncsTheConfig() throws Exception {
        MainActivity a = start();
        String uid = uid();
        // A sync_mark holding the user id shows when the service has pulled the server config.
        TestApp.server.setConfig("sync_mark", "\"" + uid + "\"");
        ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class,
                shadowOf(a).getNextStartedService());
        // Zeroing the service's private initialDelay before create lets its work start without
        // waiting.
        field(NotificationService.class, "initialDelay").set(c.get(), 0L);
        c.create();
        Wait.until("the config sync", () -> uid.equals(AppConfig.getInstance().getServerConfig().optString("sync_mark")));
        Wait.until("the daily report", () -> reports(uid) == 1);
        // Called right after the first report, so it must not report a second time that day.
        c.get().reportIfDue();
        // Moving rpsra back two days (2 × 86400000 ms) makes the next reportIfDue report again.
        AppConfig.getInstance().put("rpsra", System.currentTimeMillis() - 2 * 86400000L).commit();
        c.get().reportIfDue();
        Wait.until("the next day's report", () -> reports(uid) >= 2);
        flush();
        // After flush there are exactly two reports, so the repeated call on the first day added
        // none.
        assertEquals(2, reports(uid));
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each call adds another listener that records the event code of every callback into seen.
        CallCore.getInstance().addListener((event, status, data) -> seen.add(event));
        Wait.until("the new account", () -> uid().length() == 8);
        return a;
    }

    /** Asks for the notice again and waits for its answer, so every earlier request is done. */
    private void flush() {
        // Counted before the request, so an answer already in seen cannot end the wait.
        int n = Collections.frequency(seen, 27);
        CallCore.getInstance().start();
        Wait.until("the notice answer", () -> Collections.frequency(seen, 27) > n);
    }

    private static AlertDialog notice(String message) {
        Wait.until("the notice " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only an AlertDialog that is showing and whose message view holds exactly this text
            // counts.
            return d instanceof AlertDialog && d.isShowing()
                    && message.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void secondary(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(String json) throws Exception {
        NoticeManager m = new NoticeManager();
        m.parseNotice(json(json));
        Handler h = (Handler) field(NoticeManager.class, "handler").get(m);
        // Reports whether parseNotice queued message 1372161 on its handler; the message is then
        // removed so it never runs later.
        boolean posted = h.hasMessages(1372161);
        h.removeMessages(1372161);
        return posted;
    }

    private static long reports(String uid) {
        return TestApp.server.getEvents().stream()
                .filter(e -> e.contains(uid) && e.contains("\"page\":\"service\"")).count();
    }

    private static Intent next() {
        // Read from the application's shadow, so activities started through any context, including
        // MarketOpener's new-task starts, are seen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String uid() {
        return CallCore.getInstance().getUserId();
    }

    private static String json(String s) {
        // Lets the JSON above use single quotes, since every ' becomes "; a value therefore cannot
        // contain a quote of its own.
        return s.replace('\'', '"');
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // Lets private fields be read and set.
        f.setAccessible(true);
        return f;
    }
}
