/*
 * Robolectric tests that drive MainActivity through the dialpad, the call list and the call
 * screen, and that check the SIP engine, the call-history database and the time helpers directly.
 * start() launches the activity, waits for SIP registration and selects the first tab. dial()
 * opens the dialpad and presses keys. call() builds the CalloutActivity that MainActivity asked to
 * start, steps it through ringing, answered and a running timer, hangs up, and passes the result
 * back to MainActivity. The main looper's clock moves only through idle(), so every check on a
 * delayed state must come after the matching idle call. Singletons such as SipManager, CallCore,
 * AppConfig and CallListDao keep state that the tests both read and change.
 */
package me.freecall.callindia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.synevan.sipsdk.SipCallback;
import com.synevan.sipsdk.ISipService;
import com.synevan.sipsdk.account.SipAccountManager;
import com.synevan.sipsdk.control.SipEngine;
import com.synevan.sipsdk.service.SipService;

import net.whatscall.shadowcall.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.Wait;
import me.freecall.callindia.calllist.CallListDao;
import me.freecall.callindia.calllist.CallListDbHelper;
import me.freecall.callindia.calllist.CallRecord;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.sip.SipManager;
import me.freecall.callindia.util.DeviceInfo;
import me.freecall.callindia.util.TimeUtils;

/**
 * Calling: dialpad, permission, rate and balance checks, the call screen and its result, the call
 * tab (connector mode), the India prefix, the SIP engine's events, the history database, TimeUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The activity under test. It is set by start() or by the recreate test, and dial() and call()
     * read it.
     */
    private MainActivity main;

    /**
     * When granted is true, RECORD_AUDIO is granted before the activity is built, so a dial goes
     * straight to a call. When it is false, the first dial asks for the permission instead, as the
     * first test checks.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until SipManager reports a connection, because the call tests need a registered
        // account before they dial.
        Wait.until("SIP registration", () -> SipManager.getInstance().isConnected());
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(0);
        idle(0);
    }

    /**
     * Advances the paused main looper by the given number of seconds and runs every task that
     * falls due. idle(0) runs only the tasks that are already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Floating button, keys, dial. */
    private void dial(String number) {
        // The one-second idle lets the dialpad fragment attach, so that the lookup by the tag
        // "dialpad" finds a view.
        main.findViewById(R.id.floating_action_button).performClick();
        idle(1);
        View pad = main.getFragmentManager().findFragmentByTag("dialpad").getView();
        for (char c : number.toCharArray()) {
            // A '+' is entered by long-pressing the 0 key. Every other character must match a key
            // view's tag; otherwise findViewWithTag returns null and the click throws.
            if (c == '+') {
                pad.findViewWithTag("0").performLongClick();
            } else {
                pad.findViewWithTag(String.valueOf(c)).performClick();
            }
        }
        // The trailing idle(1) lets MainActivity handle the dial, whether it shows a toast, a
        // dialog, a permission request or a started call screen.
        pad.findViewWithTag("dial").performClick();
        idle(1);
    }

    /** Runs the call screen that MainActivity started: answered for the given seconds, then hung up. */
    private int call(int seconds) {
        // The started intent is used twice: to build the screen and, later, as the key for
        // receiveResult. If nothing was started, this line throws on null.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CalloutActivity screen = Robolectric.buildActivity(CalloutActivity.class, started).setup().get();
        TextView state = screen.findViewById(R.id.callout_state);
        assertEquals(started.getStringExtra("number"), text(screen, R.id.callout_number));
        // One second in, the screen must show ringing. Two seconds later it must show answered.
        idle(1);
        assertEquals(screen.getString(R.string.call_state_ringing), state.getText().toString());
        idle(2);
        assertEquals(screen.getString(R.string.call_state_answered), state.getText().toString());
        idle(seconds);
        String t = ((TextView) screen.findViewById(R.id.callout_time)).getText().toString();
        // The timer text is read as MM:SS, so "01:01" gives 1*60+1 = 61. The check allows up to
        // two seconds of lag: for 61 seconds, shown values of 59, 60 and 61 pass.
        int shown = Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3));
        assertTrue("running time " + t, shown > seconds - 3 && shown <= seconds);
        screen.findViewById(R.id.btn_hang_up).performClick();
        idle(0);
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver an activity result by itself, so the screen's result code
        // and intent are handed to MainActivity here.
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(0);
        // Returns the callTime extra, or 0 if it is missing. The first test treats this value as
        // milliseconds and divides it by 1000 before formatting.
        return shadowOf(screen).getResultIntent().getIntExtra("callTime", 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns a button of the newest dialog. It throws ClassCastException if that dialog is not an
     * appcompat AlertDialog.
     */
    private static Button button(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    @Test
    public void dialpadCallRingsAnswersAndShowsInviteThenAd() {
        start(false);
        dial("5551234");
        // Without the permission, the dial only requests RECORD_AUDIO and starts no call.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grants the permission and then replays the system's callback by hand, so the pending
        // dial goes on to the call screen.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A 61-second call must end with the invite dialog, whose positive button reads yes_i_do.
        int callTime = call(61);
        assertEquals(main.getString(R.string.yes_i_do), button(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        ListView list = main.findViewById(R.id.call_list);
        // The history then holds exactly one row, for the dialled number. Its duration text equals
        // formatDuration of callTime/1000.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5551234", ((TextView) row.findViewById(R.id.record_number)).getText().toString());
        assertEquals(TimeUtils.formatDuration(callTime / 1000, main),
                ((TextView) row.findViewById(R.id.record_duration)).getText().toString());

        // A second, 10-second call must queue the post-call ad message and must not show the
        // invite again.
        dial("5551234");
        call(10);
        assertTrue("the post-call ad message", main.handler.hasMessages(6));
        assertFalse("no second invite", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateZeroAndLowBalanceDoNotCall() throws Exception {
        start(true);
        // Waits for a positive rate, which shows that the server config has arrived before the
        // test overwrites it.
        Wait.until("the server config", () -> CallCore.getInstance().getCallRate() > 0);
        // The test puts values straight into the object that getServerConfig returns and expects
        // the next dial to read them.
        JSONObject config = AppConfig.getInstance().getServerConfig();
        // A rate of 0 stops the dial with a toast.
        config.put("call_rate", 0);
        dial("5551234");
        assertEquals(main.getString(R.string.error_call_rate_equal_0), ShadowToast.getTextOfLatestToast());
        // A rate one above the balance starts no call screen. It shows a dialog whose positive
        // button moves to tab 1, the score tab.
        config.put("call_rate", CallCore.getInstance().getBalance() + 1);
        dial("5551234");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("the score tab", 1,
                ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition());
    }

    @Test
    public void historyCallsAgainThroughConnectorAndDeletesRow() {
        start(true);
        // Two India records are inserted for the current user, and refresh() reloads the list from
        // the DAO.
        for (String n : new String[] {"5550001", "5550002"}) {
            CallRecord r = new CallRecord();
            r.uid = CallCore.getInstance().getUserId();
            r.oppNumber = n;
            r.countryCode = "91";
            r.countryName = "India";
            CallListDao.getInstance(main).insert(r);
        }
        main.callFragment.refresh();
        ListView list = main.findViewById(R.id.call_list);
        String first = ((CallRecord) list.getAdapter().getItem(0)).oppNumber;
        // Tapping a history row first shows a ProgressDialog. After the queued tasks run, that
        // dialog is gone and the call screen intent carries the row's number, ccode "91" and a
        // from extra of 2.
        list.performItemClick(null, 0, 0);
        assertTrue("connecting", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(first, started.getStringExtra("number"));
        assertEquals("91", started.getStringExtra("ccode"));
        assertEquals(2, started.getIntExtra("from", 0));

        // With SIP unregistered, a tap waits. After 16 seconds it ends in the network_error toast.
        SipManager.getInstance().unregister();
        idle(0);
        list.performItemClick(null, 0, 0);
        idle(16);
        assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // Cancelling the progress dialog stops this attempt. The toast count stays at 1 from the
        // previous attempt, and no call screen starts.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().cancel();
        idle(16);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // A long press on row 0 deletes that record, leaving only the other number.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(first.equals(((CallRecord) list.getAdapter().getItem(0)).oppNumber));
    }

    @Test
    public void flavorsOneAndFiveStripIndiaPrefix() throws Exception {
        start(true);
        // flavorCode is a static field, so it is set by reflection with a null target. Each case
        // is a flavor, the typed number and the number expected in the call intent.
        Field flavor = CallIndiaApplication.class.getDeclaredField("flavorCode");
        flavor.setAccessible(true);
        // Under flavors 1 and 5, a leading 91, +91 or 0091 is removed from the twelve-digit
        // number. The ten-digit 9112345678 is kept as typed under flavor 5, and flavor 6 keeps the
        // prefix.
        String[][] cases = {{"1", "919876543210", "9876543210"}, {"5", "+919876543210", "9876543210"},
                {"1", "00919876543210", "9876543210"}, {"5", "9112345678", "9112345678"},
                {"6", "919876543210", "919876543210"}};
        for (String[] c : cases) {
            flavor.set(null, Integer.parseInt(c[0]));
            dial(c[1]);
            assertEquals(c[2], shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("number"));
        }
    }

    @Test
    public void engineForwardsStackEventsToItsCallback() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SipService.class);
        // onBind's binder is used as the engine itself; later it is also cast to SipEngine.
        ISipService engine = (ISipService) Robolectric.setupService(SipService.class).onBind(intent);
        List<String> events = new ArrayList<>();
        // The proxy callback logs each call as the method name without its first two letters,
        // followed by one argument. That argument is the second one when there are three or more,
        // otherwise the first, and nothing when there are none. For example, a method whose
        // stripped name is Status, called with 200, logs Status200.
        engine.setCallback((SipCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SipCallback.class}, (p, m, a) -> {
                    events.add(m.getName().substring(2) + (a == null ? "" : a.length > 2 ? a[1] : a[0]));
                    return null;
                }));
        // The script has three parts. A valid account places a call that is answered, muted and
        // rejected. A two-digit number fails with 484. Empty credentials plus reconnect give
        // Status0, and the next call fails with 503.
        SipAccountManager.getInstance().setAccount("sip.test", "u1", "pw");
        engine.startSession();
        engine.placeCall("5551234");
        // Three seconds let the first call reach Accept and its audio event before the mute.
        idle(3);
        engine.setMicMuted(true);
        engine.rejectCall();
        engine.placeCall("12");
        idle(0);
        SipAccountManager.getInstance().setAccount("sip.test", "", "");
        engine.reconnect();
        engine.placeCall("5551234");
        idle(0);
        assertEquals("[Status200, CallStateChanged, CallEvent1, CallStateChanged, CallEvent2, CallStateChanged, "
                + "CallEvent3, Accept, AudioEvent1, Muted5551234, CallStateChanged, AudioEvent0, "
                + "CallDetailssip:5551234@sip.test, HangUp, CallStateChanged, CallEvent1, CallEvent484, "
                + "CallStateChanged, HangUp, Status0, CallStateChanged, CallEvent1, CallEvent503, CallStateChanged, HangUp]",
                events.toString());

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Turning the speaker on sets MODE_IN_COMMUNICATION. Turning it off keeps that mode but
        // switches the speakerphone off.
        engine.setSpeakerOn(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        engine.setSpeakerOn(false);
        assertEquals("speaker off mid-call", AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // Details sent after the callback is cleared must not throw; the test fails if
        // notifyCallDetails raises an exception with a null callback.
        engine.setCallback(null);
        ((SipEngine) engine).notifyCallDetails("sip:1@sip.test", "", 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void recreatedMainActivityHasOneSetOfFragmentsAndDropsTheOldListener() throws Exception {
        // recreate() destroys the first instance and builds a new one in the same controller. old
        // keeps the destroyed instance for the listener check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        main = controller.recreate().get();
        idle(0);
        int calls = 0;
        // The recreated activity must hold exactly one CallFragment, not one restored and one
        // newly added.
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            calls += f instanceof CallFragment ? 1 : 0;
        }
        assertEquals(1, calls);
        // The private SipManager.listeners list is read by reflection; the destroyed activity must
        // no longer be in it.
        Field listeners = SipManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(SipManager.getInstance())).contains(old));
    }

    @Test
    public void historyDbUpgradesOldRowsAndKeepsDurations() {
        Context c = RuntimeEnvironment.getApplication();
        // Builds a version-1 "call" table by hand, with one row and no country name column, so the
        // DAO has to open and upgrade it.
        SQLiteDatabase old = c.openOrCreateDatabase(CallListDbHelper.DATABASE_NAME, 0, null);
        old.execSQL("create table call(createtime TimeStamp, type integer, uid varchar(16), oppnumber varchar(32), "
                + "state integer, code integer, call_time integer, occur_timestamp timestamp, ccode varchar(16))");
        old.execSQL("insert into call values('2020-01-01 10:00:00', 1, 'u1', '5550001', 0, 0, 75, 99, '91')");
        old.setVersion(1);
        old.close();
        CallRecord r = new CallRecord();
        r.uid = "u1";
        r.oppNumber = "5550002";
        r.callTime = 125;
        r.occurTimestamp = 1234L;
        r.countryCode = "49";
        r.countryName = "Germany";
        // The first getInstance opens the old file, so the new row is written after the upgrade.
        CallListDao.getInstance(c).insert(r);
        List<CallRecord> list = CallListDao.getInstance(c).queryByUid("u1");
        // The new record comes first. The old row keeps its call_time, occur_timestamp and ccode,
        // and gets India as its country name. Another uid gets an empty list.
        assertEquals(2, list.size());
        assertEquals("5550002 125 1234 49 Germany", row(list.get(0)));
        assertEquals("5550001 75 99 91 India", row(list.get(1)));
        assertTrue(CallListDao.getInstance(c).queryByUid("u2").isEmpty());
    }

    private static String row(CallRecord r) {
        // Joins the five compared fields with spaces so that a whole row is checked in one
        // assertion.
        return r.oppNumber + " " + r.callTime + " " + r.occurTimestamp + " " + r.countryCode + " " + r.countryName;
    }

    @Test
    public void timeUtilsFormatsHistoryTimes() {
        Context c = RuntimeEnvironment.getApplication();
        // formatDuration uses "N sec" below a minute and "N min" for whole minutes. It uses the
        // compact "1h 2m 5s" once there are hours: 3725 = 3600 + 2*60 + 5.
        assertEquals("59 sec", TimeUtils.formatDuration(59, c));
        assertEquals("2 min", TimeUtils.formatDuration(120, c));
        assertEquals("2 min 5 sec", TimeUtils.formatDuration(125, c));
        assertEquals("1h 2m 5s", TimeUtils.formatDuration(3725, c));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 21);
        cal.set(Calendar.MINUTE, 5);
        // A time on the current day shows as AM/PM, the hour and unpadded minutes. 12:05 is shown
        // as "AM 12:5".
        assertEquals("PM 9:5", TimeUtils.formatTimestamp(cal.getTimeInMillis(), c));
        cal.set(Calendar.HOUR_OF_DAY, 12);
        assertEquals("AM 12:5", TimeUtils.formatTimestamp(cal.getTimeInMillis(), c));
        cal.set(2020, Calendar.MARCH, 3);
        // Other dates show the month and an ordinal day, such as "Mar 3rd" or "Dec 11th".
        assertEquals("Mar 3rd", TimeUtils.formatTimestamp(cal.getTimeInMillis(), c));
        cal.set(2020, Calendar.DECEMBER, 11);
        assertEquals("Dec 11th", TimeUtils.formatTimestamp(cal.getTimeInMillis(), c));
        // formatElapsed takes milliseconds. 3723000 ms is 1 h 2 min 3 s, giving "01:02:03";
        // without hours the form is MM:SS, so 65000 gives "01:05".
        assertEquals("01:02:03", TimeUtils.formatElapsed(3723000));
        assertEquals("01:05", TimeUtils.formatElapsed(65000));
    }

    @Test
    public void recordingPathWithoutExternalStorageIsEmpty() {
        // A wrapper that reports no external files directory; the recording path must then be the
        // empty string.
        Context noStorage = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertEquals("", DeviceInfo.getExternalRecordingPath(noStorage));
    }
}
