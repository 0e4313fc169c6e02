package com.synevan.sipsdk.control;

/**
 * Receives everything the SIP stack reports: call state changes and incoming messages here, and
 * the registration, call and audio notifications of SipControl.
 */
public interface SipEventListener extends SipControl {
    void onCallState(org.pjsip.pjsua2.a.c call);

    void sendMessage(String from);
}
