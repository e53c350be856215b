/*
 * Answers one device query at a time: getDeviceInfo switches on the requested SystemInfoType and
 * returns the answer as a string. The answer comes from the default Locale or TimeZone, the
 * Context's configuration, Build fields, the Runtime, or ActivityManager memory figures read by
 * the two private helpers. Any exception, or a type no case handles, falls through to an empty
 * string, so callers never get null from it.
 */
package com.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SystemInfoHelper {

    /**
     * A null systemInfoType makes the switch throw, and the catch below turns that into the empty
     * string; the context is used only for the country code and memory cases.
     */
    public static String getDeviceInfo(Context context, SystemInfoType systemInfoType) {
        try {
            switch (systemInfoType) {
                case DEVICE_LANGUAGE:
                    return Locale.getDefault().getDisplayLanguage();

                case DEVICE_TIME_ZONE:
                    return TimeZone.getDefault().getID();

                case DEVICE_LOCAL_COUNTRY_CODE:
                    return context.getResources().getConfiguration().locale.getCountry();

                case DEVICE_CURRENT_DATE_TIME:
                    // The Calendar's epoch milliseconds do not depend on the zone it is built
                    // with, so this and the next case give whole Unix seconds by integer division,
                    // e.g. 1234567 ms gives 1234.
                    return (String.valueOf(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTimeInMillis() / 1000));

                case DEVICE_CURRENT_DATE_TIME_ZERO_GMT:
                    return (String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT+0"), Locale.getDefault()).getTimeInMillis() / 1000));

                case DEVICE_HARDWARE_MODEL:
                    return (getDeviceName());

                case DEVICE_NUMBER_OF_PROCESSORS:
                    return String.valueOf(Runtime.getRuntime().availableProcessors());

                case DEVICE_LOCALE:
                    return Locale.getDefault().getISO3Country();

                case DEVICE_TOTAL_MEMORY:
                    return (String.valueOf(getTotalMemory(context)));

                case DEVICE_FREE_MEMORY:
                    return (String.valueOf(getFreeMemory(context)));

                case DEVICE_USED_MEMORY:
                    // Each helper takes its own memory snapshot, so this is total minus free from
                    // two reads, in whole MiB; a failed read contributes 0.
                    return (String.valueOf(getTotalMemory(context) - getFreeMemory(context)));

                case DEVICE_MANUFACTURE:
                    return (Build.MANUFACTURER);

                case DEVICE_VERSION:
                    return String.valueOf(Build.VERSION.SDK_INT);
                default:
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static long getTotalMemory(Context context) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Integer division by 1024*1024 gives whole MiB and drops the remainder; 0 comes back
            // if the service lookup or the read throws.
            return mi.totalMem / 1048576L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static long getFreeMemory(Context context) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.availMem / 1048576L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix test avoids repeating the maker; otherwise both are joined
        // with no separator, e.g. maker "Abc" and model "X1" give "AbcX1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + model;
        }
    }
}
