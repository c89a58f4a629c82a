/*
 * Turns the app's label resource, read from its ApplicationInfo, into text; callers pass the code
 * from getBrandCode straight into getBrandName.
 */
package com.velvalin.ringtonessamsung;

import android.content.Context;

/** The app's name, which a shared text carries when it names no track. */
public class AppBrandResolver {
    /** The string resource of the app's name. */
    public static int getBrandCode(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getBrandName(final Context context, final int brandCode) {
        return context.getString(brandCode);
    }
}
