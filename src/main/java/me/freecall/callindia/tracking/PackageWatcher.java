/*
 * Listens for newly installed packages and reports two specific package names to CallCore once
 * each. The receiver is registered when the instance is first created. A matching install is
 * stored in pendingPackage and reported. When the core answers event 16 with status 0, a marker
 * file is written so later installs of that package are not reported again.
 */
package me.freecall.callindia.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;
import me.freecall.callindia.util.InternalFileUtils;

public class PackageWatcher implements CallCoreListener {

    protected boolean registered = false;

    protected static PackageWatcher instance;

    public static PackageWatcher getInstance()
    {
        if (instance == null)
        {
            instance = new PackageWatcher();
            // The "package" data scheme is needed for ACTION_PACKAGE_ADDED broadcasts to match
            // this filter.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            CallIndiaApplication.getContext().registerReceiver(instance.packageReceiver, filter);
            instance.registered = true;
        }

        return instance;
    }

    protected PackageWatcher()
    {

    }

    /**
     * Single slot: a second matching install before the core answers replaces the first, and
     * onCoreEvent acts on whichever package is stored.
     */
    protected String pendingPackage = "";

    protected final BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED))
            {
                String pkg = intent.getData().getSchemeSpecificPart();

                if (pkg != null)
                {
                    // The marker file checked here is the one onCoreEvent creates for this package
                    // after a successful report.
                    if (pkg.equals("me.freecall.callglobal") &&
                            !InternalFileUtils.fileExists(
                                "153676387e23d8e4f0e9d736"))
                    {
                        pendingPackage = pkg;
                        // Registers for event 16 before reporting, so the answer can be handled.
                        CallCore.getInstance().addListener(PackageWatcher.this);
                        CallCore.getInstance().reportInstalledPackage(pendingPackage);
                    }
                    else if (pkg.equals("net.whatscall.freecall") &&
                            !InternalFileUtils.fileExists(
                                    "153e69ikw9hp923cv10"))
                    {
                        pendingPackage = pkg;
                        CallCore.getInstance().addListener(PackageWatcher.this);
                        CallCore.getInstance().reportInstalledPackage(pendingPackage);
                    }
                }
            }
        }
    };

    @Override
    public void onCoreEvent(int key, int status, Bundle data) {
        if (key == 16)
        {
            // Only status 0 writes the marker. Any other status leaves it missing, so a later
            // install of the same package is reported again.
            if (status == 0)
            {
                if (pendingPackage.equals("me.freecall.callglobal"))
                {
                    InternalFileUtils.deleteFile(
                            "152ab6387e83d2e1f09d726");
                    InternalFileUtils.createFile(
                            "153676387e23d8e4f0e9d736");
                }
                else if (pendingPackage.equals("net.whatscall.freecall"))
                {
                    InternalFileUtils.deleteFile(
                            "152e69ikw9hp923cv10");
                    InternalFileUtils.createFile(
                            "153e69ikw9hp923cv10");
                }
            }
        }
    }

    @Override
    public boolean acceptsEvent(int key, int status) {
        if (key == 16)
        {
            return true;
        }

        return false;
    }
}
