package me.freecall.callindia.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import me.freecall.callindia.util.TimeUtils;
import net.whatscall.shadowcall.R;

/**
 * Preference store of the app: plain keys, the server address, the stored account and the server
 * config. Every put is visible at once; commit() / save() also write to disk before returning.
 */
public class AppConfig {
    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private volatile JSONObject serverConfig;

    private AppConfig(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        editor = prefs.edit();
        serverConfig = parse(prefs.getString("server_config", "{}"));
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public AppConfig put(String key, int value) {
        return putInt(key, value);
    }

    public AppConfig put(String key, long value) {
        return putLong(key, value);
    }

    public synchronized AppConfig putInt(String key, int value) {
        editor.putInt(key, value).apply();
        return this;
    }

    public synchronized AppConfig putLong(String key, long value) {
        editor.putLong(key, value).apply();
        return this;
    }

    private synchronized AppConfig putString(String key, String value) {
        editor.putString(key, value).apply();
        return this;
    }

    /** Writes the stored values to disk before returning. */
    public synchronized boolean commit() {
        return editor.commit();
    }

    public boolean save() {
        return commit();
    }

    public String getServerUrl() {
        return prefs.getString("server_url", context.getString(R.string.server_url));
    }

    /** Points the app at another account server, e.g. the stand-in that a test started. */
    public AppConfig setServerUrl(String url) {
        return putString("server_url", url);
    }

    public AppConfig setInstallSource(String source) {
        return putString("install_source", source);
    }

    /** The channel sent with the user info request: the install source, "" when unknown. */
    public String getChannelId() {
        return prefs.getString("install_source", "");
    }

    /** The calling country's dial code without "+" (see CoreServices), India until one is picked. */
    public String getCountryCode() {
        return prefs.getString("country_code", "91");
    }

    public String getCountryName() {
        return prefs.getString("country_name", "India");
    }

    public AppConfig setCountry(String code, String name) {
        return putString("country_code", code).putString("country_name", name);
    }

    /** The number of credited rolls today; it starts again from 0 on each new day. */
    public int getRandRecord() {
        if (!TimeUtils.getTodayDateKey().equals(prefs.getString("rand_day", ""))) {
            return 0;
        }
        return prefs.getInt("rand_record", 0);
    }

    /** Counts one more credited roll for today. */
    public void refreshRandRecord() {
        int record = getRandRecord() + 1;
        putString("rand_day", TimeUtils.getTodayDateKey()).putInt("rand_record", record);
    }

    /** The stored account as a JSON string ("" when there is none). */
    public String getAccount() {
        return prefs.getString("account", "");
    }

    public AppConfig setAccount(String json) {
        return putString("account", json);
    }

    /** The config last loaded from the server (an empty object before the first load). */
    public JSONObject getServerConfig() {
        return serverConfig;
    }

    public AppConfig setServerConfig(JSONObject config) {
        serverConfig = config;
        return putString("server_config", config.toString());
    }

    /** Start date of the daily check-in table, null when the server gave none. */
    public Calendar getStartDate() {
        long start = serverConfig.optLong("checkin_start", 0L);
        if (start == 0L) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        return calendar;
    }

    public int getBaseValue() {
        return serverConfig.optInt("checkin_base", 0);
    }

    public int[] getDailyValues() {
        return toIntArray(serverConfig.optJSONArray("checkin_values"));
    }

    static int[] toIntArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i);
        }
        return values;
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
