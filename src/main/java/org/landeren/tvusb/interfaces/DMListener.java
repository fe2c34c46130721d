package org.landeren.tvusb.interfaces;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface DMListener {
    /**
     * Callback overloads; which one fires depends on the kind of result the download produced.
     */
    void onDMFinished(Bitmap result, String cover, String url);
    void onDMFinished(Bundle result);
    /**
     * Code is passed along with the result string; its meaning is set by the caller.
     */
    void onDMFinished(String retval, String url, boolean isNetwork, String tmdbCover, int code);
}
