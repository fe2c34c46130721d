package org.landeren.tvusb.interfaces;

/**
 * Receives the response of a connector request, with or without the URL it came from.
 */
public interface TaskListener {
    void onConnectorReturn(String retVal, String mURL);
    void onConnectorReturn(String retVal);
}
