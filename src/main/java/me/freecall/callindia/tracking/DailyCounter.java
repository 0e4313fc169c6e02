/*
 * Turns the configured start date into a day count and picks a value for that day from a
 * seven-entry table in AppConfig.
 */
package me.freecall.callindia.tracking;

import java.util.Calendar;

import me.freecall.callindia.core.AppConfig;

public class DailyCounter
{
    public static int getDaysSinceStart()
    {
        Calendar start = AppConfig.getInstance().getStartDate();
        if (start == null)
        {
            return 999;
        }

        long startMillis = start.getTimeInMillis();
        long nowMillis = Calendar.getInstance().getTimeInMillis();
        long elapsed = nowMillis - startMillis;

        // A missing or future start date yields 999, which getDailyValue treats like any later
        // day.
        if (elapsed < 0)
        {
            return 999;
        }

        // Counts whole days of 86,400,000 ms each, rounded down, so 47 hours gives 1.
        return (int) (elapsed / 86400000);
    }

    public static int getBaseValue()
    {
        return AppConfig.getInstance().getBaseValue();
    }

    public static int getDailyValue()
    {
        int days = getDaysSinceStart();
        if (days == 0)
        {
            return 0;
        }

        // Day 1 uses the base value as the index, capped at 6, so a base value of 9 gives 6. Any
        // later day uses entry 0.
        int index = 0;
        if (days == 1)
        {
            index = getBaseValue();
            if (index > 6)
            {
                // capped at the last entry of the table
                index = 6;
            }
        }

        int[] base = AppConfig.getInstance().getDailyValues();
        if (base == null || base.length != 7)
        {
            return 0;
        }

        return base[index];
    }
}
