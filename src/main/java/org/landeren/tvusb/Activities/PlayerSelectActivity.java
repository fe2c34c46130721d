/*
 * Lets the user choose which player handles playback, the internal one or one of two external
 * apps, and keeps that choice in shared preferences. onCreate loads the saved choice, disables
 * each external option whose package is not installed and falls back to INTERNAL_PLAYER if that
 * option was saved, then checks the matching radio button. onRadioSelect updates mPlayer from the
 * clicked button's id, and apply stores it and returns it to the caller as a RESULT_OK extra.
 */
package org.landeren.tvusb.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.landeren.tvusb.R;

public class PlayerSelectActivity extends Activity{

    /**
     * Serves both as the preference key and as the result extra name; the three constants below
     * are the stored values.
     */
    public static final String SELECT_PLAYER_KEY = "SELECTEDPLAYER.TVUSB.ORG";
    public static final String INTERNAL_PLAYER = "internal";
    public static final String VLC_PLAYER = "vlc";
    public static final String MX_PLAYER = "mx";

    private RadioGroup mRadioGroup;
    private RadioButton mInternalRadio, mVLCRadio, mMXRadio;

    private String mPlayer;

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title removal has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_select);

        // Outside touches do not close the screen; the choice is returned only through apply.
        setFinishOnTouchOutside(false);
        mPreferences = getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to INTERNAL_PLAYER when nothing is saved.
        mPlayer = mPreferences.getString(SELECT_PLAYER_KEY, INTERNAL_PLAYER);

        mRadioGroup = findViewById(R.id.radioGroup);

        mInternalRadio = findViewById(R.id.internalPlayer);
        mVLCRadio = findViewById(R.id.vlcPlayer);
        mMXRadio = findViewById(R.id.mxPlayer);

        if (!isPackageInstalled("org.videolan.vlc", getPackageManager())){
            mVLCRadio.setEnabled(false);
            mVLCRadio.setText(getString(R.string.vlcPlayer).concat(getString(R.string.installPlayer)));

            // The fallback only changes mPlayer; the preference is rewritten only when apply runs.
            if (mPlayer.equals(VLC_PLAYER)){
                mPlayer = INTERNAL_PLAYER;
            }

        }

        // MX_PLAYER counts as available when either of the two package names is installed.
        if (!isPackageInstalled("com.mxtech.videoplayer.pro", getPackageManager()) &&
                !isPackageInstalled("com.mxtech.videoplayer.ad", getPackageManager())) {
            mMXRadio.setText(getString(R.string.mxPlayer) + getString(R.string.installPlayer));
            mMXRadio.setEnabled(false);

            if (mPlayer.equals(MX_PLAYER)){
                mPlayer = INTERNAL_PLAYER;
            }

        }

        // A saved value other than the three constants leaves every button unchecked.
        switch (mPlayer){
            case INTERNAL_PLAYER:
                mRadioGroup.check(R.id.internalPlayer);
                break;
            case VLC_PLAYER:
                mRadioGroup.check(R.id.vlcPlayer);
                break;
            case MX_PLAYER:
                mRadioGroup.check(R.id.mxPlayer);
                break;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onRadioSelect(View view){
        switch (view.getId()){
            case  R.id.internalPlayer:
                mPlayer = INTERNAL_PLAYER;
                break;
            case R.id.vlcPlayer:
                mPlayer = VLC_PLAYER;
                break;
            case R.id.mxPlayer:
                mPlayer = MX_PLAYER;
                break;
        }
    }

    /**
     * Stores mPlayer with an asynchronous apply and finishes with RESULT_OK; if no button was
     * tapped, the saved value or its fallback is what gets stored.
     */
    public void apply(View view) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SELECT_PLAYER_KEY, mPlayer);
        editor.apply();

        Intent result = new Intent();
        result.putExtra(SELECT_PLAYER_KEY, mPlayer);
        setResult(RESULT_OK, result);
        finish();
    }
}
