package org.landeren.tvusb.tests;

import android.content.Context;

public class Utils {

    /**
     * Converts dp to whole pixels for the context's screen density, rounded to the nearest pixel.
     */
    public static int convertDpToPixel(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 3 dp is 4.5, which rounds to 5 px.
        return Math.round(dp * density);
    }
}
