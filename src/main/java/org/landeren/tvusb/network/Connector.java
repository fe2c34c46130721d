package org.landeren.tvusb.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.contents.WorldTVContent;
import org.landeren.tvusb.interfaces.TaskListener;

/**
 * Sends one request to the server and hands the reply body to its listener. execute(json) replies
 * through onConnectorReturn(body), execute(json, tag) through onConnectorReturn(body, tag). With
 * the tag HomeActivity.WORLDTV the first parameter is a search word instead: the cached world
 * channels whose titles contain it are stored as the world TV search result, and no request is
 * sent.
 */
public class Connector extends AsyncTask<String, Void, String> {

    private TaskListener mListener;
    private String mTag;

    public Connector(TaskListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // With one parameter mTag stays null, and that null selects the one-argument callback in
        // onPostExecute.
        if (params.length > 1) {
            mTag = params[1];
        }
        // The world search only reads the cache, so it sends no request and reports "" as the
        // result.
        if (HomeActivity.WORLDTV.equals(mTag)) {
            searchWorldTV(params[0]);
            return "";
        }
        return post(params[0]);
    }

    /**
     * Posts data as the inputValue form field, as DownloadManager's upload thread does. A failed
     * request gives "", so the caller's unpack fails into its own error branch.
     */
    private String post(String data) {
        try {
            URL url = new URL(MainActivity.SERVER_ADDRESS);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The JSON is form-encoded: {"a":1} is sent as inputValue=%7B%22a%22%3A1%7D.
            byte[] dataBytes = ("inputValue=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the bytes written below, or the request fails.
            urlConnection.setFixedLengthStreamingMode(dataBytes.length);
            OutputStream os = urlConnection.getOutputStream();
            os.write(dataBytes);
            os.close();
            // A non-200 status gives "", the same as an exception.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 4096);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so reply lines are joined without separators. Cancelling
            // stops the loop and returns the partial body.
            while ((line = rd.readLine()) != null && !isCancelled()) {
                sb.append(line);
            }
            rd.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e("Connector", "error is: " + e.toString());
            return "";
        }
    }

    private void searchWorldTV(String text) {
        ArrayList<TVContent> found = new ArrayList<>();
        WorldTVContent world = ContentCache.getCache().getWorldTVArray();
        // Both sides are lowercased, so matching ignores case. An empty word matches every titled
        // channel, and a missing cache stores an empty list.
        String word = text.toLowerCase();
        for (int i = 0; world != null && i < world.getSize(); i++) {
            for (TVContent tv : world.getWorldTV(i)) {
                if (tv.getTitle() != null && tv.getTitle().toLowerCase().contains(word)) {
                    found.add(tv);
                }
            }
        }
        ContentCache.getCache().setWorldTVSearch(found);
    }

    @Override
    protected void onPostExecute(String result) {
        // The tag decides which callback runs; it is null unless execute was given a second
        // parameter.
        if (mTag == null) {
            mListener.onConnectorReturn(result);
        } else {
            mListener.onConnectorReturn(result, mTag);
        }
    }
}
