package com.lorralio.chebhossam;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the activities named in R.array.activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at index; the app's name for -1 or an index the list does not hold.
     */
    public static String getTitle(final Context context, final int index) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classes.length)) {
            try {
                final ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return context.getPackageManager().getActivityInfo(component, 0).loadLabel(context.getPackageManager()).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                // fall back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}
