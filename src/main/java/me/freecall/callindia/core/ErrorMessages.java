/*
 * Turns a numeric error code into a localized text through one switch over the string resources.
 * The code -1 stands for a network failure. Any code without a case gets an empty string, so
 * callers can test for "" and fall back to their own wording.
 */
package me.freecall.callindia.core;

import android.content.Context;

import net.whatscall.shadowcall.R;

/**
 * Texts for the account server's error codes.
 */
public class ErrorMessages {
    /**
     * Codes are grouped by tens: single digits for request and session, 10s for email login and
     * sign-up, 20s for the inviter, 30s for credits and phone binding, 40s, 50, 60s for purchases
     * and 70.
     */
    public static final int BAD_REQUEST = 1;
    public static final int TOKEN_INVALID = 5;
    public static final int EMAIL_NOT_FOUND = 10;
    public static final int WRONG_PASSWORD = 11;
    public static final int EMAIL_USED = 12;
    public static final int INVITER_SELF = 20;
    public static final int INVITER_SET = 21;
    public static final int INVITER_UNKNOWN = 22;
    public static final int NOT_ENOUGH_CREDITS = 30;
    public static final int PHONE_BOUND = 31;
    public static final int WRONG_CODE = 32;
    public static final int NO_CHANCES = 40;
    public static final int DAILY_LIMIT = 41;
    public static final int BAD_CREDIT = 42;
    public static final int CHECKED_IN = 50;
    public static final int PURCHASE_USED = 60;
    public static final int UNKNOWN_PRODUCT = 61;
    public static final int PACKAGE_REPORTED = 70;

    /** The text for errorCode (-1 is a network failure), or "" for a code without one. */
    public static String getMessage(int errorCode, Context context) {
        int res;
        switch (errorCode) {
            // -1 gets its own case because it is produced locally, not by the server.
            case -1: res = R.string.http_error_network; break;
            case BAD_REQUEST: res = R.string.err_bad_request; break;
            case TOKEN_INVALID: res = R.string.err_token_invalid; break;
            case EMAIL_NOT_FOUND: res = R.string.err_email_not_found; break;
            case WRONG_PASSWORD: res = R.string.err_wrong_password; break;
            case EMAIL_USED: res = R.string.err_email_used; break;
            case INVITER_SELF: res = R.string.err_inviter_self; break;
            case INVITER_SET: res = R.string.err_inviter_set; break;
            case INVITER_UNKNOWN: res = R.string.err_inviter_unknown; break;
            case NOT_ENOUGH_CREDITS: res = R.string.err_not_enough_credits; break;
            case PHONE_BOUND: res = R.string.err_phone_bound; break;
            case WRONG_CODE: res = R.string.err_wrong_code; break;
            case NO_CHANCES: res = R.string.err_no_chances; break;
            case DAILY_LIMIT: res = R.string.err_daily_limit; break;
            case BAD_CREDIT: res = R.string.err_bad_credit; break;
            case CHECKED_IN: res = R.string.err_checked_in; break;
            case PURCHASE_USED: res = R.string.err_purchase_used; break;
            case UNKNOWN_PRODUCT: res = R.string.err_unknown_product; break;
            case PACKAGE_REPORTED: res = R.string.err_package_reported; break;
            // Returns before getString, so an unknown code never reads the context.
            default: return "";
        }
        // getString resolves the text in the context's current locale.
        return context.getString(res);
    }
}
