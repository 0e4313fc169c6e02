/*
 * Lets the user bind a phone number by requesting an SMS code and then submitting it. The number
 * is the stored country's dial code followed by the typed digits. requestVerifyCode checks it and
 * asks CallCore for the code, and CallCore answers through onCoreEvent with events 23, 24 and 25.
 * These are posted to resultHandler, which shows the price dialog, records the sent SMS or reports
 * the verify result. The activity registers as a core listener in onCreate and removes itself in
 * onDestroy.
 */
package me.freecall.callindia.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.core.CoreServices;
import me.freecall.callindia.core.ServiceRegistry;
import me.freecall.callindia.util.ToastUtils;

import net.whatscall.shadowcall.R;

/**
 * binds a phone number verified by an sms code
 */
public class SetPhoneActivity 
        extends AppCompatActivity
        implements View.OnClickListener, CallCoreListener {

    protected EditText phoneInput;
    protected EditText codeInput;

    protected ImageView countryFlag;

    /**
     * Dial code plus number with no plus sign, set only after the checks in requestVerifyCode
     * pass; the price dialog and onSmsSent use this stored value, not the current input.
     */
    protected String fullPhone;
    protected String countryCode;

    /**
     * Core events are posted to this handler so the dialogs and toasts run on the thread that
     * created it, the main thread.
     */
    protected Handler resultHandler;

    // the price for sending sms
    protected int price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_phone);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.toolbar_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Codes 1, 2 and 3 are those set by onCoreEvent; arg1 carries the result code and obj the
        // extra bundle.
        resultHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showSmsPriceDialog(msg.arg1, (Bundle)msg.obj);
                        break;
                    case 2:
                        onSmsSent(msg.arg1, (Bundle)msg.obj);
                        break;
                    case 3:
                        onVerifyResult(msg.arg1, (Bundle)msg.obj);
                        break;
                    default:
                        break;
                  }
            }
        };

        // The arrow, the flag and the dial code text all open the country picker.
        findViewById(R.id.down_arrow).setOnClickListener(this);
        findViewById(R.id.country_code).setOnClickListener(this);

        findViewById(R.id.btn_get_code).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        phoneInput = (EditText)findViewById(R.id.phone_number);
        codeInput = (EditText)findViewById(R.id.verify_code);

        countryFlag = (ImageView)findViewById(R.id.country_flag);
        countryFlag.setOnClickListener(this);

        updateCountry();

        // Registered last, after the handler and views exist, since events are forwarded to them.
        CallCore.getInstance().addListener(this);
    }

    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.down_arrow || vid == R.id.country_flag || vid == R.id.country_code)
            openCountryPicker();
        else if (vid == R.id.btn_get_code)
            requestVerifyCode();
        else if(vid == R.id.btn_confirm)
            submitVerifyCode();
    }

    /**
     * Runs whatever the request or result code, so even a cancelled picker reloads the stored
     * country.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateCountry();
    }

    protected void updateCountry() {
        // The flag and dial code follow whatever country AppConfig holds at the time of the call.
        String code = AppConfig.getInstance().getCountryCode();
        CoreServices.CountryInfo ci = CoreServices.getInstance().findCountry(code);
        if (ci != null) {
            ((ImageView)findViewById(R.id.country_flag)).setImageBitmap(ci.getFlag());
            ((TextView)findViewById(R.id.country_code)).setText("+" + ci.dialCode);
            // countryCode stays null if the stored country is not found, and requestVerifyCode
            // then opens the country picker.
            countryCode = ci.dialCode;
        }
    }

    protected void openCountryPicker() {
        Intent i = new Intent();
        i.setClass(this, CountrySelectActivity.class);
        // Request code 0 is not checked when the result comes back.
        startActivityForResult(i, 0);
    }

    protected void requestVerifyCode() {
        // Checks run in order and the first failure stops the request: no country opens the
        // picker, then empty input, a leading zero and a number already marked as sent each show a
        // toast.
        if (countryCode == null) {
            openCountryPicker();
            return;
        }
        String number = phoneInput.getText().toString();
        if (number.length() == 0) {
            ToastUtils.showToastRes(this, R.string.phone_number_empty, Toast.LENGTH_LONG);
            return;
        }

        if (number.startsWith("0")) {
            ToastUtils.showToastRes(this, R.string.phone_number_start_with_zero, Toast.LENGTH_LONG);
            return;
        }

        // The key is the same dial code plus number string that onSmsSent marks, so dial code 44
        // with input 12345 checks 4412345.
        if (ServiceRegistry.getInstance().isSmsSent(countryCode + number)) {
            ToastUtils.showToastRes(this, R.string.send_sms_repeat, Toast.LENGTH_LONG);
            return;
        }

        fullPhone = countryCode + number;
        // Only the price query goes out here; the SMS itself is sent once the user confirms the
        // dialog that event 23 brings.
        CallCore.getInstance().requestSmsCode(fullPhone);
    }

    protected void submitVerifyCode() {
        String code = codeInput.getText().toString();

        if (code.length() == 0) {
            ToastUtils.showToastRes(this, R.string.verify_code_empty, Toast.LENGTH_LONG);
            return;
        }

        CallCore.getInstance().verifyCode(code);
    }

    protected void showSmsPriceDialog(int code, Bundle data) {
        // Code 0 carries the price in the bundle, 500 if absent; -1 means a network error and any
        // other code a failed request.
        if (code == 0) {
            int credit = CallCore.getInstance().getBalance();
            price = data.getInt("price", 500);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            String message;

            // The comparison is strict: a price equal to the balance counts as too much, so
            // balance 500 and price 500 show the shortage message with no send button.
            if (price < credit) {
                message = String.format(getString(R.string.notice_send_sms), "+" + fullPhone, price);
                builder.setMessage(message);
                // Only this button sends, passing the stored fullPhone to CallCore.
                builder.setPositiveButton(R.string.yes_i_do, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        CallCore.getInstance().confirmSmsSend(fullPhone);
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, null);
                Log.d("sms test", "onRateSMS " + price + " " + credit + " " + message);
            } else {
                message = String.format(getString(R.string.not_enough_send_sms), credit, price);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.btn_confirm, null);
            }
            builder.create().show();
        } else if (code == -1) {
            ToastUtils.showToastRes(this, R.string.http_error_network, Toast.LENGTH_LONG);
        } else {
            ToastUtils.showToastRes(this, R.string.error_get_code, Toast.LENGTH_LONG);
        }

    }

    protected void onSmsSent(int code, Bundle data) {
        // Marking the number on success makes requestVerifyCode refuse it next time; the toast
        // shows the price kept from the dialog.
        if (code == 0) {
            ServiceRegistry.getInstance().markSmsSent(fullPhone);
            String msg = String.format(getString(R.string.send_sms_ok), price);
            ToastUtils.showToast(this, msg, Toast.LENGTH_LONG);
        } else {
            ToastUtils.showToastRes(this, R.string.send_sms_failed, Toast.LENGTH_LONG);
        }
    }

    protected void onVerifyResult(int code, Bundle data) {
        // Success shows the number CallCore now reports and closes the activity when the dialog is
        // confirmed.
        if (code == 0) {
            String message = String.format(
                        getString(R.string.verify_code_succ), CallCore.getInstance().getPhoneNumber());
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    finish();
                }
            });
            builder.create().show();
        } else if (code == -1) {
            ToastUtils.showToastRes(this, R.string.http_error_network, Toast.LENGTH_LONG);
        } else {
            ToastUtils.showToastRes(this, R.string.verify_code_failed, Toast.LENGTH_LONG);
        }
    }

    // CallCoreListener

    public boolean acceptsEvent(int event, int code) {
        // Only the three SMS events are taken; any other event would leave what at 0 in
        // onCoreEvent, which the handler ignores.
        if (event == 23
                || event == 24
                || event == 25)
            return true;
        else
            return false;
    }

    // forward core events to the ui thread
    public void onCoreEvent(int event, int code, Bundle extra) {
        // A fresh Message carries the result code and bundle, and the switch maps each core event
        // to the handler's code.
        Message msg = new Message();
        switch(event) {
            case 23:
                msg.what = 1;
                break;
            case 24:
                msg.what = 2;
                break;
            case 25:
                msg.what = 3;
                break;
            default:
                break;
        }
        msg.arg1 = code;
        msg.obj = extra;
        resultHandler.sendMessage(msg);
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters so CallCore stops delivering events to this destroyed activity.
        CallCore.getInstance().removeListener(this);
    }
}
