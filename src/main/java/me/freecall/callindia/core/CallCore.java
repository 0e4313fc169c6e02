package me.freecall.callindia.core;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.freecall.callindia.tracking.PromoAppList;

/**
 * The app's link to its account server. Each request runs on one background thread and its
 * result reaches every listener whose acceptsEvent(event, tag) accepts it, on that thread, as
 * onCoreEvent(event, status, data): status 0 is success, -1 a network failure, otherwise the
 * server's error code. The account and the server config are kept in AppConfig.
 *
 * Besides each request's own event, a reply that changes the balance or the phone gives event 3,
 * and one that changes the inviter gives event 5.
 */
public class CallCore {
    private static CallCore instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<CallCoreListener> listeners = new ArrayList<>();
    private volatile JSONObject account = new JSONObject();

    /** Handles the fields of a successful reply; data is the Bundle delivered with the event. */
    private interface Reply {
        void handle(JSONObject reply, Bundle data) throws JSONException;
    }

    private CallCore() {
    }

    public static synchronized CallCore getInstance(Context context) {
        if (instance == null) {
            instance = new CallCore();
        }
        return instance;
    }

    public static CallCore getInstance() {
        return instance;
    }

    /** Restores the stored account; the stored config is read through AppConfig. */
    public void initialize() {
        loadAccount();
    }

    public void loadAccount() {
        account = AppConfig.parse(AppConfig.getInstance().getAccount());
    }

    public void addListener(CallCoreListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CallCoreListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // ---- requests ----

    /** Asks for the current cloud notice: event 27 with "notice" (the notice's JSON). */
    public void start() {
        call(27, 0, "notice", new JSONObject(), new Bundle(), new Reply() {
            @Override
            public void handle(JSONObject r, Bundle data) throws JSONException {
                if (r.has("notice")) {
                    data.putString("notice", r.getJSONObject("notice").toString());
                }
            }
        });
    }

    /** Event 13. */
    public void loadConfig() {
        call(13, 0, "config", new JSONObject(), new Bundle(), new Reply() {
            @Override
            public void handle(JSONObject r, Bundle data) throws JSONException {
                AppConfig.getInstance().setServerConfig(r.getJSONObject("config"));
            }
        });
    }

    /** Event 1; the new account replaces whatever was stored. */
    public void createAccount() {
        call(1, 0, "account/create", new JSONObject(), new Bundle(), null);
    }

    /** Event 10; status 5 means the token is no longer valid. */
    public void requestUserInfo(int type, String channel) {
        call(10, 0, "account/info", params("type", type, "channel", channel), new Bundle(), null);
    }

    public void refreshToken() {
        call(0, 0, "account/token", new JSONObject(), new Bundle(), null);
    }

    /** Event 6. */
    public void refreshBalance() {
        call(6, 0, "account/info", new JSONObject(), new Bundle(), null);
    }

    /** Event 28. The caller clears the account when it succeeds. */
    public void deleteAccount() {
        call(28, 0, "account/delete", new JSONObject(), new Bundle(), null);
    }

    /** Type 1 logs in to the account with this email, type 2 binds it to this account. Event 2. */
    public void loginEmail(int type, String email, String password) {
        call(2, 0, "account/email", params("type", type, "email", email, "password", password),
                new Bundle(), null);
    }

    /** Event 9 with "caller_tag", delivered with callerTag as the tag. */
    public void setInviter(String userId, int callerTag) {
        Bundle data = new Bundle();
        data.putInt("caller_tag", callerTag);
        call(9, callerTag, "account/inviter", params("inviter", userId), data, null);
    }

    /**
     * action 0 stores the rand record (no event), 1 claims a roll credit and 6 the video credit
     * (both event 7).
     */
    public void sendRequest(int action, int value) {
        call(action == 0 ? 0 : 7, 0, "credit", params("action", action, "value", value), new Bundle(), null);
    }

    /** Event 18 with "survey_credits". */
    public void querySurvey(String text) {
        call(18, 0, "survey", params("text", text), new Bundle(), new Reply() {
            @Override
            public void handle(JSONObject r, Bundle data) throws JSONException {
                data.putInt("survey_credits", r.getInt("survey_credits"));
            }
        });
    }

    public void reportAdAbuse() {
        call(0, 0, "abuse", new JSONObject(), new Bundle(), null);
    }

    /** Event 8 with "credits", the credits added; the reply's config has the new check-in day. */
    public void checkIn(int credits) {
        call(8, 0, "checkin", params("credits", credits), new Bundle(), new Reply() {
            @Override
            public void handle(JSONObject r, Bundle data) throws JSONException {
                AppConfig.getInstance().setServerConfig(r.getJSONObject("config"));
                data.putInt("credits", r.getInt("credits"));
            }
        });
    }

    /** Event 23 with "price". */
    public void requestSmsCode(String fullPhone) {
        call(23, 0, "sms/price", params("phone", fullPhone), new Bundle(), new Reply() {
            @Override
            public void handle(JSONObject r, Bundle data) throws JSONException {
                data.putInt("price", r.getInt("price"));
            }
        });
    }

    /** Event 24; the server takes the price and sends the code. */
    public void confirmSmsSend(String fullPhone) {
        call(24, 0, "sms/send", params("phone", fullPhone), new Bundle(), null);
    }

    /** Event 25; the phone is bound on success. */
    public void verifyCode(String code) {
        call(25, 0, "sms/verify", params("code", code), new Bundle(), null);
    }

    /** Event 19 with "products", a JSON array string. */
    public void requestProducts() {
        call(19, 0, "products", new JSONObject(), new Bundle(), new Reply() {
            @Override
            public void handle(JSONObject r, Bundle data) throws JSONException {
                data.putString("products", r.getJSONArray("products").toString());
            }
        });
    }

    /** Event 21 with "from_user" and "purchase_token". */
    public void submitPurchase(String price, String token, String orderId, String packageName, boolean fromUser) {
        Bundle data = new Bundle();
        data.putBoolean("from_user", fromUser);
        data.putString("purchase_token", token);
        call(21, 0, "purchase", params("price", price, "purchase_token", token, "order_id", orderId,
                "package", packageName), data, null);
    }

    /** Event 16. */
    public void reportInstalledPackage(String pkg) {
        call(16, 0, "install", params("package", pkg), new Bundle(), null);
    }

    /** Loads the promoted apps into PromoAppList; event 22. */
    public void fetchPromotions() {
        call(22, 0, "promotions", new JSONObject(), new Bundle(), new Reply() {
            @Override
            public void handle(JSONObject r, Bundle data) throws JSONException {
                PromoAppList.ensureInstance();
                PromoAppList.getInstance().load(r.getJSONArray("apps"));
            }
        });
    }

    /** Event 26. */
    public void sendFeedback(String text, String email, String log) {
        call(26, 0, "feedback", params("text", text, "email", email, "log", log), new Bundle(), null);
    }

    /** Reports an analytics event; no result event. */
    public void sendEvent(String name, JSONObject params) {
        call(0, 0, "event", params("name", name, "params", params), new Bundle(), null);
    }

    /** Forgets the account locally; the caller creates a new one when it needs one. */
    public void logout() {
        account = new JSONObject();
        AppConfig.getInstance().setAccount("");
    }

    // ---- account ----

    public String getUserId() {
        return account.optString("uid");
    }

    public String getEmail() {
        return account.optString("email");
    }

    public String getPhoneNumber() {
        return account.optString("phone");
    }

    public String getSipUser() {
        return account.optString("sip_user");
    }

    public String getSipPassword() {
        return account.optString("sip_password");
    }

    public int getBalance() {
        return account.optInt("balance");
    }

    public String getInviterId() {
        return account.optString("inviter");
    }

    public boolean canSetInviter() {
        return getUserId().length() > 0 && getInviterId().length() == 0;
    }

    public int getRemainingRandTimes() {
        return account.optInt("rand_times");
    }

    public int getRandCredit() {
        return account.optInt("rand_credit");
    }

    public boolean isDailyBalanceLimitReached() {
        return account.optBoolean("limit_reached");
    }

    // ---- server config ----

    public String getSipDomain() {
        return config().optString("sip_domain");
    }

    public int getCallRate() {
        return config().optInt("call_rate");
    }

    /** Ad slot of the post-call ad (a mask of ad flags). */
    public int getAdProfile() {
        return config().optInt("ad_profile");
    }

    /** Ad slot of the roll ad (a mask of ad flags). */
    public int getAdSlot() {
        return config().optInt("ad_slot");
    }

    public int getNativeAdCountDown() {
        return config().optInt("native_countdown");
    }

    /** Slot rewards indexed by the ad result category 0..4. */
    public int[] getSlotValues() {
        return AppConfig.toIntArray(config().optJSONArray("slot_values"));
    }

    public int getVideoCredit() {
        return config().optInt("video_credit");
    }

    public int getDailyBalanceLimit() {
        return config().optInt("daily_limit");
    }

    private JSONObject config() {
        return AppConfig.getInstance().getServerConfig();
    }

    // ---- request plumbing ----

    private static JSONObject params(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /**
     * Runs one request on the background thread and delivers event (none when 0) with the status.
     * An "account" in a successful reply replaces the stored account.
     */
    private void call(final int event, final int tag, final String path, final JSONObject body,
                      final Bundle data, final Reply reply) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    JSONObject r = post(path, body);
                    status = r.getInt("code");
                    if (status == 0) {
                        if (r.has("account")) {
                            saveAccount(r.getJSONObject("account"));
                        }
                        if (reply != null) {
                            reply.handle(r, data);
                        }
                    }
                } catch (IOException e) {
                    status = -1;
                } catch (JSONException e) {
                    status = 1;
                }
                if (event != 0) {
                    deliver(event, status, tag, data);
                }
            }
        });
    }

    /** POSTs body, with the account's uid and token, as JSON to server_url/path. */
    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        body.put("uid", getUserId()).put("token", account.optString("token"));
        HttpURLConnection conn = (HttpURLConnection) new URL(
                AppConfig.getInstance().getServerUrl() + "/" + path).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    private void saveAccount(JSONObject fresh) {
        JSONObject old = account;
        account = fresh;
        AppConfig.getInstance().setAccount(fresh.toString());

        if (old.optInt("balance") != fresh.optInt("balance")
                || !old.optString("phone").equals(fresh.optString("phone"))) {
            deliver(3, 0, 0, new Bundle());
        }
        if (!old.optString("inviter").equals(fresh.optString("inviter"))) {
            deliver(5, 0, 0, new Bundle());
        }
    }

    private void deliver(int event, int status, int tag, Bundle data) {
        List<CallCoreListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (CallCoreListener listener : copy) {
            if (listener.acceptsEvent(event, tag)) {
                listener.onCoreEvent(event, status, data);
            }
        }
    }
}
