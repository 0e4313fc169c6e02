package com.synevan.sipsdk;

import android.os.Binder;

/**
 * Client command interface of the SIP service. SipBinderBase is the binder that SipService hands
 * to its clients; a client in the same process receives it from bindService and calls it directly.
 */
public interface ISipService {
    void setCallback(SipCallback callback);

    /** Starts the stack and registers the account held by SipAccountManager. */
    void startSession();

    void endRinging();

    void rejectCall();

    void placeCall(String number);

    void holdCall();

    boolean checkAccount(String user);

    boolean isCallActive();

    boolean isOnHold();

    void setMicMuted(boolean muted);

    boolean isSpeakerOn();

    void setSpeakerOn(boolean on);

    void adjustVolume(boolean adjustRaise);

    boolean validateUri(String number);

    /** Registers again with the account SipAccountManager holds now. */
    void reconnect();

    void sendDtmf(String digits);

    abstract class SipBinderBase extends Binder implements ISipService {
        public abstract void setCallback(SipCallback callback);

        public abstract void startSession();

        public abstract void endRinging();

        public abstract void rejectCall();

        public abstract void placeCall(String number);

        public abstract void holdCall();

        public abstract boolean checkAccount(String user);

        public abstract boolean isCallActive();

        public abstract boolean isOnHold();

        public abstract void setMicMuted(boolean muted);

        public abstract boolean isSpeakerOn();

        public abstract void setSpeakerOn(boolean on);

        public abstract void adjustVolume(boolean adjustRaise);

        public abstract boolean validateUri(String number);

        public abstract void reconnect();

        public abstract void sendDtmf(String digits);
    }
}
