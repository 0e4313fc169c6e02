package com.synevan.sipsdk.control;

/**
 * Callbacks from the call engine into the bound client; each method forwards one kind of event or
 * request.
 */
public interface SipControl {
    void notifyStatus(int status);

    void notifyCallDetails(String name, String location, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7);

    void setMuted(String dialString, boolean confirm);


    void notifyCallEvent(int newState);

    void notifyAudioEvent(int eventType);

    void acceptCall(String dialString);

    void hangUp();
}
