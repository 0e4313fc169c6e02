/*
 * Builds the "slot_click" event, holding the rand credit value, whether an ad was loaded and
 * whether credit was added. The setters chain before send().
 */
package me.freecall.callindia.analytics;

public class SlotClickEvent extends AnalyticsEvent {
    public SlotClickEvent() {
        super("slot_click");
    }

    public SlotClickEvent setRandCredit(int randCredit) {
        set("rand_credit", randCredit);
        return this;
    }

    public SlotClickEvent setAdLoaded(boolean adLoaded) {
        set("ad_loaded", adLoaded);
        return this;
    }

    public SlotClickEvent setAddCredit(boolean addCredit) {
        set("add_credit", addCredit);
        return this;
    }
}
