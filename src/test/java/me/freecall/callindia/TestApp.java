package me.freecall.callindia;

import java.lang.reflect.Field;

import accountserver.AccountServer;
import me.freecall.callindia.core.AppConfig;

/**
 * The application under test: Robolectric makes a new one for every test, but the app's singletons
 * are static, so they are cleared first; then the app starts as usual and is pointed at the
 * account-server stand-in, which runs once per test JVM on a free port of this machine.
 */
public class TestApp extends CallIndiaApplication {
    public static AccountServer server;

    private static final String[] SINGLETONS = {
            "me.freecall.callindia.core.AppConfig", "me.freecall.callindia.core.AppInitializer",
            "me.freecall.callindia.core.CallCore", "me.freecall.callindia.core.CoreServices",
            "me.freecall.callindia.core.ServiceRegistry", "me.freecall.callindia.ads.AdConfig",
            "me.freecall.callindia.ads.AdCache", "me.freecall.callindia.sip.SipManager",
            "me.freecall.callindia.billing.BillingManager", "me.freecall.callindia.tracking.PromoAppList",
            "me.freecall.callindia.tracking.DeviceStateTracker", "me.freecall.callindia.tracking.PackageWatcher",
            "me.freecall.callindia.calllist.CallListDao", "me.freecall.callindia.util.DtmfTonePlayer",
            "com.synevan.sipsdk.account.SipAccountManager", "org.pjsip.pjsua2.a.a_2",
            "com.google.firebase.analytics.FirebaseAnalytics"};

    @Override
    public void onCreate() {
        try {
            for (String name : SINGLETONS) {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())
                            && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            set(CallIndiaApplication.class, "flavorCode", 0);
            set(CallIndiaApplication.class, "currentActivity", null);
            set(Class.forName("me.freecall.callindia.util.InternalFileUtils"), "filesDirPath", "");
            set(Class.forName("me.freecall.callindia.util.PermissionHelper"), "grantedPermissions", null);
            set(Class.forName("com.android.billingclient.api.BillingClient"), "store",
                    Class.forName("com.android.billingclient.api.BillingClient").getField("UNPAID").get(null));
            if (server == null) {
                server = AccountServer.start(0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
        AppConfig.getInstance().setServerUrl("http://127.0.0.1:" + server.getPort());
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
