/*
 * Waits for the SIP connection before a call and reports the outcome once to the listener. start()
 * shows the dialog and posts the check runnable, which polls SipManager every CHECK_INTERVAL until
 * it is connected or TIMEOUT has passed since start. Each outcome first calls cancel() to stop
 * polling and close the dialog, then calls the listener. The listener is called without a null
 * check, so setListener must come before start().
 */
package me.freecall.callindia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;

import me.freecall.callindia.core.CoreServices;
import me.freecall.callindia.sip.SipManager;

import net.whatscall.shadowcall.R;

/**
 * Connector mode: before a call is placed, waits with a cancellable progress dialog until the SIP
 * account is registered, then reports onConnected with the number and the country's dial code.
 * Not registered within TIMEOUT gives onConnectFailed; cancelling the dialog gives onConnectCanceled.
 * cancel() only stops the task and closes the dialog; it reports nothing.
 */
public class ConnectTask {

    public interface CallConnectorListener {
        void onConnectCanceled();

        void onConnected(String number, String countryCode);

        void onConnectFailed();
    }

    /**
     * Fifteen seconds at 500 ms per check allows about 30 polls.
     */
    private static final long TIMEOUT = 15000;
    private static final long CHECK_INTERVAL = 500;

    protected final String countryName;
    protected final String number;
    protected CallConnectorListener listener;
    protected ProgressDialog dialog;
    protected boolean running;
    protected long startTime;
    private final Handler handler = new Handler();

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Drops a check that was already queued when cancel() ran.
            if (!running) {
                return;
            }
            if (SipManager.getInstance().isConnected()) {
                // Stops polling and closes the dialog before reporting, so the listener works with
                // a finished task.
                cancel();
                // The dial code is looked up from the country name only when the connection
                // succeeds.
                listener.onConnected(number, CoreServices.getInstance().getCountryCode(countryName));
            } else if (SystemClock.elapsedRealtime() - startTime >= TIMEOUT) {
                cancel();
                listener.onConnectFailed();
            } else {
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    public ConnectTask(String countryName, String number) {
        this.countryName = countryName;
        this.number = number;
    }

    public void setListener(CallConnectorListener listener) {
        this.listener = listener;
    }

    public void start(Activity activity) {
        running = true;
        // Uses the uptime clock, the same clock the timeout check reads.
        startTime = SystemClock.elapsedRealtime();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.call_connecting));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog because it is cancelable, while a touch outside does not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Reports a cancel only while the task is still running, so a dialog cancel after
                // the task has finished stays silent.
                if (running) {
                    cancel();
                    listener.onConnectCanceled();
                }
            }
        });
        dialog.show();
        // The first check runs on the next loop pass, so an already connected account is reported
        // almost at once.
        handler.post(check);
    }

    public void cancel() {
        running = false;
        // Safe to call more than once, since each step only clears state or dismisses a dialog
        // that is still showing.
        handler.removeCallbacks(check);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
