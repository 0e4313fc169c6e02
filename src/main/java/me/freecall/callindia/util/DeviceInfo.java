/*
 * Looks up device and app facts once and caches them in static fields: the network country code,
 * Android ID, version code and name, an install fingerprint and the external recording folder.
 * Each getter recomputes only while its field still holds its unset marker (null, 0 or the empty
 * literal). A lookup that fails and leaves the marker in place is retried on the next call.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DeviceInfo {
    protected static String externalRecordingPath = "";
    protected static String installFingerprint = null;
    protected static String versionName = null;
    protected static int versionCode = 0;
    protected static String networkOperator = null;
    protected static String androidId = null;
    protected static Map<String, Boolean> permissionStates = null;
    public static String getNetworkOperator(Context context)
    {
        // The field is set to "" first so that a device without telephony caches an empty result;
        // a null from getNetworkOperator resets the field, so the next call looks again.
        if (networkOperator == null) {
            networkOperator = "";
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) networkOperator = manager.getNetworkOperator();
            // The operator string is MCC+MNC, so keeping three characters leaves only the country
            // code, e.g. "12345" becomes "123".
            if (networkOperator != null && !networkOperator.isEmpty() && networkOperator.length() >= 3)
            {
                networkOperator = networkOperator.substring(0, 3);
            }
        }
        return networkOperator;
    }

    public static String getAndroidId(Context context)
    {
        if (androidId == null)
        {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static int getVersionCode(Context context)
    {
        // Zero means not read yet; any exception leaves it at zero, so the lookup repeats on the
        // next call.
        if (versionCode == 0) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
            }
        }
        return versionCode;
    }

    public static String getVersionName(Context context)
    {
        if (versionName == null) {
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    public static String getInstallFingerprint(Context context)
    {
        if (installFingerprint == null)
        {
            // Starts empty and appends the first-install time of two specific system packages, in
            // the order the package list returns them; the loop stops once both have been found.
            installFingerprint = "";
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
            int counter = 0;
            for(PackageInfo info : packageInfo)
            {
                String name = info.packageName;
                if (name.toLowerCase().equals("com.google.android.gms"))
                {
                    installFingerprint += info.firstInstallTime;
                    counter++;
                }
                if (name.toLowerCase().equals("com.android.providers.media"))
                {
                    installFingerprint += info.firstInstallTime;
                    counter++;
                }
                if (counter == 2) break;
            }
            // When at least one time was appended, the concatenation is hashed and the match count
            // is appended, e.g. both found gives 32 hex digits followed by "2"; when neither is
            // found the empty value is cached as it is.
            if (installFingerprint != null && installFingerprint != "") {
                installFingerprint = Md5Util.md5(installFingerprint);
                installFingerprint += counter;
            }
        }
        return installFingerprint;
    }

    public static String getExternalRecordingPath(Context context)
    {
        // The reference test against "" holds only while the field is still its initial literal. A
        // null context, or no external storage, leaves it unset.
        if (externalRecordingPath == "" && context != null) {
            File recordingDir = context.getExternalFilesDir("Recording");
            if (recordingDir != null) {
                externalRecordingPath = recordingDir.getAbsolutePath();
            }
        }
        return externalRecordingPath;
    }
}
