package org.landeren.tvusb.interfaces;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface DMListener {
    /**
     * Callback overloads; which one fires depends on the kind of result the download produced.
     */
    void onDMFinished(Bitmap bitmap, String fileID, String fragmentID);
    void onDMFinished(Bundle result);
    /**
     * An upload's reply, with the type, favourite flag, genre and session id it was sent with.
     */
    void onDMFinished(String result, String type, boolean isFave, String genre, int sessionID);
}
