/*
 * Robolectric tests that drive MainActivity and LoginActivity against TestApp's server. They cover
 * account creation, email bind and login, logout, deletion, token invalidation, inviter setting
 * and install-referrer parsing. A @Before hook registers a Play Store package and a binder for its
 * install referrer service that answers with the static referrer field, so each test controls what
 * the referrer tracker reads. Helpers build the main screen and wait for a ready account, find
 * drawer items and header views, press dialog buttons and wait for toasts, because most results
 * arrive asynchronously from network calls.
 */
package me.freecall.callindia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.material.navigation.NavigationView;

import net.whatscall.shadowcall.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.a.a_2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.AppInitializer;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.tracking.ReferrerTracker;
import me.freecall.callindia.ui.LoginActivity;
import me.freecall.callindia.ui.MainActivity;

/**
 * The account jobs from MainActivity's drawer (first start, bind email, logout, delete, invalid
 * token), CallCore's error paths, and the inviter jobs (set-inviter dialog, install referrer).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** What the stand-in Play Store referrer service answers. */
    static String referrer;
    /**
     * Controller of the current MainActivity, kept so a test can destroy it and start a fresh one.
     */
    ActivityController<MainActivity> c;
    MainActivity a;
    /**
     * The intent MainActivity used to open LoginActivity, needed later to deliver the login result
     * back.
     */
    Intent loginIntent;

    /** Stands in for the Play Store and its install referrer service. */
    @Before
    public void playStore() {
        // Reset before every test, so a referrer set by one test does not leak into the next.
        referrer = "";
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo p = new PackageInfo();
        p.packageName = "com.android.vending";
        p.versionCode = 90000000;
        // Makes the package manager report the Play Store package as installed.
        shadowOf(app.getPackageManager()).installPackage(p);
        ComponentName cn = new ComponentName(p.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(intent.getAction()));
        // Binding with this exact intent and component hands the app the stub below as the
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(cn), cn,
                new IGetInstallReferrerService.Stub() {
                    {
                        attachInterface(this, IGetInstallReferrerService.class.getName());
                    }

                    @Override
                    public Bundle c(Bundle b) {
                        // Answers with whatever the current test put into referrer, reusing the
                        // caller's bundle.
                        b.putString("install_referrer", referrer);
                        return b;
                    }
                });
    }

    void start() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        account();
    }

    /** Waits for an account and its id in the drawer header. */
    void account() {
        // A user id of exactly 8 characters is how these tests recognise a created account; an
        // empty id means there is none.
        Wait.until("an account", () -> core().getUserId().length() == 8);
        // The header text is the nv_user_id label followed by the id, so this also shows the
        // drawer was refreshed.
        Wait.until("its id in the header", () -> header(R.id.uid).getText().toString()
                .equals(a.getString(R.string.nv_user_id) + core().getUserId()));
    }

    static CallCore core() {
        return CallCore.getInstance();
    }

    TextView header(int id) {
        return ((NavigationView) a.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(id);
    }

    MenuItem item(int id) {
        return ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().findItem(id);
    }

    /** Taps a drawer item, then the positive button of the dialog (after typing input, if any). */
    void select(int id, String dialogText, String input) {
        // Calls the activity's drawer handler directly rather than opening the drawer and tapping.
        a.onNavigationItemSelected(item(id));
        AlertDialog d = dialog(dialogText);
        if (input != null) {
            ((EditText) d.findViewById(R.id.editTextInviterUserID)).setText(input);
        }
        d.getButton(BUTTON_POSITIVE).performClick();
    }

    static AlertDialog dialog(String text) {
        // Only the latest dialog is checked, and an empty text matches any showing dialog, which
        // the inviter calls to select rely on.
        Wait.until("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String texts(View v) {
        // Concatenates every TextView's text depth first with a "|" after each, so titles,
        // messages and button labels can all be searched; for example, a title "Hi" over a button
        // "OK" gives "Hi|OK|".
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    static void toast(String text) {
        // Waits for an exact match with the newest toast, since results of server calls show up
        // after a delay.
        Wait.until("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Another account on the server. */
    static String otherUid() throws Exception {
        // Posting "{}" to /account/create makes a second account that the test can use as an
        // inviter; setDoOutput turns the request into a POST.
        HttpURLConnection http = (HttpURLConnection) new URL(AppConfig.getInstance().getServerUrl()
                + "/account/create").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write("{}".getBytes());
        // The \A delimiter makes Scanner return the whole body as one token before it is parsed as
        // JSON.
        return new JSONObject(new Scanner(http.getInputStream()).useDelimiter("\\A").next())
                .getJSONObject("account").getString("uid");
    }

    static String closedPortUrl() throws Exception {
        // Port 0 binds a free loopback port, and closing the socket at the end of the block leaves
        // a URL where connections are refused, which is used to force network failures.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @Test
    public void firstStartShowsTheNewAccountsBalanceAndRate() {
        CallIndiaApplication.flavorCode = 2; // the rate item shows in the flavors without connector mode
        start();
        assertTrue(TestApp.server.getAccount(core().getUserId()) != null);
        assertEquals(a.getString(R.string.menu_credits, 1000), item(R.id.navigation_balance).getTitle());
        assertEquals(a.getString(R.string.menu_call_rate, 100), item(R.id.navigation_rate).getTitle());
    }

    LoginActivity openLogin() {
        header(R.id.login).performClick();
        // Captured so returnResult can pass it to receiveResult as the original request.
        loginIntent = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the login screen to close and hands its result to MainActivity. */
    void returnResult(LoginActivity login) {
        Wait.until("the login screen to close", login::isFinishing);
        // The two activities were built separately, so the login result is handed to
        // MainActivity's onActivityResult here.
        shadowOf(a).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void headerLinkBindsAnEmailThatLogsInAgainAfterLogout() {
        start();
        assertTrue(!item(R.id.navigation_logout).isVisible());
        LoginActivity login = openLogin();
        submit(login, "bad@mail", "secret");
        // Email validation runs before any request, so the toast is checked at once and the button
        // must still be enabled.
        assertEquals(login.getString(R.string.login_invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue("nothing sent", login.findViewById(R.id.login_button).isEnabled());

        // Putting the user id into the address keeps the email unique for each new account.
        String email = "u" + core().getUserId() + "@mail.com", uid = core().getUserId(), sipUser = core().getSipUser();
        submit(login, email, "secret");
        returnResult(login);
        assertEquals("Bind email success.", ShadowToast.getTextOfLatestToast());
        assertEquals(email, header(R.id.email).getText().toString());
        assertTrue(header(R.id.email).getVisibility() == View.VISIBLE && item(R.id.navigation_logout).isVisible());
        assertTrue(TestApp.server.getAccount(uid).contains(email));

        select(R.id.navigation_logout, a.getString(R.string.logout_notice), null);
        account();
        login = openLogin();
        // The header link opens the bind form by default, so the switch link is needed to reach
        // plain login.
        assertEquals(a.getString(R.string.login_bind_title), ((Button) login.findViewById(R.id.login_button)).getText());
        login.findViewById(R.id.login_switch).performClick();
        assertEquals(a.getString(R.string.login_title), ((Button) login.findViewById(R.id.login_button)).getText());
        submit(login, email, "wrong");
        // A wrong password is rejected by the server, so this waits instead of checking at once.
        toast(a.getString(R.string.err_wrong_password));
        submit(login, email, "secret");
        returnResult(login);
        assertEquals("Login success.", ShadowToast.getTextOfLatestToast());
        assertEquals(email, header(R.id.email).getText().toString());
        assertEquals(a.getString(R.string.nv_user_id) + uid, header(R.id.uid).getText().toString());
        Wait.until("SIP registered as " + sipUser, () -> a_2.a().a(sipUser));
    }

    @Test
    public void logoutClearsTheAccountAndCreatesANewOne() {
        start();
        String old = core().getUserId();
        select(R.id.navigation_logout, a.getString(R.string.logout_notice), null);
        account();
        assertTrue(!core().getUserId().equals(old));
    }

    @Test
    public void deleteAccountAsksTwiceOver2000CreditsAndToastsAFailure() throws Exception {
        start();
        String uid = core().getUserId(), url = AppConfig.getInstance().getServerUrl();
        // Pointing the app at a closed port makes the first delete fail with
        // delete_account_failed; the real URL is put back before the second attempt.
        AppConfig.getInstance().setServerUrl(closedPortUrl());
        select(R.id.navigation_delete, a.getString(R.string.delete_account_msg), null);
        toast(a.getString(R.string.delete_account_failed));
        AppConfig.getInstance().setServerUrl(url);

        TestApp.server.addSurveyCredits(uid, 1500);
        core().querySurvey("");
        // 1000 starting credits plus 1500 survey credits gives 2500; the wait confirms that
        // CallCore picked up the survey credits after querySurvey.
        Wait.until("2500 credits", () -> core().getBalance() == 2500);
        select(R.id.navigation_delete, a.getString(R.string.delete_account_msg), null);
        // With 2500 credits, the delete needs a second confirmation naming the amount before it
        // goes through.
        dialog(a.getString(R.string.delete_have_credit, 2500)).getButton(BUTTON_POSITIVE).performClick();
        dialog(a.getString(R.string.delete_account_succ));
        assertEquals("", core().getUserId());
        assertNull(TestApp.server.getAccount(uid));
    }

    @Test
    public void invalidTokenDialogLogsOut() {
        start();
        String old = core().getUserId();
        TestApp.server.invalidateToken(old);
        // Destroying and rebuilding the activity makes the next start meet the token the server
        // now rejects.
        c.pause().stop().destroy();
        start();
        dialog(a.getString(R.string.tip_token_invalid)).getButton(BUTTON_POSITIVE).performClick();
        Wait.until("a new account", () -> core().getUserId().length() == 8 && !core().getUserId().equals(old));
    }

    @Test
    public void callCoreGivesMinusOneOnNetworkFailureAndTheServerCodeOtherwise() throws Exception {
        // A concurrent list, so the listener can append while the test thread reads its size.
        List<String> got = new CopyOnWriteArrayList<>();
        core().addListener(new CallCoreListener() {
            @Override
            public void onCoreEvent(int event, int status, Bundle data) {
                // Records the event, the status and the caller_tag from the data bundle, for
                // example "9:20:7".
                got.add(event + ":" + status + ":" + data.getInt("caller_tag"));
            }

            @Override
            public boolean acceptsEvent(int event, int tag) {
                // Takes every event 1 but other events only for tag 7, so the setInviter call with
                // tag 8 is never recorded.
                return event == 1 || tag == 7;
            }
        });
        String url = AppConfig.getInstance().getServerUrl();
        AppConfig.getInstance().setServerUrl(closedPortUrl());
        core().createAccount();
        // With the closed port, account creation reports status -1; after the URL is restored, the
        // server's 0 comes through.
        Wait.until("a network failure", () -> got.size() == 1);
        AppConfig.getInstance().setServerUrl(url);
        core().createAccount();
        Wait.until("an account", () -> got.size() == 2);
        core().setInviter(core().getUserId(), 8);
        core().setInviter(core().getUserId(), 7);
        Wait.until("the results", () -> got.size() == 3);
        // The self-inviter request reaches the server, and its status 20 comes back unchanged with
        // the caller's tag 7.
        assertEquals("[1:-1:0, 1:0:0, 9:20:7]", got.toString());
    }

    @Test
    public void setInviterDialog() throws Exception {
        String other = otherUid();
        start();
        String title = a.getString(R.string.navigation_item_your_inviter, other);
        c.pause().stop().destroy();
        start(); // a returning user without an inviter is offered the item
        assertTrue(item(R.id.navigation_set_invitation_code).isVisible());
        // A 7-digit id gets invalid_user_id and the user's own id gets err_inviter_self; only the
        // other account's id is accepted.
        select(R.id.navigation_set_invitation_code, "", "1234567");
        toast(a.getString(R.string.invalid_user_id));
        select(R.id.navigation_set_invitation_code, "", core().getUserId());
        toast(a.getString(R.string.err_inviter_self));
        select(R.id.navigation_set_invitation_code, "", other);
        toast(a.getString(R.string.set_inviter_succ));
        // After success, the item stays visible but its title changes to name the inviter.
        Wait.until("the inviter item", () -> item(R.id.navigation_set_invitation_code).getTitle().equals(title));
        assertTrue(item(R.id.navigation_set_invitation_code).isVisible());
    }

    @Test
    public void installReferrerBecomesThePendingInviterAndIsSynced() throws Exception {
        String other = otherUid();
        // A referrer in utm form with a uid parameter; the utm_source value becomes the channel
        // id.
        referrer = "utm_source=google-play&uid=" + other;
        start();
        Wait.until("the pending inviter", () -> AppInitializer.getInstance().getPendingInviter().equals(other));
        assertEquals("google-play", AppConfig.getInstance().getChannelId());
        // Advances the main looper's clock by 20 seconds so delayed work can run before the
        // inviter sync is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Wait.until("the synced inviter", () -> AppInitializer.getInstance().getPendingInviter().isEmpty()
                && item(R.id.navigation_set_invitation_code).getTitle()
                .equals(a.getString(R.string.navigation_item_your_inviter, other)));
        assertTrue(TestApp.server.getAccount(core().getUserId()).contains("\"inviter\":\"" + other));
    }

    @Test
    public void referrerFormsAndInvalidCodes() {
        // Each case gives "pending inviter|install source": "fb_1234567" splits at "_" into source
        // fb and inviter 1234567; a bare "123456" is an inviter with no source; an 11-digit uid is
        // kept while "(not%20set)" yields an empty source; "12a456", the 5-digit "12345" and a
        // 12-digit code are all dropped as inviters, while any given source is kept.
        assertEquals("1234567|fb", read("fb_1234567"));
        assertEquals("123456|", read("123456"));
        assertEquals("12345678901|", read("utm_source=(not%20set)&uid=12345678901"));
        assertEquals("|x", read("utm_source=x&uid=12a456"));
        assertEquals("|y", read("y_12345"));
        assertEquals("|", read("123456789012"));
    }

    /** Reads referrer r as a fresh install would: "pending inviter|install source". */
    String read(String r) {
        referrer = r;
        // Clears the "app_init" preferences and the stored install source, so each read behaves
        // like a first install.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_init", 0).edit().clear().commit();
        AppConfig.getInstance().setInstallSource("");
        new ReferrerTracker(RuntimeEnvironment.getApplication()).start();
        // Waits until the tracker marks the referrer as checked before reading the two values.
        Wait.until("the referrer", () -> AppInitializer.getInstance().isReferrerChecked());
        return AppInitializer.getInstance().getPendingInviter() + "|" + AppConfig.getInstance().getChannelId();
    }
}
