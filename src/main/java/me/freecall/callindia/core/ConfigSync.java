package me.freecall.callindia.core;

import android.content.Context;

/**
 * Reloads the server config; NotificationService runs it on its timer.
 */
public class ConfigSync {
    public void sync(Context context) {
        CallCore.getInstance(context).loadConfig();
    }
}
