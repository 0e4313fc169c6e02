/*
 * Applies the stored locale to a context's configuration and returns the context unchanged while
 * no locale is set.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper {
    protected static Locale locale = null;
    protected static SharedPreferences prefs = null;

    public static Context wrapContext(Context ctx) {
        if (locale == null) {
            return ctx;
        }
        Resources resources = ctx.getResources();
        Configuration configuration = resources.getConfiguration();
        // setLocale exists from API 17; older releases write the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        }
        else
        {
            configuration.locale = locale;
        }
        // From Android 7.0 a new context carrying the configuration is returned; before that, the
        // existing resources are updated in place and the same context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ctx.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration,
                    resources.getDisplayMetrics());
            return ctx;
        }
    }
}
