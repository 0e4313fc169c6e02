package me.freecall.callindia.sip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.synevan.sipsdk.SipCallback;
import com.synevan.sipsdk.ISipService;
import com.synevan.sipsdk.account.SipAccountManager;
import com.synevan.sipsdk.service.SipService;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of the SIP SDK: binds SipService, keeps the domain, phone number and SIP account,
 * registers it, and forwards the engine's callbacks to the SipListeners (on the main thread, where
 * the stack reports). The call screen places, hangs up and controls the call through it.
 */
public class SipManager implements SipCallback {

    public static final int CALL_STATE_CALLING = 1;
    public static final int CALL_STATE_RINGING = 2;
    public static final int CALL_STATE_ANSWERED = 3;
    public static final int CALL_STATE_ENDED = 4;

    /** Registration state reported when the account is registered (SIP 200). */
    public static final int REG_STATE_OK = 200;

    /** Failure reason when the SIP service is not bound yet (SIP 503). */
    public static final int REASON_UNAVAILABLE = 503;

    public interface SipListener {
        void onRegistrationStateChanged(int state);

        void onSipConnected();

        void onSipDisconnected();

        void onCallRinging();

        void onCallAnswered();

        /** One of the CALL_STATE_* values. */
        void onCallStateChanged(int state);

        /** reason is the SIP status code of the failure. */
        void onCallFailed(int reason);

        void onCallQualityReport(String sessionID, String remoteUri, int summaryFrom, int summaryTo, int mos, int delay, int jitter, int cumulativePacketLossPercentages, int logicPkLost, int callTime);
    }

    private static SipManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<SipListener> listeners = new CopyOnWriteArrayList<SipListener>();
    private volatile ISipService engine;
    private volatile boolean started;
    private volatile boolean connected;
    private String domain = "";
    private String phoneNumber = "";
    private String sipUser = "";
    private String sipPassword = "";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof ISipService)) {
                return;
            }
            engine = (ISipService) service;
            engine.setCallback(SipManager.this);
            if (started) {
                engine.startSession();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            engine = null;
            connected = false;
        }
    };

    private SipManager(Context context) {
        this.context = context;
        context.bindService(new Intent(context, SipService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static synchronized SipManager getInstance(Context context) {
        if (instance == null) {
            instance = new SipManager(context.getApplicationContext());
        }
        return instance;
    }

    public static SipManager getInstance() {
        return instance;
    }

    public void addListener(SipListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SipListener listener) {
        listeners.remove(listener);
    }

    /** Starts the SIP stack with the account kept so far (none yet means unregistered). */
    public void init() {
        started = true;
        ISipService e = engine;
        if (e != null) {
            e.startSession();
        }
    }

    public synchronized void register(String user, String password) {
        sipUser = user;
        sipPassword = password;
        SipAccountManager.getInstance().setAccount(domain, user, password);
        started = true;
        ISipService e = engine;
        if (e != null) {
            e.startSession();
        }
    }

    public synchronized void unregister() {
        sipUser = "";
        sipPassword = "";
        SipAccountManager.getInstance().setAccount(domain, "", "");
        ISipService e = engine;
        if (e != null) {
            e.reconnect();
        }
    }

    /** A new domain re-registers the current account there. */
    public synchronized void setDomain(String domain) {
        if (domain == null || domain.equals(this.domain)) {
            return;
        }
        this.domain = domain;
        SipAccountManager.getInstance().setAccount(domain, sipUser, sipPassword);
        ISipService e = engine;
        if (e != null && sipUser.length() > 0) {
            e.reconnect();
        }
    }

    public synchronized String getDomain() {
        return domain;
    }

    public synchronized void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public synchronized String getPhoneNumber() {
        return phoneNumber;
    }

    public synchronized String getSipUser() {
        return sipUser;
    }

    /** True while the account is registered. */
    public boolean isConnected() {
        return connected;
    }

    /** Without a bound engine the call fails at once with REASON_UNAVAILABLE. */
    public void placeCall(String number) {
        ISipService e = engine;
        if (e != null) {
            e.placeCall(number);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCallEvent(REASON_UNAVAILABLE);
                onHangUp();
            }
        });
    }

    public void hangUp() {
        ISipService e = engine;
        if (e != null) {
            e.rejectCall();
        }
    }

    public void setMuted(boolean muted) {
        ISipService e = engine;
        if (e != null) {
            e.setMicMuted(muted);
        }
    }

    public void setSpeakerOn(boolean on) {
        ISipService e = engine;
        if (e != null) {
            e.setSpeakerOn(on);
        }
    }

    public boolean isSpeakerOn() {
        ISipService e = engine;
        return e != null && e.isSpeakerOn();
    }

    public void adjustVolume(boolean raise) {
        ISipService e = engine;
        if (e != null) {
            e.adjustVolume(raise);
        }
    }

    public void sendDtmf(String digits) {
        ISipService e = engine;
        if (e != null) {
            e.sendDtmf(digits);
        }
    }

    // SipCallback: what the engine forwards from the stack.

    /** The stack's raw call object changed; the states themselves come through onCallEvent. */
    @Override
    public void onCallStateChanged() {
    }

    @Override
    public void onMessage(String from) {
    }

    @Override
    public void onMuted(String dialString) {
    }

    /** The call ended, whichever side or failure ended it. */
    @Override
    public void onHangUp() {
        for (SipListener l : listeners) {
            l.onCallStateChanged(CALL_STATE_ENDED);
        }
    }

    @Override
    public void onAccept() {
        for (SipListener l : listeners) {
            l.onCallAnswered();
        }
    }

    /** Registration status: REG_STATE_OK when registered, 0 when unregistered, else the failure. */
    @Override
    public void onStatus(int status) {
        connected = status == REG_STATE_OK;
        for (SipListener l : listeners) {
            l.onRegistrationStateChanged(status);
            if (connected) {
                l.onSipConnected();
            } else {
                l.onSipDisconnected();
            }
        }
    }

    /** A CALL_STATE_* value, or a SIP failure code (300 and up) just before the call ends. */
    @Override
    public void onCallEvent(int event) {
        for (SipListener l : listeners) {
            if (event >= 300) {
                l.onCallFailed(event);
            } else {
                l.onCallStateChanged(event);
                if (event == CALL_STATE_RINGING) {
                    l.onCallRinging();
                }
            }
        }
    }

    @Override
    public void onAudioEvent(int event) {
    }

    @Override
    public void onCallDetails(String sessionID, String remoteUri, int summaryFrom, int summaryTo, int mos, int delay, int jitter, int cumulativePacketLossPercentages, int logicPkLost, int callTime) {
        for (SipListener l : listeners) {
            l.onCallQualityReport(sessionID, remoteUri, summaryFrom, summaryTo, mos, delay, jitter, cumulativePacketLossPercentages, logicPkLost, callTime);
        }
    }
}
