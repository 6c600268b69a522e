/*
 * Answers questions the host app's setup raises, through PackageManager and ConnectivityManager.
 * Each call reads fresh system state and keeps nothing between calls. getMetaData and
 * checkActivity log lookup failures and return null or false instead of throwing.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks on the host app: its manifest meta-data, activities, permissions, and the network.
 */
public class SysUtils {
    private static final String TAG = "SysUtils";

    /**
     * Returns the application meta-data value as text (numbers too), or null when absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            Object value = metaData.get(key);
            // Bundle.get returns the stored object, so numeric or boolean meta-data comes back as
            // text: 5 becomes "5" and true becomes "true".
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            KTLog.e(TAG, "getMetaData failed for " + key, e);
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network counts; one that exists but is still connecting gives false.
        return info != null && info.isConnected();
    }

    /**
     * Returns true when the host manifest declares an activity with this class name.
     */
    public static boolean checkActivity(Context context, String className) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities == null) {
                return false;
            }
            for (ActivityInfo activity : info.activities) {
                // ActivityInfo.name holds the fully qualified class name, so className must be
                // qualified too, for example a.b.MainActivity rather than MainActivity.
                if (activity.name.equals(className)) {
                    return true;
                }
            }
        } catch (Exception e) {
            KTLog.e(TAG, "checkActivity failed for " + className, e);
        }
        return false;
    }

    /**
     * Returns the given permissions that the host does not hold; empty when all are present.
     */
    public static List<String> checkPerssion(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        if (permissions == null) {
            return missing;
        }
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        for (String permission : permissions) {
            // Each permission is checked against the host package. The result keeps the order of
            // the input, and an empty array gives an empty list.
            if (pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
