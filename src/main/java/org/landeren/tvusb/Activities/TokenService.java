/*
 * Runs a self-repeating handler message on the main thread. Each start with msg 1 stores the
 * domain and token and restarts the chain. Each handled message queues the next one 900000 ms (15
 * × 60 × 1000) ahead and then posts the Welcome request through a Connector. Replies reach the two
 * empty listener methods and are dropped, so nothing here reacts to an expired token. The chain
 * ends only when the service stops and onDestroy clears the queue.
 */
package org.landeren.tvusb.Activities;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

/**
 * Keeps the session alive while an external player has the screen. Started with msg 1 (and the
 * domain and access token) it sends the same "Welcome" request as the players every 15 minutes;
 * started with msg 0, when the app comes back, it stops.
 */
public class TokenService extends Service implements TaskListener, Handler.Callback {

    private static final int UPDATE_TOKEN_MESSAGE = 4;
    private Handler mHandler = new Handler(this);
    private JSONParser mJsonParser = new JSONParser();
    private String mDomain = "";
    private String mAccessToken = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any msg other than 1, including a missing extra read as 0, stops the
        // service.
        if (intent != null && intent.getIntExtra("msg", 0) == 1) {
            mDomain = intent.getStringExtra("domain");
            mAccessToken = intent.getStringExtra("access");
            // Clearing first keeps a second start from running two message chains side by side.
            mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
            mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == UPDATE_TOKEN_MESSAGE) {
            mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 900000);
            // The same parser is reused every round, so the pairs from the last request must be
            // cleared.
            mJsonParser.reset();
            mJsonParser.addPair("Domain", mDomain);
            mJsonParser.addPair("Latitude", "");
            mJsonParser.addPair("Longitude", "");
            mJsonParser.addPair("MethodName", "Welcome");
            mJsonParser.addPair("TokenID", mAccessToken);
            new Connector(this).execute(mJsonParser.getJSON(), "check");
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectorReturn(String result, String tag) {
    }

    @Override
    public void onConnectorReturn(String result) {
    }
}
