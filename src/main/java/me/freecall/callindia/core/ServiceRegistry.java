package me.freecall.callindia.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import me.freecall.callindia.CallIndiaApplication;

/**
 * remembers, across restarts, the full phone numbers an sms code was already sent to
 */
public class ServiceRegistry {

    protected static final String PREFS = "service_registry";
    protected static final String KEY_SMS_SENT = "sms_sent";

    protected static ServiceRegistry instance;

    protected SharedPreferences prefs;

    protected ServiceRegistry(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void init() {
        instance = new ServiceRegistry(CallIndiaApplication.getContext());
    }

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public boolean isSmsSent(String fullPhone) {
        return prefs.getStringSet(KEY_SMS_SENT, new HashSet<String>()).contains(fullPhone);
    }

    public void markSmsSent(String fullPhone) {
        // the set returned by SharedPreferences must not be modified, so a copy is stored
        Set<String> sent = new HashSet<String>(prefs.getStringSet(KEY_SMS_SENT, new HashSet<String>()));
        sent.add(fullPhone);
        prefs.edit().putStringSet(KEY_SMS_SENT, sent).commit();
    }
}
