package org.landeren.tvusb.interfaces;

/**
 * Receives the response of a connector request, with or without the tag it was sent with.
 */
public interface TaskListener {
    void onConnectorReturn(String result, String tag);
    void onConnectorReturn(String result);
}
