package com.synevan.sipsdk;

import android.os.RemoteException;

/**
 * Client callback set on the engine with setCallback; the engine forwards every stack event to it.
 * Declared in the remote-callback style, so each method may throw RemoteException.
 */
public interface SipCallback {
    void onCallStateChanged() throws RemoteException;

    void onMessage(String from) throws RemoteException;

    void onMuted(String dialString) throws RemoteException;

    void onHangUp() throws RemoteException;

    void onAccept() throws RemoteException;

    void onStatus(int status) throws RemoteException;

    void onCallEvent(int event) throws RemoteException;

    void onAudioEvent(int event) throws RemoteException;

    void onCallDetails(String sessionID, String remoteUri, int summaryFrom, int summaryTo, int mos, int delay, int jitter, int cumulativePacketLossPercentages, int logicPkLost, int callTime) throws RemoteException;
}
