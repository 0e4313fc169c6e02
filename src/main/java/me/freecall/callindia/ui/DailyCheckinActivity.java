/*
 * Checks the user in for the day. The button disables itself and calls CallCore.checkIn with
 * DailyCounter's daily value. The result returns as CallCore event 8, is posted to the main
 * looper, and is handled only while the screen is not finishing. Success shows the credits won and
 * refreshes the reward text. Failure turns the button back on.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.tracking.DailyCounter;
import me.freecall.callindia.util.ToastUtils;

import net.whatscall.shadowcall.R;

/**
 * shows today's check-in reward and checks in once a day through the server
 */
public class DailyCheckinActivity extends AppCompatActivity implements CallCoreListener {

    protected TextView rewardText;
    protected Button checkinButton;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_checkin);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.checkin_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Main-looper handler used to move core events onto the UI thread.
        handler = new Handler(Looper.getMainLooper());
        rewardText = findViewById(R.id.checkin_reward);
        checkinButton = findViewById(R.id.btn_checkin);
        checkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until the result arrives, so one tap sends one check-in. It stays
                // disabled after a success.
                checkinButton.setEnabled(false);
                CallCore.getInstance().checkIn(DailyCounter.getDailyValue());
            }
        });
        updateReward();

        // Registered once the views exist and removed again in onDestroy.
        CallCore.getInstance().addListener(this);
    }

    protected void updateReward() {
        rewardText.setText(String.format(getString(R.string.checkin_reward), DailyCounter.getDailyValue()));
    }

    protected void onCheckinResult(int status, Bundle data) {
        if (status == 0) {
            // A missing bundle or key shows 0 credits.
            int credits = data == null ? 0 : data.getInt("credits", 0);
            ToastUtils.showToast(this, String.format(getString(R.string.checkin_succ), credits), Toast.LENGTH_LONG);
            // The button is left disabled after a success.
            updateReward();
            return;
        }
        checkinButton.setEnabled(true);
        // Status -1 means a network error; any other non-zero status is shown as a refused
        // check-in.
        if (status == -1)
            ToastUtils.showToastRes(this, R.string.http_error_network, Toast.LENGTH_LONG);
        else
            ToastUtils.showToastRes(this, R.string.checkin_refused, Toast.LENGTH_LONG);
    }

    // CallCoreListener

    @Override
    public boolean acceptsEvent(int event, int tag) {
        // Only event 8 is accepted, whatever the tag.
        return event == 8;
    }

    // arrives off the main thread
    @Override
    public void onCoreEvent(final int event, final int status, final Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A result that arrives after the user has left is dropped.
                if (!isFinishing())
                    onCheckinResult(status, data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallCore.getInstance().removeListener(this);
    }
}
