package me.freecall.callindia;

import android.content.Intent;

import com.synevan.sipsdk.service.SipService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import accountserver.AccountServer;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;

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
            // The previous test's CallCore may still run requests, and its activities' handlers may
            // send more; their replies would store that test's account in this test's AppConfig. So
            // its listeners are dropped, its running requests end first and later ones are dropped.
            CallCore core = CallCore.getInstance();
            if (core != null) {
                Field listeners = CallCore.class.getDeclaredField("listeners");
                Field executor = CallCore.class.getDeclaredField("executor");
                listeners.setAccessible(true);
                executor.setAccessible(true);
                List<?> list = (List<?>) listeners.get(core);
                synchronized (list) {
                    list.clear();
                }
                ExecutorService old = (ExecutorService) executor.get(core);
                ThreadPoolExecutor none = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
                none.shutdown();
                executor.set(core, none);
                old.shutdown();
                old.awaitTermination(30, TimeUnit.SECONDS);
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // what they posted, while the old singletons stand
            }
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
            // What Android does for SipManager's bind in super.onCreate: deliver SipService's binder.
            Intent sip = new Intent(this, SipService.class);
            Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(sip, sip.getComponent(),
                    Robolectric.setupService(SipService.class).onBind(sip));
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
