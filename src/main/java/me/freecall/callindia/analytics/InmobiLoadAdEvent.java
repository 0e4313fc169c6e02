/*
 * Builds the "inmobi_load_ad" event, holding whether an InMobi load succeeded and its error code.
 * The setters chain.
 */
package me.freecall.callindia.analytics;

public class InmobiLoadAdEvent extends AnalyticsEvent {
    public InmobiLoadAdEvent() {
        super("inmobi_load_ad");
    }

    public InmobiLoadAdEvent setSuccess(boolean success) {
        set("success", success);
        return this;
    }

    public InmobiLoadAdEvent setErrorCode(int errorCode) {
        set("error_code", errorCode);
        return this;
    }
}
