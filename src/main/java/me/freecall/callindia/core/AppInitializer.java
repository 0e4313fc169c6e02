/*
 * Keeps flags and counters in the "app_init" preferences file. Each getter falls back to false, ""
 * or 0 when its key is unset. getInstance(Context) creates the instance on demand, while
 * getInstance() returns null until init has run. Every setter uses apply(), so getters see the new
 * value at once and the disk write happens in the background.
 */
package me.freecall.callindia.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * First-run and one-shot flags, kept across restarts.
 */
public class AppInitializer {
    private static AppInitializer instance;

    private final SharedPreferences prefs;

    private AppInitializer(Context context) {
        // The application context is used so that the singleton never holds on to the activity
        // that created it.
        prefs = context.getApplicationContext().getSharedPreferences("app_init", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppInitializer(context);
        }
    }

    /**
     * init keeps the first instance, so a later context is ignored.
     */
    public static AppInitializer getInstance(Context context) {
        init(context);
        return instance;
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    public boolean isReferrerChecked() {
        return prefs.getBoolean("referrer_checked", false);
    }

    public void setReferrerChecked() {
        prefs.edit().putBoolean("referrer_checked", true).apply();
    }

    /** A valid install referrer code becomes the pending inviter, which MainActivity syncs. */
    public void setReferrerCode(String code) {
        // The referrer code and the pending inviter share one key, so whichever was set last wins.
        setPendingInviter(code);
    }

    public String getPendingInviter() {
        return prefs.getString("pending_inviter", "");
    }

    /**
     * Overwrites any pending inviter, and an empty string reads back the same as unset.
     */
    public void setPendingInviter(String userId) {
        prefs.edit().putString("pending_inviter", userId).apply();
    }

    /**
     * A value of 0 means no first launch has been recorded yet.
     */
    public long getFirstLaunchTime() {
        return prefs.getLong("first_launch_time", 0L);
    }

    public void setFirstLaunchTime(long time) {
        prefs.edit().putLong("first_launch_time", time).apply();
    }

    public int getPromoCount() {
        return prefs.getInt("promo_count", 0);
    }

    public void setPromoCount(int count) {
        prefs.edit().putInt("promo_count", count).apply();
    }

    public int getInviteDialogShown() {
        return prefs.getInt("invite_dialog_shown", 0);
    }

    public void setInviteDialogShown(int shown) {
        prefs.edit().putInt("invite_dialog_shown", shown).apply();
    }

    public int getFirstFailedCall() {
        return prefs.getInt("first_failed_call", 0);
    }

    public void setFirstFailedCall(int failed) {
        prefs.edit().putInt("first_failed_call", failed).apply();
    }

    public int getPromoShownTimes() {
        return prefs.getInt("promo_shown_times", 0);
    }

    public void setPromoShownTimes(int times) {
        prefs.edit().putInt("promo_shown_times", times).apply();
    }
}
