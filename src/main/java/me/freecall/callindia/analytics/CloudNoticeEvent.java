/*
 * Builds the "cloud_notice" event for a notice id. The button parameter is 1 for the primary
 * button and 2 for the secondary one, and only the last call is kept.
 */
package me.freecall.callindia.analytics;

public class CloudNoticeEvent extends AnalyticsEvent {
    public CloudNoticeEvent() {
        super("cloud_notice");
    }

    public CloudNoticeEvent setNoticeId(int noticeId) {
        set("notice_id", noticeId);
        return this;
    }

    public CloudNoticeEvent clickPrimaryButton() {
        set("button", 1);
        return this;
    }

    public CloudNoticeEvent clickSecondaryButton() {
        set("button", 2);
        return this;
    }
}
