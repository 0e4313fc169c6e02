/*
 * Builds the "auto_click" event from a click position (-1, -1 when the point is null), a sensor
 * count, a battery current and a rule. Each setter returns this, so calls chain before send().
 */
package me.freecall.callindia.analytics;

import android.graphics.Point;

public class AutoClickEvent extends AnalyticsEvent {
    public AutoClickEvent() {
        super("auto_click");
    }

    public AutoClickEvent setPosition(Point point) {
        set("x", point == null ? -1 : point.x);
        set("y", point == null ? -1 : point.y);
        return this;
    }

    public AutoClickEvent setSensor(int sensorCount) {
        set("sensor", sensorCount);
        return this;
    }

    public AutoClickEvent setBatteryCurrent(int current) {
        set("battery_current", current);
        return this;
    }

    /** rule: the DeviceStateTracker risk flags. */
    public AutoClickEvent setRule(int rule) {
        set("rule", rule);
        return this;
    }
}
