// Stands in for the app's account server (which cannot be had): a plain JDK HTTP server on a port
// of the loopback address, with all state in memory. The app (core.CallCore) POSTs JSON to
// /<path>; each reply is JSON {"code": int, ...}, code 0 for success and otherwise one of the
// error codes below (their texts are in core.ErrorMessages). Replies of account requests carry the
// account as "account". Start it with start(port) from a test, or with main from the command line.
package accountserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class AccountServer {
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

    private final HttpServer http;
    private final Random random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    /** The config the app loads; the keys the app does not read are server-side settings. */
    private final JsonObject config = new JsonObject();
    private JsonArray products = new JsonArray();
    private JsonArray promotions = new JsonArray();
    private JsonObject notice;

    private AccountServer(int port) throws IOException {
        config.addProperty("sip_domain", "localhost");
        config.addProperty("call_rate", 100);
        config.addProperty("ad_profile", 256 | 65536);
        config.addProperty("ad_slot", 256 | 512 | 65536);
        config.addProperty("native_countdown", 5);
        config.add("slot_values", ints(0, 5, 10, 20, 30));
        config.addProperty("video_credit", 200);
        config.addProperty("daily_limit", 5000);
        // The check-in table; an account's config adds its last check-in day as "checkin_start"
        // and its run of daily check-ins as "checkin_base" (see config(Account)).
        config.add("checkin_values", ints(10, 20, 30, 40, 50, 60, 100));
        config.addProperty("start_balance", 1000);
        config.addProperty("rand_times", 10);
        config.addProperty("rand_min", 10);
        config.addProperty("rand_max", 300);
        config.addProperty("sms_price", 500);
        config.addProperty("phone_bonus", 1000);
        config.addProperty("install_credit", 300);
        setProducts("[{\"product_id\":\"credits_1000\",\"credits\":1000},"
                + "{\"product_id\":\"credits_5000\",\"credits\":5000,\"hot\":1},"
                + "{\"product_id\":\"credits_12000\",\"credits\":12000,\"discount\":0.8}]");
        setPromotions("[{\"package\":\"me.freecall.callglobal\",\"title\":\"Call Global\","
                + "\"desc\":\"Cheap calls to every country\",\"icon\":\"\"},"
                + "{\"package\":\"net.whatscall.freecall\",\"title\":\"Whatscall\","
                + "\"desc\":\"Free calls with credits\",\"icon\":\"\"}]");

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                exchange(ex);
            }
        });
        http.start();
    }

    /** Starts a server on port (0 = a free port) of the loopback address. */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("Account server on http://localhost:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- for tests ----

    /** The code last sent to fullPhone, null when none was. */
    public synchronized String lastSmsCode(String fullPhone) {
        return smsCodes.get(fullPhone);
    }

    /** The notice served to the app (its JSON), null for none. */
    public synchronized void setNotice(String json) {
        notice = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
    }

    /** A JSON array of {"package","title","desc","icon"}. */
    public synchronized void setPromotions(String jsonArray) {
        promotions = JsonParser.parseString(jsonArray).getAsJsonArray();
    }

    /** A JSON array of {"product_id","credits","hot" (optional),"discount" (optional)}. */
    public synchronized void setProducts(String jsonArray) {
        products = JsonParser.parseString(jsonArray).getAsJsonArray();
    }

    /** Sets a config value (given as JSON, e.g. "150" or "[0,1,2,3,4]"). */
    public synchronized void setConfig(String key, String json) {
        config.add(key, JsonParser.parseString(json));
    }

    /** Replaces the account's token, so the token the app holds is no longer accepted. */
    public synchronized void invalidateToken(String uid) {
        accounts.get(uid).token = newToken();
    }

    /** Survey credits the account gets on its next survey query. */
    public synchronized void addSurveyCredits(String uid, int credits) {
        accounts.get(uid).surveyCredits += credits;
    }

    /** The account's full state as JSON, null when there is no such account. */
    public synchronized String getAccount(String uid) {
        Account a = accounts.get(uid);
        return a == null ? null : a.toJson(dailyLimit(), true).toString();
    }

    /** Analytics events received, each as its request JSON. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /** Feedback received, each as its request JSON. */
    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    // ---- requests ----

    private void exchange(HttpExchange ex) throws IOException {
        JsonObject reply;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            JsonElement req = JsonParser.parseString(body.toString("UTF-8"));
            reply = handle(ex.getRequestURI().getPath().substring(1),
                    req.isJsonObject() ? req.getAsJsonObject() : new JsonObject());
        } catch (RuntimeException e) {
            reply = code(BAD_REQUEST);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject handle(String path, JsonObject req) {
        JsonObject r = code(0);
        switch (path) {
            case "account/create":
                return withAccount(r, newAccount());
            case "config":
                r.add("config", config(accounts.get(str(req, "uid"))));
                return r;
            case "notice":
                if (notice != null) {
                    r.add("notice", notice.deepCopy());
                }
                return r;
            case "products":
                r.add("products", products.deepCopy());
                return r;
            case "promotions":
                r.add("apps", promotions.deepCopy());
                return r;
            case "event":
                events.add(req.toString());
                return r;
            case "feedback":
                feedback.add(req.toString());
                return r;
        }

        if (path.equals("account/email") && num(req, "type") == 1) {
            return email(null, 1, str(req, "email"), str(req, "password"));
        }
        Account a = accounts.get(str(req, "uid"));
        if (a == null || !a.token.equals(str(req, "token"))) {
            return code(TOKEN_INVALID);
        }
        newDay(a);
        switch (path) {
            case "account/info":
                if (req.has("channel")) {
                    a.channel = str(req, "channel");
                }
                break;
            case "account/token":
                a.token = newToken();
                break;
            case "account/delete":
                accounts.remove(a.uid);
                return r;
            case "account/email":
                return email(a, num(req, "type"), str(req, "email"), str(req, "password"));
            case "account/inviter": {
                String inviter = str(req, "inviter");
                if (inviter.equals(a.uid)) return code(INVITER_SELF);
                if (!a.inviter.isEmpty()) return code(INVITER_SET);
                if (!accounts.containsKey(inviter)) return code(INVITER_UNKNOWN);
                a.inviter = inviter;
                break;
            }
            case "credit":
                int failed = credit(a, num(req, "action"), num(req, "value"));
                if (failed != 0) return code(failed);
                break;
            case "survey":
                r.addProperty("survey_credits", a.surveyCredits);
                a.balance += a.surveyCredits;
                a.surveyCredits = 0;
                break;
            case "abuse":
                a.abuseReports++;
                break;
            case "checkin": {
                int credits = num(req, "credits");
                if (a.lastCheckIn.equals(a.day)) return code(CHECKED_IN);
                // As DailyCounter reckons it: the day after a check-in pays the entry of the run so
                // far (at most the last), any other day the first entry, starting a new run.
                boolean run = a.lastCheckIn.equals(LocalDate.parse(a.day).minusDays(1).toString());
                int index = run ? Math.min(a.checkInRun, 6) : 0;
                if (credits != config.getAsJsonArray("checkin_values").get(index).getAsInt()) return code(BAD_CREDIT);
                a.checkInRun = run ? a.checkInRun + 1 : 1;
                a.lastCheckIn = a.day;
                a.balance += credits;
                r.addProperty("credits", credits);
                r.add("config", config(a));
                break;
            }
            case "sms/price":
                if (phoneOwner(str(req, "phone")) != null) return code(PHONE_BOUND);
                r.addProperty("price", cfg("sms_price"));
                break;
            case "sms/send": {
                String phone = str(req, "phone");
                if (phoneOwner(phone) != null) return code(PHONE_BOUND);
                if (a.balance < cfg("sms_price")) return code(NOT_ENOUGH_CREDITS);
                a.balance -= cfg("sms_price");
                a.smsPhone = phone;
                a.smsCode = String.format("%04d", random.nextInt(10000));
                smsCodes.put(phone, a.smsCode);
                System.out.println("SMS to +" + phone + ": your code is " + a.smsCode);
                break;
            }
            case "sms/verify":
                if (a.smsCode == null || !a.smsCode.equals(str(req, "code"))) return code(WRONG_CODE);
                if (phoneOwner(a.smsPhone) != null) return code(PHONE_BOUND);
                a.phone = a.smsPhone;
                a.balance += cfg("phone_bonus");
                a.smsCode = null;
                break;
            case "purchase": {
                // The purchase token names its product: "<product_id>:<anything>".
                String token = str(req, "purchase_token");
                if (usedPurchaseTokens.contains(token)) return code(PURCHASE_USED);
                JsonObject product = null;
                for (JsonElement p : products) {
                    if (token.startsWith(p.getAsJsonObject().get("product_id").getAsString() + ":")) {
                        product = p.getAsJsonObject();
                    }
                }
                if (product == null) return code(UNKNOWN_PRODUCT);
                usedPurchaseTokens.add(token);
                a.balance += product.get("credits").getAsInt();
                break;
            }
            case "install":
                if (!a.installs.add(str(req, "package"))) return code(PACKAGE_REPORTED);
                a.balance += cfg("install_credit");
                break;
            default:
                return code(BAD_REQUEST);
        }
        return withAccount(r, a);
    }

    /** type 1 logs in to the account with that email (no current account needed), type 2 binds it to a. */
    private JsonObject email(Account a, int type, String email, String password) {
        Account owner = null;
        for (Account o : accounts.values()) {
            if (o.email.equalsIgnoreCase(email)) {
                owner = o;
            }
        }
        if (type == 1) {
            if (owner == null) return code(EMAIL_NOT_FOUND);
            if (!owner.password.equals(password)) return code(WRONG_PASSWORD);
            newDay(owner);
            return withAccount(code(0), owner);
        }
        if (type != 2 || email.isEmpty()) return code(BAD_REQUEST);
        if (owner != null && owner != a) return code(EMAIL_USED);
        a.email = email;
        a.password = password;
        return withAccount(code(0), a);
    }

    /** action 0 stores the rand record, 1 claims a roll credit, 6 the video credit. */
    private int credit(Account a, int action, int value) {
        if (action == 0) {
            a.randRecord = value;
            return 0;
        }
        if (action != 1 && action != 6) return BAD_REQUEST;
        if (action == 1 && a.randTimes <= 0) return NO_CHANCES;
        if (a.todayCredits >= dailyLimit()) return DAILY_LIMIT;
        if (action == 1) {
            // The app adds the slot reward of the last ad to the roll value and wraps at 1000.
            int max = 0;
            for (JsonElement v : config.getAsJsonArray("slot_values")) {
                max = Math.max(max, v.getAsInt());
            }
            if (value < 1 || value > 999 || value > a.randCredit + max) return BAD_CREDIT;
            a.randTimes--;
            a.randCredit = roll();
        } else if (value != cfg("video_credit")) {
            return BAD_CREDIT;
        }
        a.balance += value;
        a.todayCredits += value;
        return 0;
    }

    private Account newAccount() {
        Account a = new Account();
        do {
            a.uid = String.valueOf(10000000 + random.nextInt(90000000));
        } while (accounts.containsKey(a.uid));
        a.token = newToken();
        a.sipUser = a.uid;
        a.sipPassword = newToken().substring(0, 12);
        a.balance = cfg("start_balance");
        newDay(a);
        accounts.put(a.uid, a);
        return a;
    }

    private void newDay(Account a) {
        String today = LocalDate.now().toString();
        if (!today.equals(a.day)) {
            a.day = today;
            a.randTimes = cfg("rand_times");
            a.randCredit = roll();
            a.todayCredits = 0;
        }
    }

    private Account phoneOwner(String phone) {
        for (Account o : accounts.values()) {
            if (o.phone.equals(phone)) {
                return o;
            }
        }
        return null;
    }

    private int roll() {
        return cfg("rand_min") + random.nextInt(cfg("rand_max") - cfg("rand_min") + 1);
    }

    private String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(Character.forDigit(random.nextInt(16), 16));
        }
        return token.toString();
    }

    /** The config as an account (null for none) sees it: with its last check-in day and run. */
    private JsonObject config(Account a) {
        JsonObject c = config.deepCopy();
        if (a != null && !a.lastCheckIn.isEmpty()) {
            c.addProperty("checkin_start", LocalDate.parse(a.lastCheckIn)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            c.addProperty("checkin_base", a.checkInRun);
        }
        return c;
    }

    private int dailyLimit() {
        return cfg("daily_limit");
    }

    private int cfg(String key) {
        return config.get(key).getAsInt();
    }

    private JsonObject withAccount(JsonObject r, Account a) {
        r.add("account", a.toJson(dailyLimit(), false));
        return r;
    }

    private static JsonObject code(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static JsonArray ints(int... values) {
        JsonArray a = new JsonArray();
        for (int v : values) {
            a.add(v);
        }
        return a;
    }
}
