// Stand-in for InMobi's com.inmobi.sdk.InMobiSdk: remembers the account id it was started with.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    private static String accountId;

    public static void init(Context context, String accountId, JSONObject consent) {
        InMobiSdk.accountId = accountId;
    }

    public static boolean isInitialized() {
        return accountId != null && !accountId.isEmpty();
    }
}
