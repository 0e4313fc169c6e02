package me.freecall.callindia.core;

import android.os.Bundle;

/**
 * Receives CallCore results, off the main thread. tag is the caller tag the request was sent
 * with (0 when none).
 */
public interface CallCoreListener {
    void onCoreEvent(int event, int status, Bundle data);

    default boolean acceptsEvent(int event, int tag) {
        return true;
    }
}
