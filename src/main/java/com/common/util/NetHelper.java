/*
 * Answers two questions: whether the context reports a connected active network, and whether a
 * string is a dotted IPv4 address.
 */
package com.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetHelper {

    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A dotted IPv4 address: four numbers of 0 to 255.
     */
    public static boolean isValidIP(String ip) {
        if (ip == null)
            return false;
        // Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts and then fails on the
        // empty one.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3)
                return false;
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i)))
                    return false;
            }
            // A part has at most three digits, so parseInt cannot overflow; "256" fails here,
            // while "010" passes as 10.
            if (Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }
}
