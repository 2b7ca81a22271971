/*
 * Answers package questions through the context's PackageManager. Every query goes through
 * getPackageInfo, which turns a lookup failure into null, so callers see 0 or false instead of an
 * exception.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the apps installed on the device: install and update times, presence.
 */
public final class AppPackageHelper {
    private final Context context;

    public interface PackageNamesCallback {
        void onPackageNamesReady(List<String> packageNames);
    }

    public AppPackageHelper(Context context) {
        this.context = context;
    }

    /** First install time of the package, 0 when it is not installed. */
    public long getFirstInstallTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        // A value of 0 means both "not installed" and "lookup failed"; callers cannot tell these
        // apart.
        return info != null ? info.firstInstallTime : 0;
    }

    /** Last update time of the package, 0 when it is not installed. */
    public long getLastUpdateTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info != null ? info.lastUpdateTime : 0;
    }

    /** True when the package is installed. */
    public boolean isInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    /** Hands the installed packages among {@code packageNames} to the callback. */
    public void filterInstalledPackages(List<String> packageNames, PackageNamesCallback callback) {
        List<String> installed = new ArrayList<>();
        // Checks each name with its own PackageManager lookup, in input order; duplicates in the
        // input are kept as duplicates in the output.
        for (String packageName : packageNames) {
            if (isInstalled(packageName)) {
                installed.add(packageName);
            }
        }
        // The callback runs synchronously on the caller's thread, and runs with an empty list when
        // nothing matches or the input is empty.
        callback.onPackageNamesReady(installed);
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            // Flags 0 ask for the basic PackageInfo only, which is enough for the install and
            // update times.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
