/*
 * Holds a process-wide list of countries and looks countries up by name or by dial code.
 * getInstance(Context) must run first, because getFlag and the lookups reach the context through
 * the static instance. start() fills the list. Until start() runs, getCountries is empty,
 * getCountryCode returns "" and findCountry returns null.
 */
package me.freecall.callindia.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import me.freecall.callindia.util.AssetBitmapLoader;

/**
 * The countries the app calls, read from assets/countries.csv (name,iso,dial code,flag asset).
 * A country code in this app is the dial code without "+", e.g. "91" for India.
 */
public class CoreServices {

    /**
     * One CSV row, kept as trimmed text. The dial code is not checked to be numeric.
     */
    public static class CountryInfo {
        public String name;
        public String iso;
        public String dialCode;
        public String flagPath;

        public Bitmap getFlag() {
            // Decodes the bitmap again on every call from the context that getInstance(Context)
            // stored.
            return AssetBitmapLoader.loadAssetBitmap(instance.context, flagPath);
        }
    }

    protected static CoreServices instance;

    protected Context context;
    protected List<CountryInfo> countries = new ArrayList<CountryInfo>();

    protected CoreServices(Context context) {
        // Holds the application context so the singleton never keeps an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first callers cannot build two instances; once built, the context
     * argument of later calls is ignored.
     */
    public static synchronized CoreServices getInstance(Context context) {
        if (instance == null)
            instance = new CoreServices(context);
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static CoreServices getInstance() {
        return instance;
    }

    public void start() {
        // Rows are collected in a local list and assigned at the end, so readers see the old list
        // or the new one, never a half-built one; calling start again replaces the list.
        List<CountryInfo> list = new ArrayList<CountryInfo>();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("countries.csv"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on plain commas, so "India,IN,91,in.png" gives name India, iso IN, dial
                // code 91. Rows with fewer than four fields are skipped and extra fields are
                // ignored.
                String[] parts = line.split(",");
                if (parts.length < 4)
                    continue;
                CountryInfo ci = new CountryInfo();
                ci.name = parts[0].trim();
                ci.iso = parts[1].trim();
                ci.dialCode = parts[2].trim();
                ci.flagPath = parts[3].trim();
                list.add(ci);
            }
            reader.close();
        } catch (IOException e) {
        }
        // After an IOException the rows read before the failure are still published.
        countries = list;
    }

    public List<CountryInfo> getCountries() {
        return countries;
    }

    // the dial code of the named country, "" when it is unknown
    public String getCountryCode(String countryName) {
        for (CountryInfo ci : countries) {
            // Case-insensitive; when names repeat, the first row wins.
            if (ci.name.equalsIgnoreCase(countryName))
                return ci.dialCode;
        }
        return "";
    }

    // code is a dial code as stored by CountrySelectActivity; null when unknown
    public CountryInfo findCountry(String code) {
        for (CountryInfo ci : countries) {
            // Exact match, so "91" matches but "+91" does not; a null code matches nothing.
            if (ci.dialCode.equals(code))
                return ci;
        }
        return null;
    }
}
