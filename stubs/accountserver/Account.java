// Stands in for the app's account server (which cannot be had): one account of AccountServer's
// in-memory state.
package accountserver;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

class Account {
    String uid;
    String token;
    String sipUser;
    String sipPassword;
    int balance;
    String email = "";
    String password = "";
    String phone = "";
    String inviter = "";
    String channel = "";
    /** Day of the counters below; rand chances and today's credits start again on a new day. */
    String day = "";
    int randTimes;
    int randCredit;
    int todayCredits;
    int randRecord;
    String lastCheckIn = "";
    /** Days checked in one after another, up to lastCheckIn. */
    int checkInRun;
    String smsPhone;
    String smsCode;
    int surveyCredits;
    int abuseReports;
    final Set<String> installs = new HashSet<>();

    /** What the app stores; with full, also the server-side fields a test may look at. */
    JsonObject toJson(int dailyLimit, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("token", token);
        o.addProperty("sip_user", sipUser);
        o.addProperty("sip_password", sipPassword);
        o.addProperty("email", email);
        o.addProperty("phone", phone);
        o.addProperty("balance", balance);
        o.addProperty("inviter", inviter);
        o.addProperty("rand_times", randTimes);
        o.addProperty("rand_credit", randCredit);
        o.addProperty("limit_reached", todayCredits >= dailyLimit);
        if (full) {
            o.addProperty("password", password);
            o.addProperty("channel", channel);
            o.addProperty("today_credits", todayCredits);
            o.addProperty("rand_record", randRecord);
            o.addProperty("last_check_in", lastCheckIn);
            o.addProperty("survey_credits", surveyCredits);
            o.addProperty("abuse_reports", abuseReports);
            o.addProperty("installs", String.join(",", installs));
        }
        return o;
    }
}
