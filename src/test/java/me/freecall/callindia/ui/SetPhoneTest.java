/*
 * Robolectric tests for binding a phone number by SMS code against TestApp.server. start()
 * launches MainActivity, waits for an eight-character user id, taps the set-phone entry and builds
 * the SetPhoneActivity it started. getCode() types a number and returns the next dialog, either
 * the price notice or a refusal; send() confirms the price and waits for the sent toast. The tests
 * then read the code the server recorded. number() draws a fresh number each time, which matters
 * because a number that was already sent is refused, as aNumberIsSentOnceAcrossARestart shows.
 */
package me.freecall.callindia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import net.whatscall.shadowcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Random;

import me.freecall.callindia.TestApp;
import me.freecall.callindia.Wait;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CoreServices;
import me.freecall.callindia.core.ServiceRegistry;

/** Binding a phone by SMS code (SetPhoneActivity, CountrySelectActivity) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class SetPhoneTest {
    private MainActivity main;

    private SetPhoneActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until("the new account", () -> CallCore.getInstance().getUserId().length() == 8);
        main.findViewById(R.id.set_phone_container).performClick();
        // Builds the SetPhoneActivity from the intent that the score tab's set-phone entry
        // started.
        return Robolectric.buildActivity(SetPhoneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String number() {
        // nextInt's bound is exclusive, so numbers run from 700000000 to 999999998: nine digits,
        // never starting with 0.
        return String.valueOf(700000000 + new Random().nextInt(299999999));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void toast(Activity a, int id, Object... args) {
        // Formats the expected text with its arguments and then waits until the newest toast
        // equals it.
        String text = a.getString(id, args);
        Wait.until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog getCode(Activity a, String number) {
        // The previous dialog is kept so that the wait ends only on a new one. That new dialog is
        // assumed to be an appcompat AlertDialog.
        Dialog old = ShadowDialog.getLatestDialog();
        type(a, R.id.phone_number, number);
        a.findViewById(R.id.btn_get_code).performClick();
        Wait.until("a dialog", () -> ShadowDialog.getLatestDialog() != old);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void send(Activity a, AlertDialog price) {
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 500 is the sms_price that priceMustBeBelowTheCredits restores, and it is the price every
        // send here expects.
        toast(a, R.string.send_sms_ok, 500);
    }

    @Test
    public void bindPhoneFromScoreTabWithCountryPicker() {
        SetPhoneActivity a = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // The drawer's bind item must start the same SetPhoneActivity component.
        menu.performIdentifierAction(R.id.navigation_bind_phone, 0);
        assertEquals(a.getComponentName(), shadowOf(main).getNextStartedActivity().getComponent());
        assertEquals("+91", ((TextView) a.findViewById(R.id.country_code)).getText().toString());
        a.findViewById(R.id.country_code).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(CountrySelectActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.country_list);
        // Clicks the row whose CountryInfo name is Germany, which is expected to finish the
        // picker.
        for (int i = 0; i < list.getCount(); i++) {
            if (((CoreServices.CountryInfo) list.getItemAtPosition(i)).name.equals("Germany")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertTrue(picker.isFinishing());
        // The result is passed back by hand with RESULT_OK and no data. The code must then read
        // +49 and the flag must have a bitmap.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("+49", ((TextView) a.findViewById(R.id.country_code)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.country_flag)).getDrawable()).getBitmap());

        // The full number is 49 plus nine digits, but only the national part is typed. The notice
        // shows "+49…" and price 500.
        String phone = "49" + number();
        AlertDialog price = getCode(a, phone.substring(2));
        assertEquals(a.getString(R.string.notice_send_sms, "+" + phone, 500), message(price));
        send(a, price);

        // The code is the one the server recorded for the full number. Confirming it shows
        // verify_code_succ. The drawer then shows my phone instead of bind phone, and the score
        // tab hides its set-phone entry.
        type(a, R.id.verify_code, TestApp.server.lastSmsCode(phone));
        Dialog old = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.btn_confirm).performClick();
        Wait.until("the success dialog", () -> ShadowDialog.getLatestDialog() != old);
        assertEquals(a.getString(R.string.verify_code_succ, phone), message((AlertDialog) ShadowDialog.getLatestDialog()));
        Wait.until("my phone in the drawer", () -> menu.findItem(R.id.navigation_my_phone).isVisible()
                && !menu.findItem(R.id.navigation_bind_phone).isVisible());
        assertEquals(a.getString(R.string.menu_my_phone, phone), menu.findItem(R.id.navigation_my_phone).getTitle());
        Wait.until("the score tab hides set-phone",
                () -> main.findViewById(R.id.set_phone_container).getVisibility() == View.GONE);
    }

    @Test
    public void priceMustBeBelowTheCredits() {
        SetPhoneActivity a = start();
        int credits = CallCore.getInstance().getBalance();
        try {
            TestApp.server.setConfig("sms_price", String.valueOf(credits));
            // A price equal to the balance is refused with not_enough_send_sms; one credit less is
            // offered with the +91 prefix.
            assertEquals(a.getString(R.string.not_enough_send_sms, credits, credits), message(getCode(a, number())));
            TestApp.server.setConfig("sms_price", String.valueOf(credits - 1));
            String n = number();
            assertEquals(a.getString(R.string.notice_send_sms, "+91" + n, credits - 1), message(getCode(a, n)));
        } finally {
            // Restores the default price even when an assertion fails, so later tests still see
            // 500.
            TestApp.server.setConfig("sms_price", "500");
        }
    }

    @Test
    public void aNumberIsSentOnceAcrossARestart() {
        SetPhoneActivity a = start();
        String n = number();
        send(a, getCode(a, n));
        // ServiceRegistry is re-initialised and a new screen is built without an intent. The same
        // number must still get send_sms_repeat, so the sent record survives both.
        ServiceRegistry.init();
        SetPhoneActivity again = Robolectric.buildActivity(SetPhoneActivity.class).setup().get();
        type(again, R.id.phone_number, n);
        again.findViewById(R.id.btn_get_code).performClick();
        toast(again, R.string.send_sms_repeat);
    }

    @Test
    public void errorsGiveTheirToasts() throws Exception {
        SetPhoneActivity a = start();
        // The empty number, a leading zero, an empty code and a wrong code each give their own
        // toast, in that order.
        type(a, R.id.phone_number, "");
        a.findViewById(R.id.btn_get_code).performClick();
        toast(a, R.string.phone_number_empty);
        type(a, R.id.phone_number, "0" + number());
        a.findViewById(R.id.btn_get_code).performClick();
        toast(a, R.string.phone_number_start_with_zero);
        a.findViewById(R.id.btn_confirm).performClick();
        toast(a, R.string.verify_code_empty);
        send(a, getCode(a, number()));
        type(a, R.id.verify_code, "x");
        a.findViewById(R.id.btn_confirm).performClick();
        toast(a, R.string.verify_code_failed);

        int port;
        // Binds a free port and closes the socket at once, so requests to that port are expected
        // to fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // The server URL now points to that port, so the next code request ends in the
        // http_error_network toast.
        AppConfig.getInstance().setServerUrl("http://127.0.0.1:" + port);
        type(a, R.id.phone_number, number());
        a.findViewById(R.id.btn_get_code).performClick();
        toast(a, R.string.http_error_network);
    }
}
