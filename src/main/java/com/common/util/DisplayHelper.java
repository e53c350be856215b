package com.common.util;

import com.example.jphd.App;

/**
 * Screen sizes for code that has no Context; it reads the App instance's resources.
 */
public class DisplayHelper {

    public static int dp2px(float dp) {
        // The +0.5 rounds positive values to the nearest pixel: 3 dp at density 1.5 is 4.5, which
        // gives 5.
        return (int) (dp * App.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float getDimensPixel(int resId) {
        return App.getInstance().getResources().getDimension(resId);
    }

    public static int height() {
        return App.getInstance().getResources().getDisplayMetrics().heightPixels;
    }
}
