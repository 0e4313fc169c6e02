// Stand-in for the SIP SDK's bundled pjsua2 wrapper (org.pjsip.pjsua2.a.a_2, the account and call
// driver that SipEngine uses; not on Maven Central). It has no network and no media.
package org.pjsip.pjsua2.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.synevan.sipsdk.account.SipAccountManager;
import com.synevan.sipsdk.control.SipEventListener;

/**
 * Registers the account that SipAccountManager holds (any user with a password is accepted) and
 * plays a placed call through calling, ringing (after 1 s) and answered (2 s later) until it is hung
 * up. All work and every report to the listener happen on the main looper.
 */
public class a_2 {
    public static final int STATUS_UNREGISTERED = 0;
    public static final int STATUS_OK = 200;
    public static final int STATUS_UNAUTHORIZED = 401;
    public static final int STATUS_ADDRESS_INCOMPLETE = 484;
    public static final int STATUS_TERMINATED = 487;
    public static final int STATUS_UNAVAILABLE = 503;

    private static final long RINGING_DELAY = 1000;
    private static final long ANSWER_DELAY = 3000;

    private static a_2 instance;

    private volatile Handler handler = new Handler(Looper.getMainLooper());
    private SipEventListener listener;
    private volatile boolean registered;
    private volatile String user = "";
    private volatile c call;
    private int volume;
    private int nextCallId = 1;

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** Attaches the engine; a new engine starts from a fresh, unregistered stack. */
    public synchronized void a(SipEventListener listener) {
        handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        registered = false;
        user = "";
        call = null;
    }

    /** Starts the stack and registers the current account (false unregisters). */
    public void a(final boolean start) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                register(start);
            }
        });
    }

    /** Reconnect: registers again with the account held now. */
    public void c() {
        a(true);
    }

    private void register(boolean start) {
        SipAccountManager account = SipAccountManager.getInstance();
        String u = (start && account != null) ? account.getUser() : "";
        String p = (start && account != null) ? account.getPassword() : "";
        int status;
        if (u.length() == 0) {
            status = STATUS_UNREGISTERED;
        } else if (p.length() == 0) {
            status = STATUS_UNAUTHORIZED;
        } else {
            status = STATUS_OK;
        }
        registered = status == STATUS_OK;
        user = registered ? u : "";
        listener.notifyStatus(status);
    }

    /** True when this user is the registered one. */
    public boolean a(String user) {
        return registered && this.user.equals(user);
    }

    /** A dialable number: digits with an optional leading +. */
    public boolean b(String number) {
        return number != null && number.matches("\\+?[0-9]{3,20}");
    }

    public void a(final String number, Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startCall(number);
            }
        });
    }

    private void startCall(String number) {
        if (call != null) {
            return;
        }
        SipAccountManager account = SipAccountManager.getInstance();
        String domain = account == null ? "" : account.getDomain();
        final c cl = new c(nextCallId++, number, "sip:" + number + "@" + domain);
        call = cl;
        setState(cl, c.CALLING);
        if (!registered) {
            fail(cl, STATUS_UNAVAILABLE);
        } else if (!b(number)) {
            fail(cl, STATUS_ADDRESS_INCOMPLETE);
        } else {
            step(cl, c.EARLY, RINGING_DELAY);
            step(cl, c.CONFIRMED, ANSWER_DELAY);
        }
    }

    private void step(final c cl, final int state, long delay) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                setState(cl, state);
            }
        }, cl, SystemClock.uptimeMillis() + delay);
    }

    private void setState(c cl, int state) {
        cl.state = state;
        if (state == c.CONFIRMED) {
            cl.connectTime = System.currentTimeMillis();
        }
        listener.onCallState(cl);
        listener.notifyCallEvent(state);
        if (state == c.CONFIRMED) {
            listener.acceptCall(cl.number);
            listener.notifyAudioEvent(1);
        }
    }

    private void fail(c cl, int reason) {
        cl.reason = reason;
        listener.notifyCallEvent(reason);
        end(cl);
    }

    private void end(c cl) {
        handler.removeCallbacksAndMessages(cl);
        boolean answered = cl.state == c.CONFIRMED;
        cl.state = c.DISCONNECTED;
        cl.endTime = System.currentTimeMillis();
        call = null;
        listener.onCallState(cl);
        if (answered) {
            listener.notifyAudioEvent(0);
            int seconds = (int) ((cl.endTime - cl.connectTime) / 1000);
            // No media flows here, so the quality figures (mos, delay, jitter, loss) are zero.
            listener.notifyCallDetails(String.valueOf(cl.id), cl.remoteUri,
                    (int) (cl.connectTime / 1000), (int) (cl.endTime / 1000), 0, 0, 0, 0, 0, seconds);
        }
        listener.hangUp();
    }

    /** Hangs up: ends the current call, answered or not. */
    public void e() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                c cl = call;
                if (cl != null) {
                    cl.reason = cl.state == c.CONFIRMED ? STATUS_OK : STATUS_TERMINATED;
                    end(cl);
                }
            }
        });
    }

    /** Toggles hold on the answered call. */
    public void b() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                c cl = call;
                if (cl != null && cl.state == c.CONFIRMED) {
                    cl.hold = !cl.hold;
                    listener.onCallState(cl);
                }
            }
        });
    }

    public boolean f() {
        return call != null;
    }

    public boolean d() {
        c cl = call;
        return cl != null && cl.hold;
    }

    public void b(final boolean mute) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                c cl = call;
                if (cl != null) {
                    listener.setMuted(cl.number, mute);
                }
            }
        });
    }

    /** Playback level of the call (the engine passes the music stream level). */
    public void a(int volume) {
        this.volume = volume;
    }

    /** Sends DTMF digits on the answered call. */
    public void c(final String digits) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                c cl = call;
                if (cl != null && cl.state == c.CONFIRMED) {
                    cl.dtmf.append(digits);
                }
            }
        });
    }
}
