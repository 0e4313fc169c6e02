/*
 * Checks a runtime permission, requests it when it is missing, and caches grants in a static set.
 */
package me.freecall.callindia.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.ArraySet;

import androidx.core.content.ContextCompat;

import java.util.Set;

public class PermissionHelper {
    protected static Set<String> grantedPermissions = null;
    /**
     * Returns true only when the permission is already granted; otherwise it starts the system
     * request with id as the request code and returns false, and the answer arrives later through
     * the activity's onRequestPermissionsResult.
     */
    public static boolean requestPermission(Activity activity, String permission, int id)
    {
        boolean retval = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantedPermissions == null)
            {
                // android.util.ArraySet exists only from API 23, which this branch guarantees.
                grantedPermissions = new ArraySet<String>(5);
            }
            if (grantedPermissions.contains(permission))
            {
                return true;
            }
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {permission};
                activity.requestPermissions(permissions, id);
            } else {
                // Once a permission is cached, it is not checked again for the life of the
                // process.
                grantedPermissions.add(permission);
                retval = true;
            }
        } else {
            retval = true;
        }
        return retval;
    }
}
