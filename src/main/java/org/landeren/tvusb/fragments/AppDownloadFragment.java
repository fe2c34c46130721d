/*
 * Shows one downloadable app on a TV screen and either launches it, when its package is installed,
 * or downloads it in the background. Arguments fill in the name, package, image URL and file URL,
 * and the action button then starts an AsyncTask that streams the file into the Download folder.
 * The task reports its stages through coded publishProgress calls, which onProgressUpdate turns
 * into bar and text updates. A plain download ends by opening the package installer, while a
 * settings archive instead empties a fixed data directory and unzips the archive into it.
 * isDownloading and the task reference are shared by the task callbacks, the cancel button and
 * onStop, which cancel the task and restore the UI.
 */
package org.landeren.tvusb.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.landeren.tvusb.R;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

/**
 * onFocusChange passes each focus gain on to the host's checkView.
 */
public class AppDownloadFragment extends Fragment implements View.OnFocusChangeListener{

    /**
     * Argument keys read in onCreateView; a missing key leaves its field as an empty string.
     */
    public  static final String APP_NAME = "appName";
    public  static final String APP_PACKAGE = "appPackage";
    public  static final String APP_IMAGE = "appImage";
    public  static final String APP_URL = "appURL";

    private InterfaceHomeFrag mListener;
    private String mAppName = "";
    private String mAppPkgName = "";
    private String mAppImageURL = "";
    private String mAppFileURL = "";
    /**
     * True when the lower-cased app name equals the settings name tested in onCreateView; the task
     * then unzips an archive instead of installing an APK.
     */
    private boolean isSettingsDownload = false;
    /**
     * Set true in onPreExecute and false in onPostExecute or cancelDownload; it decides whether
     * the cancel button cancels the task or acts as Back.
     */
    private boolean isDownloading = false;
    private TextView mAppNameText;
    private Button mActionButton, mCancelButton;
    private ImageView mAppImageView;
    private TextView mBarText, mMacText;
    private ProgressBar mBar;
    /**
     * Button that had focus when the action started; hideProgressMenu gives focus back to it when
     * the overlay closes.
     */
    private View mSelectedButton;
    private View mTransLayer;
    /**
     * Running task, held so that cancelDownload can cancel it; it is null after a cancel.
     */
    private DownloadNewVersion mDownloadNewVersion;

    public AppDownloadFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_app, container, false);
        // The host activity must implement InterfaceHomeFrag, or this cast throws
        // ClassCastException.
        mListener = (InterfaceHomeFrag) getActivity();

        mAppNameText = v.findViewById(R.id.appNameText);
        mActionButton = v.findViewById(R.id.appActionButton);
        mCancelButton = v.findViewById(R.id.appCancelButton);
        mAppImageView = v.findViewById(R.id.appImage);
        mBarText = v.findViewById(R.id.loadingBarText);
        mBar = v.findViewById(R.id.appDownloadBar);
        mTransLayer = v.findViewById(R.id.transLayer);
        mMacText = v.findViewById(R.id.kodiMacText);

        Bundle bundle = getArguments();
        if (bundle != null){
            mAppName = bundle.getString(APP_NAME, "");
            mAppPkgName = bundle.getString(APP_PACKAGE, "");
            mAppImageURL = bundle.getString(APP_IMAGE, "");
            mAppFileURL = bundle.getString(APP_URL, "");
        }

        if (mAppName.toLowerCase().equals("kodi settings")){
            isSettingsDownload = true;
        }

        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedButton = v;
                // An installed package is launched; otherwise isSettingsDownload picks between the
                // APK download and the archive download.
                if (isPackageInstalled(mAppPkgName)){
                    startApp(mAppPkgName);
                }else {
                    if (!isSettingsDownload) {
                        downloadApp();
                    }else {
                        downloadSettings();
                    }
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a download runs, the button stops it; otherwise it goes back.
                if (isDownloading){
                    cancelDownload();
                }else {
                    getActivity().onBackPressed();
                }
            }
        });

        prepareUI();
        // Codes 1, 2 and 3 from the task send percentages, so the bar uses a 0 to 100 scale.
        mBar.setMax(100);
        mActionButton.requestFocus();
        mSelectedButton = mActionButton;

        return v;
    }

    private void prepareUI(){
        mAppNameText.setText(mAppName);
        if (isPackageInstalled(mAppPkgName)){
            mActionButton.setText(getString(R.string.kodiOpenApp));
        }else {
            mActionButton.setText(getString(R.string.kodiDownload));
        }

        // The image is loaded only for a nonempty URL, and a failed load shows a solid noPhoto
        // colour.
        if (mAppImageURL.length() > 0){
            Picasso.with(getActivity()).load(mAppImageURL)
                    .error(new ColorDrawable(getActivity().getResources().getColor(R.color.noPhoto)))
                    .into(mAppImageView);
        }
    }

    private void downloadApp(){
        mDownloadNewVersion = new DownloadNewVersion();
        mDownloadNewVersion.execute();
    }

    private String getMACAddress(){
        WifiManager manager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
    }

    private void startApp(String pkg){
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(pkg);
        // A package without a launcher activity has no intent to start.
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    private void downloadSettings(){
        String mac = getMACAddress();
        Log.e("mac", " is: "+mac);
        // A null address shows the macLocation text instead; otherwise a space separates the label
        // from the address.
        if (mac == null){
            mac = getString(R.string.macLocation);
        }else {
            mac = " ".concat(mac);
        }
        mMacText.setText( getString(R.string.macInstruction)
                .concat("\n")
                .concat(getString(R.string.yourMac))
                .concat(mac) );
        mMacText.setVisibility(View.VISIBLE);
        // This starts the same task as downloadApp; isSettingsDownload sends the result to
        // extraction.
        mDownloadNewVersion = new DownloadNewVersion();
        mDownloadNewVersion.execute();
    }

    private void cancelDownload(){
        if (mDownloadNewVersion != null) {
            // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so the
            // progress overlay has to be hidden here rather than by the task.
            mDownloadNewVersion.cancel(true);
            mDownloadNewVersion = null;
        }
        isDownloading = false;
        hideProgressMenu();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
            mListener.checkView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops any running download and hides the overlay.
        cancelDownload();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, so coming back from the installer turns the button into
        // the open action.
        installedApplicationCheck();
    }

    private void installedApplicationCheck(){
        if (isPackageInstalled(mAppPkgName)){
            mActionButton.setText(getString(R.string.kodiOpenApp));
        }else {
            mActionButton.setText(getString(R.string.kodiDownload));
        }
    }

    private void showProgressMenu(){
        mBar.setProgress(0);
        mBar.setVisibility(View.VISIBLE);
        mBarText.setVisibility(View.VISIBLE);
        mTransLayer.setVisibility(View.VISIBLE);
        mBarText.setText(getString(R.string.preparingDownload));
        mCancelButton.setVisibility(View.VISIBLE);

        // While the overlay shows, every key except the select keys is consumed, so the D-pad
        // cannot move focus off the cancel button and only a confirm press reaches its click
        // handler.
        mCancelButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consume every key except the select/confirm keys
                return !(keyCode == KeyEvent.KEYCODE_BUTTON_SELECT|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        ||  keyCode == KeyEvent.KEYCODE_ENTER);
            }
        });
        mCancelButton.requestFocus();
    }

    private void hideProgressMenu(){
        mBar.setProgress(0);
        mBar.setVisibility(View.INVISIBLE);
        mBarText.setVisibility(View.INVISIBLE);
        mTransLayer.setVisibility(View.INVISIBLE);
        mMacText.setVisibility(View.INVISIBLE);

        mCancelButton.setOnKeyListener(null);
        // Focus goes back to the button saved in mSelectedButton.
        mSelectedButton.requestFocus();
    }


    private boolean isPackageInstalled(String packagename) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false result.
            getActivity().getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    void openInstaller(String location){
        // Android 7 and later refuse file URIs in intents: the installer reads the file through the provider.
        File apk = new File(location);
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getActivity(),
                        getActivity().getPackageName() + ".fileprovider", apk) : Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, and the read grant lets it open the
        // content URI.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(promptInstall);
    }

    /**
     * Each progress array carries a value and then a stage code; the Boolean result is true on
     * success.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {
        /**
         * totalFiles is set by countFiles before deleteDirectory divides by it.
         */
        private int totalFiles;
        private int deletedFiles;

        @Override
        protected void onPreExecute() {
            showProgressMenu();
            isDownloading = true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Stage codes: 2 is the extraction percentage, 3 the deletion percentage, 4 the bytes
            // received in the last interval and 5 the running file count; any other code, which is
            // 1 here, is the download percentage.
            if (progress[1] == 2){
                mBar.setProgress(progress[0]);
                mBarText.setText(R.string.kodiBarCopy);
            }else if (progress[1] == 3){
                mBar.setProgress(progress[0]);
                mBarText.setText(R.string.kodiDeleteFolder);
            }else if (progress[1] == 4){
                String unit = ""; String val = "";
                // Example: 1536 bytes gives 1536/1024 = 1.5, shown as "1.5 KB/s"; 3,000,000 gives
                // about 2.86, shown as "2.9 MB/s". The English locale keeps the dot as the decimal
                // sign.
                if (progress[0] < 1024){
                    unit = " B/s";
                    val = String.valueOf(progress[0]);
                }else if (progress[0] < 1048576){
                    unit = " KB/s";
                    float currProgress = (float) progress[0]/1024;
                    val = String.format(new Locale("en"), "%.1f", currProgress );
                }else {
                    unit = " MB/s";
                    float currProgress = ((float) progress[0]/1024) / 1024;
                    val = String.format(new Locale("en"), "%.1f", currProgress );
                }
                mBarText.setText( getString(R.string.kodiBarDownload)
                        .concat(" (").concat( val ).concat( unit ).concat(")")
                        .concat(":")
                );

            }else if (progress[1] == 5){
                // The bar is reset while counting because no total is known yet.
                mBar.setProgress(0);
                mBarText.setText(
                        getString(R.string.kodiPreparingDelete)
                                .concat("  ").concat(String.valueOf(progress[0]))
                                .concat(" ").concat(getString(R.string.files))
                );
            }else {
                mBar.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgressMenu();
            isDownloading = false;
            if (result){
                Toast.makeText(getActivity().getApplicationContext(), "Completed", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getActivity().getApplicationContext(), "Error: Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            // set when the download failed or was cancelled
            boolean failed = false;
            try {
                URL url = new URL(mAppFileURL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();

                // Files go to the Download folder on external storage, and the folder is created
                // if it is missing.
                String path = Environment.getExternalStorageDirectory() + "/Download/";
                File file = new File(path);
                if (!file.exists() || !file.isDirectory()){
                    file.mkdirs();
                }
                File outputFile ;
                // The file is named after the app with .apk or .zip; FileOutputStream overwrites
                // an existing file of the same name.
                if (!isSettingsDownload) {
                    outputFile = new File(file, mAppName + ".apk");
                }else {
                    outputFile = new File(file, mAppName + ".zip");
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();

                // A reply without a length (chunked) shows no progress.
                String length = c.getHeaderField("Content-Length");
                // The Content-Length header gives the total size used for the percentage.
                long size = length == null ? -1 : Long.parseLong(length);
                byte[] buffer = new byte[1024];
                long total = 0;
                long lastTime = System.currentTimeMillis();
                long bytesIn = 0;
                int len;

                while ((len = is.read(buffer)) != -1) {
                    if (isCancelled()){
                        failed = true;
                        break;
                    }
                    fos.write(buffer, 0, len);
                    total += len;
                    bytesIn += len;
                    // The speed is published about once a second: bytesIn counts the bytes since
                    // the last report and is then reset.
                    if ((System.currentTimeMillis() - lastTime)> 1000){
                        publishProgress((int) bytesIn, 4, (int)total/1024);
                        bytesIn = 0;
                        lastTime = System.currentTimeMillis();
                    }
                    // A percentage is sent after every chunk of up to 1 KB, for example 512,000 of
                    // 1,024,000 bytes gives 50.
                    publishProgress( (int) (100L * total / size), 1);
                }
                // Both streams are closed before installing or unzipping, so the file on disk is
                // complete.
                fos.close();
                is.close();

                // A cancelled loop sets failed, which skips both the installer and the extraction.
                if (!failed) {
                    if (!isSettingsDownload) {
                        // The path is built the same way as outputFile, so the installer opens the
                        // file just written.
                        openInstaller(path.concat(mAppName).concat(".apk"));
                    }else {
                        // The archive is extracted into a fixed directory under external storage,
                        // created first so the delete step always finds a directory.
                        File destination = new File(Environment.getExternalStorageDirectory()+"/android/data/org.xbmc.kodi/files/.kodi/");
                        if (!destination.exists() || !destination.isDirectory()){
                            destination.mkdirs();
                        }
                        boolean notCanceled = true;
                        if (destination.exists()){
                            // Files are counted before deleting so that each deletion percentage
                            // has a total; for example, with 40 files the 10th deletion shows 25.
                            totalFiles = 0; deletedFiles = 0;
                            countFiles(destination);
                            // deleteDirectory also removes destination itself; unzip recreates the
                            // directories it needs through mkdirs for each entry.
                            notCanceled = deleteDirectory(destination);
                        }
                        //Kodi Zipped Folder
                        if (notCanceled) {
                            // The text switches to the copy stage before the first entry.
                            publishProgress(0, 2);
                            unzip(outputFile, destination);
                            // The archive is deleted once extraction has finished.
                            outputFile.delete();
                        }else {
                            failed = true;
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, whether from the network, file access or a bad length header,
                // makes the result false and shows the error toast.
                Log.e("ContentValues", "Update Error: " + e.toString());
                failed = true;
            }
            return !failed;
        }

        /**
         * Entries are streamed through ZipInputStream; ZipFile only supplies the entry count for
         * the percentage.
         */
        void unzip(File zipFile, File targetDirectory) throws IOException {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipFile zip = new ZipFile(zipFile);
            try{

                int totalEntries = zip.size();
                int entries = 0, per;
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[8192];
                String targetPath = targetDirectory.getCanonicalPath() + File.separator;
                while ((ze = zis.getNextEntry()) != null) {
                    if (isCancelled()){
                        break;
                    }
                    ++entries;
                    // For example, the 3rd of 12 entries gives 25.
                    per = entries * 100 / totalEntries;
                    publishProgress(per, 2);

                    // The canonical path resolves ".." segments, so an entry such as ../x fails
                    // the prefix test below.
                    File file = new File(targetDirectory, ze.getName());
                    // Skip entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(targetPath))
                        continue;
                    // A directory entry is created itself, a file entry needs its parent; a
                    // directory that cannot be made throws and the task reports an error.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " +
                                dir.getAbsolutePath());
                    if (ze.isDirectory())
                        continue;
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        // zis.read returns -1 at the end of the current entry, so only that
                        // entry's bytes go into this file.
                        while ((count = zis.read(buffer)) != -1){
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }
            } finally {
                zis.close();
                zip.close();
            }
        }

        /**
         * Walks the tree recursively, counting only regular files and publishing the running count
         * with code 5.
         */
        void countFiles(File path){
            if (path.exists()){
                File[] files = path.listFiles();
                for(int i = 0; i < files.length; i++) {
                    if(files[i].isDirectory()) {
                        countFiles(files[i]);
                    }else {
                        totalFiles++;
                        publishProgress(totalFiles, 5);
                    }
                }
            }
        }

        /**
         * Depth first: each directory's contents are removed before the directory, and each
         * deleted file advances the code 3 percentage; the return value is only whether the top
         * directory was removed.
         */
        boolean deleteDirectory(File path) {
            if( path.exists() ) {
                File[] files = path.listFiles();
                for(int i = 0; i < files.length; i++) {
                    if(files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    }else {
                        files[i].delete();
                        deletedFiles++;
                        int per = deletedFiles * 100 / totalFiles;
                        publishProgress(per, 3);
                    }
                }
            }
            return( path.delete() );
        }
    }
}
