/*
 * Notifications and call actions that SipEngine implements by forwarding each to its client
 * callback: status, call state, audio events, call-quality details, mute, accept and hang-up.
 */
package com.synevan.sipsdk.control;

public interface SipControl {
    void notifyStatus(int status);

    void notifyCallDetails(String sessionID, String remoteUri, int summaryFrom, int summaryTo, int mos, int delay, int jitter, int cumulativePacketLossPercentages, int logicPkLost, int callTime);

    void setMuted(String dialString, boolean confirm);


    void notifyCallEvent(int newState);

    void notifyAudioEvent(int eventType);

    void acceptCall(String dialString);

    void hangUp();
}
