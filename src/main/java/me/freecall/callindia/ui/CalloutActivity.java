/*
 * Places an outgoing SIP call through the SipManager singleton and stays registered as its
 * listener until the call ends. Ringing, answer and failure callbacks update the screen. Answering
 * records answeredAt and starts a one-second ticker on the handler, which shows the elapsed time
 * and hangs up once the balance is used up. The ended state from SipManager runs endCall() once,
 * which uses answeredAt and failReason to choose the END_* state, saves a CallRecord and finishes.
 * onDestroy detaches and hangs up if the call never ended.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import me.freecall.callindia.calllist.CallListDao;
import me.freecall.callindia.calllist.CallRecord;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.sip.SipManager;
import me.freecall.callindia.util.DtmfTonePlayer;
import me.freecall.callindia.util.TimeUtils;

import net.whatscall.shadowcall.R;

/**
 * The call screen. It places the call to "ccode" + "number" through SipManager, shows its state and
 * the time since it was answered, and offers hang-up, mute, speaker and a DTMF keypad. The call is
 * hung up when the balance runs out at "call_rate" credits a minute. When the call ends it is saved
 * in the call list, and the result carries "callTime" (answered ms) and "endState" (END_*).
 */
public class CalloutActivity extends AppCompatActivity implements View.OnClickListener, SipManager.SipListener {

    /**
     * These values go both into the result's "endState" extra and into CallRecord.state.
     */
    public static final int END_ANSWERED = 0;
    public static final int END_CANCELED = 1;
    public static final int END_FAILED = 2;

    /**
     * Keypad labels in row order, three per row. Key (row, col) takes the character at row * 3 +
     * col.
     */
    private static final String KEYS = "123456789*0#";

    protected String number;
    protected String countryCode;
    protected String countryName;
    /**
     * Credits charged per minute. A value of 0, which is also the default when the extra is
     * missing, turns off the balance cut-off.
     */
    protected int callRate;
    protected int balance;

    protected SipManager sipManager;
    protected TextView stateView;
    protected TextView timeView;
    protected Button muteButton;
    protected Button speakerButton;
    protected View keypad;

    protected boolean muted;
    protected boolean speakerOn;
    /**
     * Set on the first endCall(). It keeps a second end event from saving again and tells
     * onDestroy whether it still has to hang up.
     */
    protected boolean ended;
    /**
     * Wall-clock start of dialing, saved as the record's occurTimestamp.
     */
    protected long startTime;
    /**
     * Uptime clock value at answer. It stays 0 if the call is never answered, and endCall() reads
     * 0 as "not answered".
     */
    protected long answeredAt;
    /**
     * Stays 0 unless onCallFailed reports a reason. A non-zero value makes an unanswered call
     * END_FAILED.
     */
    protected int failReason;

    private final Handler handler = new Handler();

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Uses elapsedRealtime so that changes to the wall clock do not shift the call time.
            long elapsed = SystemClock.elapsedRealtime() - answeredAt;
            timeView.setText(TimeUtils.formatElapsed(elapsed));
            // Allowed time is balance * 60000 / callRate ms. For example, balance 10 and rate 4
            // allow 150000 ms (2.5 minutes). The 60000L keeps the product in long arithmetic.
            // After hangUp the ticker is not rescheduled, and the end arrives later through
            // onCallStateChanged.
            if (callRate > 0 && elapsed >= balance * 60000L / callRate) {
                sipManager.hangUp();
            } else {
                // Re-posts itself every second until the balance runs out or removeCallbacks stops
                // it.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callout);

        Intent intent = getIntent();
        number = intent.getStringExtra("number");
        countryCode = intent.getStringExtra("ccode");
        countryName = intent.getStringExtra("cname");
        // Missing extras become empty strings, so the label never reads "null" and the dialed
        // string is the bare number.
        if (countryCode == null) {
            countryCode = "";
        }
        if (countryName == null) {
            countryName = "";
        }
        callRate = intent.getIntExtra("call_rate", 0);
        balance = intent.getIntExtra("balance", 0);

        ((TextView) findViewById(R.id.callout_number)).setText(number);
        ((TextView) findViewById(R.id.callout_country)).setText(countryName + " +" + countryCode);
        stateView = (TextView) findViewById(R.id.callout_state);
        timeView = (TextView) findViewById(R.id.callout_time);
        muteButton = (Button) findViewById(R.id.btn_mute);
        speakerButton = (Button) findViewById(R.id.btn_speaker);
        keypad = findViewById(R.id.callout_keypad);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        findViewById(R.id.btn_keypad).setOnClickListener(this);
        findViewById(R.id.btn_hang_up).setOnClickListener(this);
        // The keypad keys are created in code inside the keypad container from the layout.
        buildKeypad((LinearLayout) keypad);

        stateView.setText(R.string.call_state_calling);
        timeView.setText(TimeUtils.formatElapsed(0));
        startTime = System.currentTimeMillis();

        sipManager = SipManager.getInstance();
        // Registers before placing the call, so no early callback is missed.
        sipManager.addListener(this);
        // The code and number are joined without a "+" or separator. Code "44" and number "1234"
        // dial "441234".
        sipManager.placeCall(countryCode + number);
    }

    private void buildKeypad(LinearLayout container) {
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 3; col++) {
                Button key = new Button(this);
                // Takes one character: row 1, column 2 is index 5, which is "6".
                key.setText(KEYS.substring(row * 3 + col, row * 3 + col + 1));
                // The tag carries the digit. onClick treats any view with a non-null tag, after
                // the four named buttons, as a keypad key.
                key.setTag(key.getText().toString());
                key.setOnClickListener(this);
                line.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            container.addView(line);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_hang_up) {
            sipManager.hangUp();
        } else if (id == R.id.btn_mute) {
            muted = !muted;
            sipManager.setMuted(muted);
            muteButton.setText(muted ? R.string.call_btn_unmute : R.string.call_btn_mute);
        } else if (id == R.id.btn_speaker) {
            speakerOn = !speakerOn;
            sipManager.setSpeakerOn(speakerOn);
            speakerButton.setText(speakerOn ? R.string.call_btn_speaker_off : R.string.call_btn_speaker);
        } else if (id == R.id.btn_keypad) {
            // Toggles between VISIBLE and INVISIBLE, so the keypad keeps its space in the layout.
            keypad.setVisibility(keypad.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        } else if (v.getTag() != null) {
            String digit = (String) v.getTag();
            sipManager.sendDtmf(digit);
            // With no tone player only the local tone is skipped; the DTMF digit has already been
            // sent to the call.
            if (DtmfTonePlayer.getInstance() != null) {
                DtmfTonePlayer.getInstance().playDtmf(digit);
            }
        }
    }

    /** The volume keys set the call volume. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Consumes both volume keys so they change the call volume through SipManager; true
            // means up.
            sipManager.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Back does not leave a running call; it hangs up, and the screen closes when the call ends. */
    @Override
    public void onBackPressed() {
        sipManager.hangUp();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker and detaches first. The endCall() that would follow a hang-up here
        // therefore never reaches this screen, and no record is saved from this path.
        handler.removeCallbacks(ticker);
        sipManager.removeListener(this);
        if (!ended) {
            sipManager.hangUp();
        }
        super.onDestroy();
    }

    @Override
    public void onCallRinging() {
        stateView.setText(R.string.call_state_ringing);
    }

    @Override
    public void onCallAnswered() {
        // The ticker is posted at once, so the time display starts from zero as soon as the call
        // is answered.
        answeredAt = SystemClock.elapsedRealtime();
        stateView.setText(R.string.call_state_answered);
        handler.post(ticker);
    }

    @Override
    public void onCallFailed(int reason) {
        // The reason decides END_FAILED later and is stored in the record's code.
        failReason = reason;
        String text = String.format(getString(R.string.call_state_failed), reason);
        stateView.setText(text);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCallStateChanged(int state) {
        // Only the ended state is handled; every other state change is ignored here.
        if (state == SipManager.CALL_STATE_ENDED) {
            endCall();
        }
    }

    /**
     * Saves the call and returns its result: answered calls end in END_ANSWERED, calls the stack
     * failed in END_FAILED, and calls hung up before an answer in END_CANCELED.
     */
    protected void endCall() {
        // Any end event after the first returns here without saving again.
        if (ended) {
            return;
        }
        ended = true;
        handler.removeCallbacks(ticker);
        sipManager.removeListener(this);
        stateView.setText(R.string.call_state_ended);

        // Milliseconds since the answer, narrowed to int. An unanswered call gets 0.
        int callTime = answeredAt > 0 ? (int) (SystemClock.elapsedRealtime() - answeredAt) : 0;
        // Answered wins over everything else. Without an answer, a reported failure gives
        // END_FAILED, and otherwise the call counts as canceled.
        int endState = answeredAt > 0 ? END_ANSWERED : (failReason != 0 ? END_FAILED : END_CANCELED);

        CallRecord record = new CallRecord();
        record.uid = CallCore.getInstance().getUserId();
        record.oppNumber = number;
        record.countryCode = countryCode;
        record.countryName = countryName;
        record.state = endState;
        record.code = failReason;
        // The record stores whole seconds: 65400 ms becomes 65.
        record.callTime = callTime / 1000;
        record.occurTimestamp = startTime;
        CallListDao.getInstance(this).insert(record);

        Intent data = new Intent();
        // The result keeps milliseconds, unlike the stored record.
        data.putExtra("callTime", callTime);
        data.putExtra("endState", endState);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * These SipListener events do not affect the call screen and are left empty.
     */
    @Override
    public void onRegistrationStateChanged(int state) {
    }

    @Override
    public void onSipConnected() {
    }

    @Override
    public void onSipDisconnected() {
    }

    @Override
    public void onCallQualityReport(String sessionID, String remoteUri, int summaryfrom_, int summaryto_, int mos, int delay, int jitter, int cumulativePacketLossPercentages, int logicPkLost, int calltime) {
    }
}
