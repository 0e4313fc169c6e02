package com.synevan.sipsdk.account;

import android.content.Context;

/**
 * Holds the SIP account (domain, user, password) that the stack registers on startSession or
 * reconnect. An empty user means no account, so registering with it unregisters.
 */
public class SipAccountManager {
    private static SipAccountManager instance;

    private String domain = "";
    private String user = "";
    private String password = "";

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new SipAccountManager();
        }
    }

    public static SipAccountManager getInstance() {
        return instance;
    }

    public synchronized void setAccount(String domain, String user, String password) {
        this.domain = domain == null ? "" : domain;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
    }

    public synchronized String getDomain() {
        return domain;
    }

    public synchronized String getUser() {
        return user;
    }

    public synchronized String getPassword() {
        return password;
    }
}
