/*
 * Application class that starts the app's managers in a fixed order when the process starts and
 * exposes process-wide static state. The application context is stored in attachBaseContext, which
 * the platform runs before onCreate, so getContext and getAppString already work during
 * initialization. The build flavor is derived from the package name, cached, and mapped to a
 * product id and a paid flag. A static reference to a current Activity is also kept, which
 * FacebookAdController uses to launch native ad screens.
 */
package me.freecall.callindia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.facebook.ads.AudienceNetworkAds;
import com.synevan.sipsdk.account.SipAccountManager;

import me.freecall.callindia.ads.AdConfig;
import me.freecall.callindia.billing.BillingManager;
import me.freecall.callindia.calllist.CallListDao;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.AppInitializer;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CoreServices;
import me.freecall.callindia.core.ServiceRegistry;
import me.freecall.callindia.sip.SipManager;
import me.freecall.callindia.tracking.DeviceStateTracker;
import me.freecall.callindia.tracking.PackageWatcher;
import me.freecall.callindia.tracking.PromoAppList;

public class CallIndiaApplication extends Application {

    /**
     * 0 means not yet derived; getFlavorCode fills it in.
     */
    protected static int flavorCode = 0;

    public static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        AppConfig.init(this);

        AppInitializer.init(this);

        SipAccountManager.init(this);

        CallListDao.getInstance(this);

        CoreServices core = CoreServices.getInstance(this);
        core.start();

        CallCore callCore=CallCore.getInstance(this);
        callCore.initialize();

        SipManager.getInstance(this);

        PackageWatcher.getInstance();

        DeviceStateTracker.getInstance();

        BillingManager.getInstance(this);

        PromoAppList.ensureInstance();

        ServiceRegistry.init();

        initAds();

        AdConfig.getInstance(getContext()).init();

    }


    protected void initAds() {
        // Skips SDK initialization when this Application instance is running inside the ad SDK's
        // own process.
        if (AudienceNetworkAds.isInAdsProcess(this)) {
            return;

        }
        AudienceNetworkAds.initialize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installed before anything else so classes from secondary dex files can load during
        // onCreate.
        MultiDex.install(this);

        appContext = this;
    }

    public static Context appContext;

    public static Context getContext() {
        return appContext;
    }


    public static String getAppString(int resId) {
        return appContext.getString(resId);
    }

    // derived from the package name once, then cached
    public static int getFlavorCode() {
        // An unrecognized package leaves the code at 0, so nothing is cached and the package name
        // is checked again on each call; e.g. "me.freecall.callglobal" gives 3, which is then
        // stored.
        int fav = flavorCode;

        if (fav == 0) {
            String packageName = appContext.getApplicationInfo().packageName;

            if (packageName.equals("me.freecall.callindia")) {
                fav = 1;
            } else if (packageName.equals("me.freecall.callglobal")) {
                fav = 3;
            } else if (packageName.equals("me.freecall.callgermany")) {
                fav = 2;
            } else if (packageName.equals("net.whatscall.freecall")) {
                fav = 4;
            } else if (packageName.equals("me.freecall.indiacall")) {
                fav = 5;
            } else if (packageName.equals("net.whatscall.shadowcall")) {
                fav = 6;
            } else if (packageName.equals("net.whatscall.shadowcall2")) {
                fav = 7;
            }

            flavorCode = fav;
        }

        return fav;
    }

    public static boolean isPaidFlavor() {
        int fav = getFlavorCode();

        // Flavors 3, 4, 6 and 7 count as paid; 1, 2, 5 and the unrecognized 0 do not.
        return fav == 3 || fav == 4 || fav == 6 || fav == 7;
    }

    public static int getProductId() {
        // Product ids differ from flavor codes for later flavors: flavor 5 maps to 6, 6 to 7 and 7
        // to 8, while flavor 2 and an unrecognized package both fall through to 2.
        if (getFlavorCode() == 1) {
            return 1;
        } else if (getFlavorCode() == 3) {
            return 3;
        } else if (getFlavorCode() == 4) {
            return 4;
        } else if (getFlavorCode() == 5) {
            return 6;
        } else if (getFlavorCode() == 6) {
            return 7;
        } else if (getFlavorCode() == 7) {
            return 8;
        }

        return 2;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
    public static void setCurrentActivity(Activity currentActivity) {
        CallIndiaApplication.currentActivity = currentActivity;
    }

    public static void setActivityIfEmpty(Activity activity) {
        if (currentActivity == null) {
            currentActivity = activity;
        }
    }

    /**
     * Clears only when the given activity is the recorded one, so a finishing activity cannot wipe
     * a reference another activity has since set.
     */
    public static void clearActivity(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
