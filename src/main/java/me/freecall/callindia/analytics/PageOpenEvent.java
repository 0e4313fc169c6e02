package me.freecall.callindia.analytics;

public class PageOpenEvent extends AnalyticsEvent {
    public PageOpenEvent() {
        super("page_open");
    }

    /** A page open of the main screen. */
    public PageOpenEvent prepare() {
        set("page", "main");
        set("time", System.currentTimeMillis());
        return this;
    }

    public PageOpenEvent setNewUser(int newUser) {
        set("new_user", newUser);
        return this;
    }

    /** The daily report that the background service is alive. */
    public PageOpenEvent openService() {
        set("page", "service");
        set("time", System.currentTimeMillis());
        return this;
    }
}
