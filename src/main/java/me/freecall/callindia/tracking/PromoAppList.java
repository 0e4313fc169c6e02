/*
 * Holds the list of promoted apps parsed from a JSON array, guarded by the instance lock so load
 * and readers do not overlap. ensureInstance must run before getInstance, which otherwise returns
 * null.
 */
package me.freecall.callindia.tracking;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoAppList {

    public class PromoApp
    {
        public String iconUrl;
        public String title;
        public String description;
        public String packageName;
    }

    private List<PromoApp> apps = new ArrayList<>();

    private static PromoAppList instance = null;
    private PromoAppList()
    {

    }

    public static void ensureInstance()
    {
        if (instance == null)
        {
            instance = new PromoAppList();
        }
    }

    public static PromoAppList getInstance()
    {
        return instance;
    }

    /**
     * Replaces the whole list. A null or empty array leaves it empty, and an entry missing desc,
     * title, icon or package is skipped on its own.
     */
    public void load(JSONArray data)
    {
        synchronized (this)
        {
            apps.clear();

            if (data != null && data.length() != 0)
            {
                for (int i = 0; i < data.length(); i++)
                {
                    try {
                        JSONObject obj = data.getJSONObject(i);

                        PromoApp app = new PromoApp();

                        app.description = obj.getString("desc");
                        app.title = obj.getString("title");
                        app.iconUrl = obj.getString("icon");
                        app.packageName = obj.getString("package");

                        apps.add(app);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns a new list holding the same PromoApp objects, so callers can iterate it while load
     * runs.
     */
    public List<PromoApp> getApps()
    {
        List<PromoApp> clone = new ArrayList<>();

        synchronized (this) {
            for (int i = 0; i < apps.size(); i++) {
                clone.add(apps.get(i));
            }
        }

        return clone;
    }

    public synchronized boolean hasApps()
    {
        return apps.size() > 0;
    }
}
