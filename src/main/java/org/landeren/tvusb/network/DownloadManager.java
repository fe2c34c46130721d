/*
 * Runs image downloads, playlist downloads and form uploads on background threads and reports each
 * result to one listener through a Handler. Download requests wait in a ring buffer of 50 and run
 * in up to 20 slots at once, while uploads start at once in one of 40 slots. Each worker posts a
 * Message carrying its slot index and itself. handleMessage checks that the slot still holds that
 * thread, calls the listener, frees the slot and refills download slots from the queue. Playlists
 * are parsed from M3U text into TV channel objects with favorites marked from a local file, and
 * images are decoded into Bitmaps, optionally resized and faded.
 */
package org.landeren.tvusb.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.contents.Content;
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.contents.WorldTVContent;
import org.landeren.tvusb.interfaces.DMListener;

/**
 * Used as a single shared instance. As the Handler's callback, it receives every message its
 * worker threads send.
 */
public class DownloadManager implements Handler.Callback
{
    /**
     * These codes travel in Message.what. The upload thread sends JSON_RETURN both for a server
     * reply and, with an empty body, after an exception.
     */
    private static final int FINISHED = 1;
    /**
     * OBJECT_RETURN below has the same value, 2, so a playlist result is handled by the ON_GOING
     * branch of handleMessage. FINISHED and FILE_RETURN are both 1.
     */
    private static final int ON_GOING = 2;
    private static final int CANCELED = 4;
    private static final int JSON_RETURN = 0;
    private static final int FILE_RETURN = 1;
    private static final int OBJECT_RETURN = 2;
    /**
     * These strings are keys into the Bundle that a worker attaches to its Message.
     */
    public static final String FAVE_DOWNLOADED = "fave_downloaded";
    public static final String OBJECT_DOWNLOADED = "object_downloaded";
    public static final String IMAGE_DOWNLOAD  = "image_downloaded";
    public static final String WORLD_FAVE_LIST = "worldFaveList";
    public static final String JSON_DOWNLOAD = "json";
    /**
     * Counts the non-null entries in mOnGoingDownloads. startDownload relies on this to know a
     * free slot exists whenever the count is below mMaxSimDownloads.
     */
    private int mCurrentDownloadCount = 0;
    /**
     * Handler(Callback) binds to the Looper of the thread that builds the manager, so
     * handleMessage and every listener callback run on that thread. That thread must have a
     * Looper.
     */
    private Handler mHandler = new Handler(this);
    private int mMaxSimDownloads = 20;
    private int mMaxSimUploads = 40;
    private DMListener mListener;
    /**
     * Holds at most 50 waiting downloads. Adding to a full queue drops the oldest waiting entry.
     */
    private DownloadQueue queue = new DownloadQueue(50);
    private DownloadObject[] mOnGoingDownloads;
    private UploadObject[] mOnGoingUploads;
    /**
     * The single instance created by getDownloadManager.
     */
    private static DownloadManager downloadManager;

    /**
     * Field initializers run before this body, so the slot arrays get 20 and 40 entries.
     */
    private DownloadManager()
    {
        mOnGoingDownloads = new DownloadObject[mMaxSimDownloads];
        mOnGoingUploads = new UploadObject[mMaxSimUploads];
    }

    /**
     * Creates the instance on the first call only. Every call replaces the listener, so only the
     * most recent caller receives callbacks.
     */
    public static DownloadManager getDownloadManager(DMListener listener)
    {
        if (downloadManager == null)
            downloadManager = new DownloadManager();
        downloadManager.mListener = listener;
        return downloadManager;
    }

    /**
     * Interrupts all work and empties the slots. The replacement queue holds mMaxSimDownloads
     * entries (20), not the 50 set at construction.
     */
    private void resetManager()
    {
        stopDownload();
        mOnGoingDownloads = new DownloadObject[mMaxSimDownloads];
        queue = new DownloadQueue(mMaxSimDownloads);
    }

    /**
     * Moves queued downloads into free slots until the queue is empty or all 20 slots are busy.
     * Each pop is started on a new thread at once.
     */
    private void startDownload()
    {
        while (!queue.isEmpty() && mCurrentDownloadCount < mMaxSimDownloads)
        {
            // The first null slot is taken. The break leaves the for loop after a single pop, and
            // the while condition is then checked again.
            for (int j = 0; j < mMaxSimDownloads; j++)
            {
                if (mOnGoingDownloads[j] == null)
                {
                    mOnGoingDownloads[j] = queue.pop();
                    // downloadID is set to the slot index before start(), so the running thread
                    // reports the right slot in arg1.
                    mOnGoingDownloads[j].thread = new DownloadThread(mOnGoingDownloads[j], mHandler);
                    mOnGoingDownloads[j].downloadID = j;
                    mOnGoingDownloads[j].thread.start();
                    mCurrentDownloadCount++;
                    break;
                }
            }
        }
    }

    /**
     * Only interrupts the worker threads, which check isInterrupted while reading. Nulling a slot
     * makes handleMessage ignore any message the old thread still sends, because msg.obj no longer
     * matches.
     */
    public void stopDownload()
    {
        if (mCurrentDownloadCount > 0)
        {
            for (int i=0; i < mMaxSimDownloads; i++)
            {
                if (mOnGoingDownloads[i] != null && mOnGoingDownloads[i].thread != null)
                {
                    mOnGoingDownloads[i].thread.interrupt();
                    // The count is decremented together with clearing the slot, which keeps it
                    // equal to the number of busy slots.
                    mOnGoingDownloads[i] = null;
                    mCurrentDownloadCount--;
                }
            }
        }

        // Uploads have no counter, so every busy upload slot is checked.
        for (int i = 0; i < mMaxSimUploads; i++)
        {
            if (mOnGoingUploads[i] != null && mOnGoingUploads[i].thread != null)
            {
                mOnGoingUploads[i].thread.interrupt();
                mOnGoingUploads[i] = null;
            }
        }
    }

    /**
     * Queues a playlist download. The playlist URL becomes the id, and its hash names the local
     * favorites file that the thread reads.
     */
    public void addSpecialDownload(String url, String key, String fragmentID, String playListURL)
    {
        DownloadObject tmp = new DownloadObject(url, key, fragmentID, null);
        tmp.id = playListURL;
        tmp.deSerialize = true;
        queue.add(tmp);
        startDownload();
    }

    /**
     * Same as the five-argument form with an empty genre.
     */
    public void addUpload(String data, String type, boolean isfave, int sessionID)
    {
        addUpload(data, type, isfave, "", sessionID);
    }

    /**
     * Starts the upload in the first free slot. If all 40 slots are busy, the request is neither
     * started nor reported.
     */
    public void addUpload(String data, String type, boolean isfave, String genre, int sessionID)
    {
        for (int i = 0; i < mMaxSimUploads; i++)
        {
            if (mOnGoingUploads[i] == null)
            {
                // The thread receives the slot index i, so its reply addresses this slot in
                // handleMessage.
                mOnGoingUploads[i] = new UploadObject(type, isfave, new UploadThread(data, i, mHandler), genre, sessionID);
                mOnGoingUploads[i].thread.start();
                return;
            }
        }
    }

    /**
     * Queues an image download. The Bitmap comes back through onDMFinished together with key and
     * fragmentID.
     */
    public void addDownload(String url, String key, String fragmentID, boolean needsResize, boolean needsAlpha)
    {
        queue.add(new DownloadObject(url, key, fragmentID, null, needsResize, needsAlpha));
        startDownload();
    }

    /**
     * arg1 is always the slot index set by the sender. Each branch clears that slot after
     * notifying the listener, then refills freed download slots from the queue. msg.obj is the
     * sending thread: a result from a thread that stopDownload has already dropped from its slot
     * is skipped.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        // Image result. The Bitmap stored under IMAGE_DOWNLOAD goes to the listener with the
        // fileID and fragmentID recorded when the download was queued.
        if (msg.what == FINISHED && mOnGoingDownloads[msg.arg1] != null && mOnGoingDownloads[msg.arg1].thread == msg.obj)
        {
            Bitmap tmp = msg.getData().getParcelable(IMAGE_DOWNLOAD);
            mListener.onDMFinished(tmp,
                                   mOnGoingDownloads[msg.arg1].fileID,
                                   mOnGoingDownloads[msg.arg1].fragmentID);
            mOnGoingDownloads[msg.arg1] = null;
            mCurrentDownloadCount--;
        }
        else if (msg.what == JSON_RETURN && mOnGoingUploads[msg.arg1] != null && mOnGoingUploads[msg.arg1].thread == msg.obj)
        {
            // Upload reply. The body is an empty string after a failure, and the listener also
            // gets the type, favorite flag, genre and session given to addUpload.
            mListener.onDMFinished(msg.getData().getString(JSON_DOWNLOAD),
                                  mOnGoingUploads[msg.arg1].type,
                                  mOnGoingUploads[msg.arg1].isFave,
                                  mOnGoingUploads[msg.arg1].genre,
                                  mOnGoingUploads[msg.arg1].sessionID);
            mOnGoingUploads[msg.arg1] = null;
        }
        else if (msg.what == ON_GOING && mOnGoingDownloads[msg.arg1] != null && mOnGoingDownloads[msg.arg1].thread == msg.obj)
        {
            // The playlist thread sends OBJECT_RETURN, which equals ON_GOING, so its whole Bundle
            // (world list, favorites list and favorite names) arrives here unchanged.
            mListener.onDMFinished(msg.getData());
            mOnGoingDownloads[msg.arg1] = null;
            mCurrentDownloadCount--;
        }
        else if (msg.what == CANCELED && mOnGoingDownloads[msg.arg1] != null && mOnGoingDownloads[msg.arg1].thread == msg.obj)
        {
            // A failed download only frees its slot.
            mOnGoingDownloads[msg.arg1] = null;
            // Keeps mCurrentDownloadCount equal to the number of busy slots.
            mCurrentDownloadCount--;
        }
        // Runs after every message, ignored ones and upload replies included, so freed download
        // slots are refilled right away.
        startDownload();
        return true;
    }

    /**
     * Sends one URL-encoded form field to the server address and posts the reply body back to the
     * manager.
     */
    private static class UploadThread extends Thread
    {
        private Handler mHandler;
        private String mData;
        private int index;

        /**
         * link is the raw payload text. It is encoded only in run().
         */
        public UploadThread(String link, int index, Handler handler)
        {
            mHandler = handler;
            mData = link;
            this.index = index;
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // A thread interrupted before it runs ends without sending anything.
            if (!isInterrupted())
            {
                try
                {
                    URL url =new URL(MainActivity.SERVER_ADDRESS);
                    HttpURLConnection urlConnection=(HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    // Only the connect phase gets a 10-second limit.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    // The payload becomes the single form field inputValue. For example, "a b"
                    // becomes "inputValue=a+b".
                    mData = URLEncoder.encode(mData, "UTF-8");
                    mData = "inputValue=" + mData;
                    byte[] dataBytes = mData.getBytes(StandardCharsets.UTF_8);
                    // The fixed length is the byte count of the encoded form, so the body is
                    // streamed without chunking.
                    urlConnection.setFixedLengthStreamingMode(dataBytes.length);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.connect();
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(dataBytes);
                    // Closing the stream finishes the request body before the response code is
                    // read.
                    os.close();
                    // Any status other than 200 is reported as a failed upload, below.
                    if(urlConnection.getResponseCode() == 200)
                    {
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 4096);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Lines are joined without their line breaks, so a multi-line reply
                        // arrives as one string.
                        while ((line = rd.readLine()) != null)
                        {
                            sb.append(line);
                            // An interrupt during the read drops the handler, and the check below
                            // then sends no reply.
                            if (isInterrupted())
                                mHandler = null;
                        }
                        rd.close();
                        String result = sb.toString();
                        if (!isInterrupted() && mHandler != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString(JSON_DOWNLOAD, result);
                            Message message = mHandler.obtainMessage();
                            message.setData(bundle);
                            message.what = JSON_RETURN;
                            message.arg1 = index;
                            // The manager compares this thread with the one stored in the slot
                            // before it uses the reply.
                            message.obj = this;
                            mHandler.sendMessage(message);
                        }
                    }
                    else
                        throw new IOException("HTTP " + urlConnection.getResponseCode());
                }
                catch (Exception e)
                {
                    // A failure still sends JSON_RETURN, with an empty body, so the listener hears
                    // of it and the slot is freed.
                    Log.e("DM", "error is: "+ e.toString());
                    Bundle bundle = new Bundle();
                    bundle.putString(JSON_DOWNLOAD, "");
                    Message message = mHandler.obtainMessage();
                    message.setData(bundle);
                    message.what = JSON_RETURN;
                    message.arg1 = index;
                    message.obj = this;
                    mHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Fetches one URL and either parses it as an M3U playlist (deSerialize) or decodes it as an
     * image, then posts the result to the manager.
     */
    private static class DownloadThread extends Thread
    {
        private DownloadObject mObject;
        private Handler mHandler;

        DownloadThread(DownloadObject downloadObject, Handler handler)
        {
            mObject = downloadObject;
            mHandler = handler;
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = null;
            // Names of the M3U attributes read from each #EXTINF line.
            String group = "group-title";
            String name = "tvg-name";
            String logo = "tvg-logo";
            ArrayList<String> worldTVFaveString = new ArrayList<>();
            // ON_GOING means no message has been sent yet, CANCELED means the thread was
            // interrupted, and FINISHED means a result was sent. The finally block uses this to
            // decide whether to free the slot.
            int status = ON_GOING;
            if (!isInterrupted())
            {
                WorldTVContent world = new WorldTVContent();
                ArrayList<TVContent> tvFav = new ArrayList<>();
                try
                {
                    URL url = new URL(mObject.url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // With any other status neither branch runs. An image download then has no
                    // output and is freed in finally, while a playlist download still sends an
                    // empty result.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        inputStream = connection.getInputStream();
                        if (mObject.deSerialize)
                        {
                            StringBuilder stringBuilder = new StringBuilder();
                            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 4096);
                            String line;
                            while ((line = rd.readLine()) != null)
                            {
                                // Adding a newline to every line, the last one included,
                                // guarantees each line ends in '\n'. The scans below rely on this
                                // to find line ends.
                                stringBuilder.append(line + "\n");
                                if (isInterrupted())
                                {
                                    status = CANCELED;
                                    mHandler = null;
                                    break;
                                }
                            }

                            // A parse error is only logged. The channels and favorites collected
                            // so far are still sent below.
                            try
                            {
                                // Favorites are kept under a TVUSB folder on external storage,
                                // which is created if it does not exist.
                                String path = Environment
                                        .getExternalStorageDirectory() + "/TVUSB/";
                                File file = new File(path);
                                if (!file.exists())
                                    file.mkdir();
                                // The file name is the string form of the playlist URL's hashCode,
                                // so each playlist has its own favorites file.
                                String id = String.valueOf(mObject.id.hashCode());
                                File local = new File(file, id);
                                String faveString = "";
                                if (local.exists())
                                    faveString = readFile(local.getPath());
                                // The file holds one favorite channel name per line, and readFile
                                // adds a '\n' after each line.
                                if (!faveString.equals(""))
                                {
                                    String[] faveArray = faveString.split("\n");
                                    List<String> fav = Arrays.asList(faveArray);
                                    worldTVFaveString = new ArrayList<>(fav);
                                }
                                // Parse the M3U playlist: each "#EXTINF:-1" line is followed by the stream address line
                                String m3uString = stringBuilder.toString();
                                // i is the start of the current line, and j is set to the end of
                                // an #EXTINF line.
                                int i = 0;
                                int j = 0;
                                int rSize = m3uString.length();
                                while (i < rSize)
                                {
                                    // An interrupt stops the parse, and CANCELED keeps the result
                                    // from being sent.
                                    if (isInterrupted())
                                    {
                                        status = CANCELED;
                                        mHandler = null;
                                        break;
                                    }
                                    // "#EXTINF:-1" is exactly ten characters. With fewer than ten
                                    // characters left, substring throws and the catch below ends
                                    // the parse.
                                    String token = m3uString.substring(i, i + 10);
                                    if (token.equals("#EXTINF:-1"))
                                    {
                                        // Finds the newline that ends the #EXTINF line. Scanning
                                        // starts after the tag and one separator character.
                                        for (int y = i + 11; y < rSize; y++)
                                        {
                                            if (m3uString.charAt(y) == '\n')
                                            {
                                                j = y;
                                                break;
                                            }
                                        }
                                        // str is the attribute text of the line, without the tag
                                        // and its separator.
                                        String str = m3uString.substring(i + 11, j);
                                        // The value starts two characters past the attribute name,
                                        // skipping '=' and the opening quote, and runs to the next
                                        // quote. For example, tvg-name="BBC One" gives index+8+2
                                        // at 'B' and yields "BBC One".
                                        int index = str.indexOf(name);
                                        String tempName = "";
                                        if (index != -1)
                                        {
                                            for (int k = index + name.length() + 2; k < str.length(); k++)
                                            {
                                                if (str.charAt(k) == '"')
                                                {
                                                    tempName = str.substring(index + name.length() + 2, k);
                                                    break;
                                                }
                                            }
                                        }
                                        // The logo address is read the same way, two characters
                                        // past "tvg-logo".
                                        index = str.indexOf(logo);
                                        String tempLogo = "";
                                        if (index != -1)
                                        {
                                            for (int k = index + logo.length() + 2; k < str.length(); k++)
                                            {
                                                if (str.charAt(k) == '"')
                                                {
                                                    tempLogo = str.substring(index + logo.length() + 2, k);
                                                    break;
                                                }
                                            }
                                        }
                                        // "group-title" is 11 characters long, so the group value
                                        // begins at index+13.
                                        index = str.indexOf(group);
                                        String tempGroup = "";
                                        if (index != -1)
                                        {
                                            for (int k = index + group.length() + 2; k < str.length(); k++)
                                            {
                                                if (str.charAt(k) == '"')
                                                {
                                                    tempGroup = str.substring(index + group.length() + 2, k);
                                                    break;
                                                }
                                            }
                                        }
                                        // The stream address is the line after the #EXTINF line,
                                        // and i is moved to its ending newline.
                                        for (int y = j + 1; y < rSize; y++)
                                        {
                                            if (m3uString.charAt(y) == '\n')
                                            {
                                                i = y;
                                                break;
                                            }
                                        }
                                        String tempAddress = m3uString.substring(j + 1, i);
                                        // The media path is the stream address, the title is the
                                        // name, and cID holds the group. The tile image uses the
                                        // logo as path and the name as id.
                                        TVContent tempTV = new TVContent();
                                        Content.ContentInfo tempContents = new Content.ContentInfo();
                                        tempContents.setPath(tempAddress);
                                        tempTV.setMedia(tempContents);
                                        tempTV.setTitle(tempName);
                                        tempTV.setcID(tempGroup);
                                        tempContents = new Content.ContentInfo();
                                        tempContents.setPath(tempLogo);
                                        tempContents.setId(tempName);
                                        tempTV.setTileImage(tempContents);
                                        tempTV.setWorld(true);
                                        // A channel is a favorite when its title exactly equals a
                                        // line of the favorites file. Favorites go into tvFav as
                                        // well as into the full list.
                                        for (String fvs : worldTVFaveString)
                                        {
                                            if (fvs.equals(tempName))
                                            {
                                                tvFav.add(tempTV);
                                                tempTV.setFave(true);
                                                break;
                                            }
                                        }
                                        world.addTV(tempTV);
                                        // Steps past the newline to the start of the next line.
                                        i++;
                                    }
                                    else
                                    {
                                        // Any other line is skipped up to the character after its
                                        // newline.
                                        for (int y = i; y < rSize; y++)
                                        {
                                            if (m3uString.charAt(y) == '\n')
                                            {
                                                i = y + 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e("DES", e.toString());
                            }
                        }
                        else
                        {
                            // The whole image is buffered in memory before it is decoded.
                            outputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int count;
                            while ((count = inputStream.read(buffer)) != -1)
                            {
                                outputStream.write(buffer, 0, count);
                                if (isInterrupted())
                                {
                                    status = CANCELED;
                                    mHandler = null;
                                    break;
                                }
                            }
                        }
                    }

                    // The playlist result is sent whenever the thread was not interrupted, even
                    // when the channel list is empty.
                    if (mObject.deSerialize && status != CANCELED)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList(WORLD_FAVE_LIST, worldTVFaveString);
                        bundle.putParcelable(OBJECT_DOWNLOADED, world);
                        bundle.putParcelableArrayList(FAVE_DOWNLOADED, tvFav);
                        // The handler is set to null only together with CANCELED, so it is still
                        // present here.
                        Message msg = mHandler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = OBJECT_RETURN;
                        msg.arg1 = mObject.downloadID;
                        msg.obj = this;
                        mHandler.sendMessage(msg);
                        // Setting FINISHED keeps the finally block from also sending CANCELED for
                        // this slot.
                        status = FINISHED;
                    }
                    else if (status != CANCELED && outputStream != null)
                    {
                        byte[] tmp = outputStream.toByteArray();
                        // Resizing runs first, so the alpha ramp works on the 400-pixel image.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
                        if (mObject.needsResize)
                            bitmap = getResizedBitmap(bitmap, 400);
                        if (mObject.needsAlpha)
                            bitmap = getTransparentImage(bitmap);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(IMAGE_DOWNLOAD, bitmap);
                        Message message = mHandler.obtainMessage();
                        message.setData(bundle);
                        message.what = FINISHED;
                        message.arg1 = mObject.downloadID;
                        message.obj = this;
                        mHandler.sendMessage(message);
                        status = FINISHED;
                    }
                }
                catch (SocketException | UnknownHostException | SocketTimeoutException e)
                {
                    Log.e("socket error", "------  error in file download is -------" + e.toString());
                }
                catch (IOException e)
                {
                    Log.e("error", "------  error in file download is -------" + e.toString());
                }
                catch (Exception e)
                {
                    Log.e("DES Error", e.toString());
                }
                finally
                {
                    try
                    {
                        if (inputStream != null)
                            inputStream.close();
                        if (outputStream != null)
                            outputStream.close();
                    }
                    catch (IOException ignored) { }
                    // A download that failed before sending its result still frees its slot.
                    if (status == ON_GOING && mHandler != null)
                        mHandler.sendMessage(mHandler.obtainMessage(CANCELED, mObject.downloadID, 0, this));
                    // The thread interrupts itself after finishing, whether or not a result was
                    // sent.
                    interrupt();
                }
            }
        }

        /**
         * Scales so the longer side equals maxSize and the aspect ratio is kept; smaller images
         * are scaled up. For example, 800x400 (ratio 2) becomes 400x200 and 300x600 becomes
         * 200x400. A square image takes the else branch and becomes 400x400.
         */
        private Bitmap getResizedBitmap(Bitmap image, int maxSize)
        {
            int width = image.getWidth();
            int height = image.getHeight();

            float bitmapRatio = (float) width / height;
            if (bitmapRatio > 1)
            {
                width = maxSize;
                height = (int) (width / bitmapRatio);
            } else
                {
                height = maxSize;
                width = (int) (height * bitmapRatio);
            }
            return Bitmap.createScaledBitmap(image, width, height, true);
        }

        // Fades in the left part of the image with a horizontal alpha ramp
        private Bitmap getTransparentImage(Bitmap image)
        {
            // Pixels are read and written one at a time into a new ARGB_8888 bitmap of the same
            // size.
            int width = image.getWidth();
            int height = image.getHeight();
            Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // The ramp covers the leftmost 22% of the width.
            float percent = 0.22f;
            float step = steps(width, percent);
            for (int i = 0; i < width; i++)
            {
                // The mask depends only on the column, so every pixel in a column gets the same
                // alpha limit.
                int mask = getMapper(i, step);
                for (int ii = 0; ii < height; ii++)
                {
                    int tempColor = image.getPixel(i, ii);
                    // ANDing keeps the RGB bits and limits the alpha bits to those set in both the
                    // pixel and the mask.
                    tempColor &= mask;
                    newBitmap.setPixel(i, ii, tempColor);
                }
            }
            return newBitmap;
        }

        /**
         * Alpha increase per column. For width 1000, newWidth is 220 and the step is about 1.164.
         */
        private float steps(int width, float percent)
        {
            float newWidth = width * percent;
            return 256 / newWidth;
        }

        /**
         * Builds the mask as alpha in the top byte with all RGB bits set. With a step of 1.164,
         * column 0 gives 0x00FFFFFF and column 100 gives alpha 116 (0x74). Columns past the ramp,
         * where tmp exceeds 256, give 0xFFFFFFFF.
         */
        private int getMapper(int pixel, float step)
        {
            float tmp = pixel * step;
            if (tmp > 256.0)
                return 0xFFFFFFFF;
            int sub = (int) tmp;
            return 0xFFFFFF | (sub << 24);
        }

        /**
         * Returns the file's lines, each followed by '\n', or null if reading fails.
         */
        private String readFile(String fileName)
        {
            try
            {
                StringBuffer output = new StringBuffer();
                try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
                {
                    String line;
                    while ((line = br.readLine()) != null)
                        output.append(line + "\n");
                }
                return output.toString();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Holds an upload's running thread and the values handed back unchanged in its onDMFinished
     * call.
     */
    private static class UploadObject
    {
        private Thread thread;
        private String type;
        private boolean isFave;
        private String genre;
        private int sessionID;

        UploadObject(String type, boolean isFave, Thread thread, String genre, int sessionID)
        {
            this.type = type;
            this.thread = thread;
            this.isFave = isFave;
            this.genre = genre;
            this.sessionID = sessionID;
        }
    }

    /**
     * A queued or running download. thread and downloadID are filled in by startDownload, and
     * downloadID stays -1 until then.
     */
    private static class DownloadObject
    {
        private Thread thread;
        private String url;
        private String fileID;
        private String fragmentID;
        private String id;
        private int downloadID;
        /**
         * The four-argument constructor keeps these defaults. addSpecialDownload uses it and then
         * sets deSerialize.
         */
        private boolean needsResize = false;
        private boolean deSerialize = false;
        private boolean needsAlpha = true;

        DownloadObject(String url, String fileID, String fragmentID, Thread thread)
        {
            this.thread = thread;
            this.url = url;
            this.fileID = fileID;
            this.fragmentID = fragmentID;
            downloadID = -1;
        }

        DownloadObject(String url, String fileID, String fragmentID, Thread thread, boolean needsResize, boolean needsAlpha)
        {
            this.thread = thread;
            this.url = url;
            this.fileID = fileID;
            this.fragmentID = fragmentID;
            this.needsResize = needsResize;
            this.needsAlpha = needsAlpha;
            downloadID = -1;
        }
    }

    /**
     * Fixed-size ring buffer. head is the oldest entry and back is the next free cell. Empty and
     * full both have head == back and are told apart by whether that cell is null.
     */
    private class DownloadQueue
    {
        private DownloadObject[] data;
        private int head = 0;
        private int back = 0;
        private int max;

        DownloadQueue(int size)
        {
            data = new DownloadObject[size];
            // max is the last valid index, where head and back wrap to 0.
            max = size -1;
        }

        /**
         * When full, the oldest entry is dropped to make room. With size 3, adding A, B, C, D
         * leaves B, C, D.
         */
        void add(DownloadObject object)
        {
            if (isFull())
                pop();
            data[back] = object;
            back++;
            if (back > max)
                back = 0;
        }

        /**
         * Clears the cell it takes, which keeps the null test in isEmpty and isFull correct. It
         * returns null when the queue is empty.
         */
        DownloadObject pop()
        {
            if (!isEmpty())
            {
                DownloadObject tmp = data[head];
                data[head] = null;
                head++;
                if (head > max)
                    head = 0;
                return tmp;
            }
            return null;
        }

        boolean isEmpty()
        {
            return head == back && data[head] == null;
        }

        boolean isFull()
        {
            return head == back && data[head] != null;
        }
    }
}
