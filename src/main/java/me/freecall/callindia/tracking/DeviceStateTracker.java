/*
 * Collects device signals and folds them into bit flags in getRiskFlags. Bit 1 is set when the
 * last three recorded points are identical, and bit 2 when no step sensors exist. Bit 4 is set
 * when updateBattery has read the same battery current more than three times in a row. Points and
 * battery readings only count if callers feed addPoint and updateBattery regularly.
 */
package me.freecall.callindia.tracking;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import me.freecall.callindia.CallIndiaApplication;

public class DeviceStateTracker {

    protected ArrayList<Point> recentPoints = new ArrayList<>();

    protected int sensorCount = -1;

    protected int batteryLevel = -99999;
    protected long stableCount = 0;

    protected DeviceStateTracker() {

    }

    protected static DeviceStateTracker instance;

    public static DeviceStateTracker getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceStateTracker();
        }

        return instance;
    }

    public static DeviceStateTracker peekInstance()
    {
        return instance;
    }

    /**
     * Keeps a sliding window of the three newest points, dropping the oldest first.
     */
    public synchronized void addPoint(int x, int y)
    {
        if (recentPoints.size() == 3)
        {
            recentPoints.remove(0);
        }

        recentPoints.add(new Point(x, y));
    }

    /**
     * Reads BATTERY_PROPERTY_CURRENT_NOW, the instantaneous current, into batteryLevel. -99999
     * marks no reading (no service, or a release before Lollipop) and leaves the counters alone.
     */
    public void updateBattery()
    {
        int currentLevel = -99999;
        BatteryManager mgr = (BatteryManager)
                CallIndiaApplication.getContext().getSystemService(
                        Context.BATTERY_SERVICE);

        if (mgr != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                currentLevel = mgr.getIntProperty(
                        BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
        }

        if (currentLevel != -99999)
        {
            // Counts repeats: readings 5, 5, 5, 5, 5 leave stableCount at 4, which sets bit 4. Any
            // change resets it to 0.
            if (batteryLevel == currentLevel)
            {
                stableCount++;
            }
            else
            {
                batteryLevel = currentLevel;
                stableCount = 0;
            }
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public synchronized Point getLastPoint()
    {
        if (recentPoints.size() == 0)
        {
            return null;
        }

        return recentPoints.get(
                recentPoints.size() - 1);
    }

    public int getSensorCount()
    {
        // -1 means not yet computed. The count of step counter plus step detector sensors is
        // cached. It stays -1 if no SensorManager is available, so bit 2 is then not set.
        if (sensorCount == -1)
        {
            SensorManager mgr = (SensorManager)
                    CallIndiaApplication.getContext().getSystemService(
                            Context.SENSOR_SERVICE);

            if (mgr != null)
            {
                List<Sensor> list = mgr.getSensorList(Sensor.TYPE_STEP_COUNTER);
                sensorCount = list.size();

                list = mgr.getSensorList(Sensor.TYPE_STEP_DETECTOR);
                sensorCount += list.size();
            }
        }
        return sensorCount;
    }

    public int getRiskFlags()
    {
        int result = 0;

        synchronized(this) {
            if (recentPoints.size() == 3) {
                Point first = recentPoints.get(0);
                Point second = recentPoints.get(1);
                Point third = recentPoints.get(2);

                if (first.equals(second) && first.equals(third)) {
                    result |= 1;
                }
            }
        }

        if (getSensorCount() == 0)
        {
            result |= 2;
        }

        if (stableCount > 3)
        {
            result |= 4;
        }

        return result;
    }
}
