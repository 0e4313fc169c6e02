package me.freecall.callindia.notice;

/**
 * A cloud notice as the server sends it (JSON keys are the field names), filled by Gson.
 * Texts default to "" so a missing key never leaves them null.
 */
public class Notice {
    public int id;
    public String title = "";
    public String message = "";
    public String positiveText = "";
    public String negativeText = "";
    // 1: open the url in target, 2: open the market page of the package in target
    public int type;
    public String target = "";
    // 1: exit the app after the secondary button
    public int showAgain;
    // exclusive lower and inclusive upper app version code
    public int[] range;
    public int repeatMinutes;
}
