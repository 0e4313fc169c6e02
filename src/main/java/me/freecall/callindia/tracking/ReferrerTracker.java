/*
 * Reads the Play install referrer once per install and extracts an install source and a numeric
 * referral code. start connects the InstallReferrerClient unless AppInitializer already marks the
 * referrer as checked. On a successful setup, processReferrer parses the string, saves the source
 * in AppConfig, stores a valid code in AppInitializer and calls the listener.
 */
package me.freecall.callindia.tracking;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.AppInitializer;

public class ReferrerTracker
{
    public interface ReferrerListener
    {
        void onReferrerReady();
    }

    protected Context context;
    protected InstallReferrerClient referrerClient;
    protected ReferrerListener listener = null;

    public ReferrerTracker(Context context)
    {
        this.context = context;
    }

    public void start()
    {
        if (AppInitializer.getInstance().isReferrerChecked())
        {
            return;
        }

        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK proceeds; other codes leave the flag unset so a later start() tries
                // again.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
                {
                    processReferrer();
                }
                // The connection is closed after the single read, whatever the response code.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    protected void processReferrer()
    {
        try {
            String code = null;
            String source = null;

            // If this call throws RemoteException, the checked flag below is not set, so a later
            // start() reads again.
            String referrer = referrerClient.getInstallReferrer().getInstallReferrer();

            // mark the referrer as checked
            AppInitializer.getInstance().setReferrerChecked();

            if (referrer != null && referrer.length() > 0)
            {
                // Query form: fields are split on '&', and only utm_source and uid are read. For
                // example, "utm_source=google-play&uid=1234567" gives source "google-play" and
                // code "1234567". Fields without '=' or starting with it are ignored.
                if (referrer.indexOf("&") >= 0 || referrer.indexOf("=") >= 0)
                {
                    String[] fields = referrer.split("&");
                    if (fields != null) {
                        for (int i = 0; i < fields.length; i++)
                        {
                            if (fields[i].length() > 0)
                            {
                                int idx = fields[i].indexOf("=");
                                if (idx > 0 && idx <= fields[i].length())
                                {
                                    String name = fields[i].substring(0, idx);

                                    if (name.equals("utm_source"))
                                    {
                                        source = fields[i].substring(idx + 1);
                                    }
                                    else if (name.equals("uid"))
                                    {
                                        code = fields[i].substring(idx + 1);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Otherwise, an underscore after the first character splits the source from
                    // the code, so "fb_1234567" gives source "fb" and code "1234567".
                    int idx = referrer.indexOf("_");
                    if (idx > 0)
                    {
                        source = referrer.substring(0, idx);
                        code = referrer.substring(idx + 1);
                    }
                    else
                    {
                        // the whole referrer is taken as the code
                        code = referrer;
                    }
                }
            }

            // The literal "(not%20set)" is not saved as a source.
            if (source != null && source.length() > 0 &&
                    !source.equals("(not%20set)"))
            {
                AppConfig.getInstance().setInstallSource(source).save();
            }

            // Codes failing isValidCode are dropped, so only a valid code is stored and notifies
            // the listener.
            if (!isValidCode(code))
            {
                code = null;
            }

            if (code != null && code.length() > 0)
            {
                AppInitializer.getInstance(context).setReferrerCode(code);
                notifyListener();
            }
        }
        catch(RemoteException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts 6 to 11 ASCII digits: "12345" and "123456789012" are rejected, while "123456"
     * passes.
     */
    protected boolean isValidCode(String code)
    {
        if (null == code || code.length() == 0)
        {
            return false;
        }

        if (code.length() <= 5 || code.length() >= 12)
        {
            return false;
        }

        char[] chars = code.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] < '0' || chars[i] > '9')
            {
                return false;
            }
        }

        return true;
    }

    public synchronized void setListener(ReferrerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Synchronized with setListener; called from processReferrer inside the referrer setup
     * callback.
     */
    public synchronized void notifyListener()
    {
        if (listener != null)
        {
            listener.onReferrerReady();
        }
    }

}
