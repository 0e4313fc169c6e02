/*
 * Builds the "purchase" event from an action code and a result code. The setters return this for
 * chaining.
 */
package me.freecall.callindia.analytics;

public class PurchaseEvent extends AnalyticsEvent {
    public PurchaseEvent() {
        super("purchase");
    }

    public PurchaseEvent setAction(int action) {
        set("action", action);
        return this;
    }

    public PurchaseEvent setResult(int result) {
        set("result", result);
        return this;
    }
}
