// Stand-in for the SIP SDK's bundled pjsua2 call object (org.pjsip.pjsua2.a.c; not on Maven Central).
package org.pjsip.pjsua2.a;

/**
 * One call played by the a_2 stand-in; passed to SipEventListener.onCallState on every change.
 */
public class c {
    public static final int CALLING = 1;
    public static final int EARLY = 2;
    public static final int CONFIRMED = 3;
    public static final int DISCONNECTED = 4;

    final int id;
    final String number;
    final String remoteUri;
    int state;
    int reason;
    boolean hold;
    long connectTime;
    long endTime;
    final StringBuilder dtmf = new StringBuilder();

    c(int id, String number, String remoteUri) {
        this.id = id;
        this.number = number;
        this.remoteUri = remoteUri;
    }

    public int getId() {
        return id;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    /** One of CALLING, EARLY (ringing), CONFIRMED (answered), DISCONNECTED. */
    public int getState() {
        return state;
    }

    /** SIP status code of the end: 200 after an answered call, 487 when cancelled, else the failure. */
    public int getLastReason() {
        return reason;
    }

    public boolean isOnHold() {
        return hold;
    }

    /** DTMF digits sent during the call. */
    public String getDtmf() {
        return dtmf.toString();
    }
}
