/*
 * Binder object that SipService returns from onBind, so clients of the service drive calls through
 * it and receive events back. Call-control requests (starting a session, placing, holding or
 * rejecting calls, DTMF, mic mute, URI and account checks, reconnect) are forwarded to the object
 * in the account field, while speaker and volume go through the system AudioManager. Events flow
 * the other way: the notification and event methods relay to the single SipCallback set by
 * setCallback, and failures of those remote calls are swallowed or only printed so the engine
 * keeps running when the client is gone.
 */
package com.synevan.sipsdk.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;

import com.synevan.sipsdk.SipCallback;
import com.synevan.sipsdk.ISipService;

public class SipEngine extends ISipService.SipBinderBase implements SipControl, SipEventListener {

    /**
     * Obtained once in the constructor and given this engine; the call-control methods below
     * delegate to it.
     */
    private final org.pjsip.pjsua2.a.a_2 account;

    private final Context context;

    /**
     * The one client callback; null until setCallback is called, and replaced, not added to, by
     * each later call.
     */
    private SipCallback callback;

    private final AudioManager audioManager;

    /**
     * Needs a Context that can provide AUDIO_SERVICE; SipService passes itself.
     */
    public SipEngine(Context c) {
        this.context = c;
        account = org.pjsip.pjsua2.a.a_2.a();
        account.a(this);
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCallState(org.pjsip.pjsua2.a.c call) {
        // Guarded explicitly here, whereas the notify and action relays below rely on catching the
        // NullPointerException a missing callback raises.
        if (callback == null) {
            return;
        }
        try {
            callback.onCallStateChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void sendMessage(String from) {
        if (callback == null) {
            return;
        }
        try {
            callback.onMessage(from);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMuted(String dialString, boolean muted) {
        try {
            if (callback != null) {
                callback.onMuted(dialString);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void hangUp() {
        try {
            callback.onHangUp();
        } catch (Exception e) {
        }
    }

    @Override
    public void acceptCall(String dialString) {
        try {
            callback.onAccept();
        } catch (Exception e) {
        }
    }

    @Override
    public void notifyStatus(int eventType) {
        try {
            callback.onStatus(eventType);
        } catch (Exception e) {
        }
    }

    @Override
    public void notifyCallEvent(int newState) {
        try {
            callback.onCallEvent(newState);
        } catch (Exception e) {
        }
    }

    @Override
    public void notifyAudioEvent(int eventType) {
        try {
            callback.onAudioEvent(eventType);
        } catch (Exception e) {
        }
    }

    /**
     * Like the other notify methods, a missing callback or a dead remote client is swallowed.
     */
    @Override
    public void notifyCallDetails(String sessionID, String remoteUri, int summaryFrom, int summaryTo, int mos, int delay, int jitter, int cumulativePacketLossPercentages, int logicPkLost, int callTime) {

        try {
            callback.onCallDetails(sessionID, remoteUri, summaryFrom, summaryTo, mos, delay, jitter, cumulativePacketLossPercentages, logicPkLost, callTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCallback(SipCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startSession() {
        account.a(true);
    }


    @Override
    public void endRinging() {
        // endRinging and rejectCall invoke the same account method, so the two behave identically.
        account.e();
    }


    @Override
    public void rejectCall() {
        account.e();
    }


    @Override
    public void placeCall(String number) {
        account.a(number, context);
    }

    @Override
    public void holdCall() {
        account.b();
    }

    @Override
    public boolean checkAccount(String user) {
        return account.a(user);
    }

    @Override
    public boolean isCallActive() {
        return account.f();
    }

    @Override
    public boolean isOnHold() {
        return account.d();
    }

    @Override
    public void setMicMuted(boolean muted) {
        account.b(muted);
    }

    @Override
    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Either way the audio mode is the communication mode of an internet voice call, so turning the
     * speaker off mid-call keeps the call's audio routing.
     */
    @Override
    public void setSpeakerOn(boolean on) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
    }

    @Override
    public void adjustVolume(boolean adjustRaise) {
        // Raises or lowers the media stream by one step and shows the system volume UI.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjustRaise ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        // Reads the level back after the change so the account receives the stream's actual,
        // already clamped value; e.g. a raise at the maximum passes the unchanged maximum.
        int v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        account.a(v);
    }

    @Override
    public boolean validateUri(String number) {
        return account.b(number);
    }

    @Override
    public void reconnect() {
        account.c();
    }

    @Override
    public void sendDtmf(String digits) {
        account.c(digits);
    }
}
