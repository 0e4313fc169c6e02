/*
 * Collects an email and password and hands them to CallCore.loginEmail with the current type, then
 * waits for CallCore's event 2 to report the outcome. The activity registers as a CallCore
 * listener in onCreate and unregisters in onDestroy. Results are moved onto the main looper before
 * views are touched. Types 1 and 2 only change the titles and link text here; the type value
 * itself goes to the server call and is echoed back in the result intent.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.core.ErrorMessages;
import me.freecall.callindia.util.StringUtils;

import net.whatscall.shadowcall.R;

/**
 * Logs in with an email (extra "type" 1) or binds an email to this account (type 2); the link
 * below the button switches between the two. On success the type that was done is returned in the
 * result, as MainActivity.onActivityResult reads it.
 */
public class LoginActivity extends AppCompatActivity implements CallCoreListener {

    protected int type;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected Button loginButton;
    protected TextView switchLink;
    protected Toolbar toolbar;
    /**
     * Main-looper handler that runs core results on the UI thread; its queue is cleared in
     * onDestroy.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailInput = findViewById(R.id.login_email);
        passwordInput = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        switchLink = findViewById(R.id.login_switch);
        switchLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns 2 into 1 and any other value into 2, so an unexpected type from the intent
                // becomes bind on the first tap.
                setType(type == 2 ? 1 : 2);
            }
        });
        // This must come after the toolbar, button and link are looked up, because setType writes
        // into all three; a missing extra defaults to 1.
        setType(getIntent().getIntExtra("type", 1));

        CallCore.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallCore.getInstance().removeListener(this);
        // Drops any queued onLoginResult, so a late answer cannot toast or set a result on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
    }

    /** Shows the screen for type 1 (log in) or 2 (bind), with the link offering the other. */
    protected void setType(int type) {
        this.type = type;
        int title = (type == 2) ? R.string.login_bind_title : R.string.login_title;
        toolbar.setTitle(title);
        loginButton.setText(title);
        switchLink.setText((type == 2) ? R.string.login_switch_to_login : R.string.login_switch_to_bind);
    }

    protected void submit() {
        // The email is trimmed but the password is sent as typed, so leading or trailing spaces in
        // a password count.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (!StringUtils.isValidEmail(email)) {
            Toast.makeText(this, R.string.login_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() == 0) {
            Toast.makeText(this, R.string.login_password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until onLoginResult, so repeated taps cannot start a second
        // request; the validation failures above return before this and leave it enabled.
        loginButton.setEnabled(false);
        CallCore.getInstance().loginEmail(type, email, password);
    }

    protected void onLoginResult(int status) {
        // Status 0 is success, and the type carried in the result lets the caller tell a login
        // from a bind.
        if (status == 0) {
            setResult(RESULT_OK, new Intent().putExtra("type", type));
            finish();
            return;
        }
        String message = ErrorMessages.getMessage(status, this);
        // Falls back to the generic failure text when ErrorMessages has nothing for this status.
        if (message == null || message.length() == 0) {
            message = getString(R.string.login_failed);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        loginButton.setEnabled(true);
    }

    @Override
    public void onCoreEvent(int event, final int status, Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onLoginResult(status);
            }
        });
    }

    @Override
    public boolean acceptsEvent(int event, int tag) {
        // Only event 2 is accepted, so onCoreEvent treats every call as a login or bind result
        // without checking the event.
        return event == 2;
    }
}
