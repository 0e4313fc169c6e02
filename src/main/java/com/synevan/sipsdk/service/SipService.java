/*
 * Bound service that creates one SipEngine in onCreate and hands that same engine to every binding
 * client as its IBinder, so all clients share one engine.
 */
package com.synevan.sipsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.synevan.sipsdk.control.SipEngine;

public class SipService extends Service {
    protected SipEngine engine;

    public SipService() {
    }

    @Override
    public void onCreate() {
        Log.d("siptest", "SipService onCreate");

        super.onCreate();
        engine = new SipEngine(this);


    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("siptest", "SipService onBind");
        return engine;
    }

}
