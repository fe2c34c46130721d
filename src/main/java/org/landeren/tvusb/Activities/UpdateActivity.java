/*
 * Downloads a new app package from the URL passed in the intent, saves it as tvusb.apk in the
 * external Download folder and hands it to the package installer. The download button toggles
 * between starting and cancelling a DownloadNewVersion task. That task runs on a worker thread and
 * reports percent progress to a 0–100 bar. The isDownloading flag is shared between the button,
 * onStop and the task. The force extra decides whether leaving closes the whole app task or just
 * returns RESULT_OK to the caller.
 */
package org.landeren.tvusb.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.landeren.tvusb.R;

public class UpdateActivity extends Activity {

    /**
     * Intent extra keys; a missing force extra counts as false, so the update can be skipped.
     */
    public static final String URL_KEY = "update_url";
    public static final String FORCE_KEY = "force_key";
    /**
     * True from the start of a download until it finishes or is cancelled; downloadApp, onStop and
     * cancelDownload use it to tell whether a task is running.
     */
    private boolean isDownloading = false;
    private boolean isForce = false;
    private String appURL;
    private DownloadNewVersion mDownloadNewVersion;
    private Button downloadButton;
    private Button cancelButton;
    //Downloading Update stuff
    private ProgressBar mBar;
    private TextView mBarText;
    private TextView mainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setFinishOnTouchOutside(false);
        appURL = getIntent().getStringExtra(URL_KEY);
        isForce = getIntent().getBooleanExtra(FORCE_KEY, false);
        mBarText = findViewById(R.id.loadingBarText);
        mBar = findViewById(R.id.appDownloadBar);
        downloadButton = findViewById(R.id.DownloadButton);
        cancelButton = findViewById(R.id.cancelButton);
        mainText = findViewById(R.id.appNameText);
        // Matches the percent value doInBackground publishes, for example 50 after half of the
        // announced bytes.
        mBar.setMax(100);
        // The forced case keeps the layout's own texts; an optional update swaps in the update
        // text and a skip label.
        if (!isForce) {
            mainText.setText(getString(R.string.updateText));
            cancelButton.setText(getString(R.string.skipUpdate));
        }
    }


    /**
     * The same button starts and cancels. On cancel, the UI is reset here because a cancelled
     * AsyncTask calls onCancelled instead of onPostExecute, so the reset in onPostExecute would
     * not run.
     */
    public void downloadApp(View view) {
        if (!isDownloading) {
            mDownloadNewVersion = new DownloadNewVersion();
            mDownloadNewVersion.execute();
            downloadButton.setText(getString(R.string.kodiCancel));
            isDownloading = true;
        } else {
            if (mDownloadNewVersion != null) {
                // cancel(true) also interrupts the worker thread, and the read loop sees
                // isCancelled() on its next chunk.
                mDownloadNewVersion.cancel(true);
                mDownloadNewVersion = null;
            }
            mBar.setProgress(0);
            mBar.setVisibility(View.INVISIBLE);
            mBarText.setVisibility(View.INVISIBLE);
            downloadButton.setText(getString(R.string.updateDownloadButton));
            isDownloading = false;
        }

    }

    /**
     * location must end with a separator because the file name is appended directly;
     * doInBackground passes a path ending in "/Download/".
     */
    void openNewVersion(String location) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Android 7 and later refuse file URIs in intents: the installer reads the file through the provider.
        File apk = new File(location + "tvusb.apk");
        // getUriForFile only works if the authority, the package name plus ".fileprovider",
        // matches a FileProvider declared for this app and covering that folder.
        intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", apk) : Uri.fromFile(apk), "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; without it, the installer cannot
        // read the file on Android 7 and later.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);

    }

    /**
     * A running download is stopped first through the toggle. When the update is forced,
     * finishAffinity closes this activity and those below it in the task, so the app does not go
     * on without the update; otherwise the caller gets RESULT_OK and carries on.
     */
    public void cancelDownload(View v) {
        if (isDownloading) {
            downloadApp(null);
        }
        if (isForce) {
            finishAffinity();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the download and resets its progress bar and button.
        if (isDownloading) {
            // Calling the toggle while isDownloading is true always takes its cancel branch, so
            // leaving the screen never starts a download.
            downloadApp(null);
        }
    }

    //Handles when back button is pressed
    @Override
    public void onBackPressed() {
        // Back acts like the cancel button, so with a forced update it also closes the app.
        cancelDownload(null);
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and may touch the
     * views; doInBackground runs on a worker thread and reads appURL from the activity.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mBar.setVisibility(View.VISIBLE);
            mBarText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first published value, the percent, is used; the trailing 1 that
            // doInBackground passes is ignored.
            mBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs only after a download that was not cancelled, and resets the bar and button the
            // same way the cancel branch of downloadApp does.
            mBar.setProgress(0);
            mBar.setVisibility(View.INVISIBLE);
            mBarText.setVisibility(View.INVISIBLE);
            downloadButton.setText(getString(R.string.updateDownloadButton));
            isDownloading = false;
            if (result) {
                Toast.makeText(getApplicationContext(), "Completed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error: Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(String... arg) {
            boolean isComplete;

            try {
                URL url = new URL(appURL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();

                String path = Environment.getExternalStorageDirectory() + "/Download/";
                File file = new File(path);
                if (!file.exists() || !file.isDirectory())
                    file.mkdirs();
                File outputFile = new File(file, "tvusb.apk");
                // Removing an old copy makes sure the installer never picks up a file left from an
                // earlier, possibly partial, download.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();

                // A reply without a length (chunked) shows no progress.
                String length = c.getHeaderField("Content-Length");
                // Example: with a length of 2048000, after 1024000 bytes the percent is 1024000 *
                // 100 / 2048000 = 50.
                long totalSize = length == null ? -1 : Long.parseLong(length);
                byte[] buffer = new byte[1024];
                int len;
                long downloaded = 0;
                boolean isCancelled = false;
                while ((len = is.read(buffer)) != -1) {
                    if (isCancelled()) {
                        isCancelled = true;
                        break;
                    }
                    fos.write(buffer, 0, len);
                    downloaded += len;
                    publishProgress((int) (downloaded * 100 / totalSize), 1);
                }
                fos.close();
                is.close();
                // A cancelled download keeps the partial file but never opens the installer, and
                // it reports false.
                if (!isCancelled) {
                    openNewVersion(path);
                    isComplete = true;
                } else {
                    isComplete = false;
                }

            } catch (Exception e) {
                Log.e("ContentValues", "Update Error: " + e.toString());
                isComplete = false;
            }

            return isComplete;
        }
    }
}
