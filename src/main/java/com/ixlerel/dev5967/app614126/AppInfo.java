/*
 * Looks up the application's name, either from a label string resource or, when there is none,
 * from the label the package manager loads.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the application label from the manifest, 0 when the label is not a
     * resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app name from the given string resource; with 0 the label the package manager shows.
     */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        // labelRes is 0 when the manifest gives the label as plain text, so loadLabel supplies
        // that text instead.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
