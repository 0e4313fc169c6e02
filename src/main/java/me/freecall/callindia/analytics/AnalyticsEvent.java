package me.freecall.callindia.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import me.freecall.callindia.core.CallCore;

/**
 * An analytics event: its setters fill the parameters and send() reports a copy of them to the
 * account server through CallCore, so one instance may be sent again.
 */
abstract class AnalyticsEvent {
    private final String name;
    private final JSONObject params = new JSONObject();

    AnalyticsEvent(String name) {
        this.name = name;
    }

    void set(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void send() {
        try {
            CallCore.getInstance().sendEvent(name, new JSONObject(params.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
