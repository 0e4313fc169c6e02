/*
 * Collects feedback text and an optional reply email. After checks it sends both with up to
 * LOG_TAIL_SIZE bytes of the app log through CallCore.sendFeedback. The result returns as CallCore
 * event 26 and is posted to the main looper. Success closes the screen. Failure shows the mapped
 * error and turns the send button back on.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;

import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.core.ErrorMessages;
import me.freecall.callindia.util.StorageUtils;
import me.freecall.callindia.util.StringUtils;

import net.whatscall.shadowcall.R;

/**
 * Sends the user's feedback, an optional reply email and the tail of the app log to the server.
 */
public class FeedbackActivity extends AppCompatActivity implements CallCoreListener {

    /**
     * At most 32768 bytes from the end of the log.
     */
    protected static final int LOG_TAIL_SIZE = 32 * 1024;

    protected EditText textInput;
    protected EditText emailInput;
    protected Button sendButton;
    /**
     * Moves core events onto the main thread before they touch views.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.feedback_title);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textInput = findViewById(R.id.feedback_text);
        emailInput = findViewById(R.id.feedback_email);
        sendButton = findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        CallCore.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallCore.getInstance().removeListener(this);
        // Removes pending result posts, so onSendResult never runs after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    protected void send() {
        String text = textInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // Text of only spaces trims to empty and is rejected.
        if (text.length() == 0) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The email is optional and checked only when something was typed.
        if (email.length() > 0 && !StringUtils.isValidEmail(email)) {
            Toast.makeText(this, R.string.feedback_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled until a result arrives, so one tap sends once.
        sendButton.setEnabled(false);
        byte[] log = StorageUtils.readLogTail(this, LOG_TAIL_SIZE);
        // The log bytes are decoded as UTF-8. A missing log is sent as an empty string.
        CallCore.getInstance().sendFeedback(text, email, log == null ? "" : new String(log, StandardCharsets.UTF_8));
    }

    protected void onSendResult(int status) {
        if (status == 0) {
            Toast.makeText(this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Falls back to the generic failure text when the status has no message.
        String message = ErrorMessages.getMessage(status, this);
        if (message == null || message.length() == 0) {
            message = getString(R.string.feedback_failed);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        sendButton.setEnabled(true);
    }

    @Override
    public void onCoreEvent(int event, final int status, Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSendResult(status);
            }
        });
    }

    @Override
    public boolean acceptsEvent(int event, int tag) {
        // Only event 26 is accepted, whatever the tag.
        return event == 26;
    }
}
