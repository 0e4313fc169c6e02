package me.freecall.callindia.ads;

/**
 * Told by a native ad screen that it closed; data is the ad it showed.
 */
public interface AdLoadListener {

    void onNativeClosed(Object data);
}
