package me.freecall.callindia.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects that cannot go in an Intent (ads, listeners) from a provider to the screen it
 * starts.
 */
public class AdCache {

    private static final AdCache instance = new AdCache();

    private final Map<String, Object> objects = new HashMap<>();

    public static AdCache getInstance() {
        return instance;
    }

    public synchronized void put(String key, Object value) {
        objects.put(key, value);
    }

    public synchronized Object get(String key) {
        return objects.get(key);
    }
}
