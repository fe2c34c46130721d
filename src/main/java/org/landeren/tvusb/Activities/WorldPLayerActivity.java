/*
 * Streams the media at the path passed in the intent, in full screen, with a MediaPlayer drawing
 * on a SurfaceView. The player is built when the surface is created and released in onStop. A
 * small menu with play/pause and favourite buttons comes up on start and on key presses, and hides
 * after about three seconds without input. A Handler serves two message codes: code 1 for that
 * menu timeout and UPDATE_TOKEN_MESSAGE for a "Welcome" token check that re-sends itself every 15
 * minutes while isRunning holds. A server-died playback error opens MessageActivity with a retry
 * choice, and its result either rebuilds the player or closes the activity.
 */
package org.landeren.tvusb.Activities;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

public class WorldPLayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, Handler.Callback, TaskListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {


    /**
     * Sent unchanged as the Domain field of every token check in handleMessage.
     */
    private final String mDomain = "{00000000-0000-0000-0000-000000000000}";
    /**
     * Must stay different from 1, the what code handleMessage uses for the menu timeout.
     */
    private final int UPDATE_TOKEN_MESSAGE = 4;
    private String path;
    private String mAccessToken;
    private ConstraintLayout mPlayerView;
    private ImageView mPlay;
    private ImageView mFaves;
    /**
     * Time of the last interaction. A delayed message hides the menu only if more than 3000 ms
     * have passed since then. Example: a press at t=0 queues a check for 3010; a press at 2000
     * moves timer, so that check sees 1010 ms and does nothing; the second check at 5010 sees 3010
     * ms and hides the menu.
     */
    private long timer;
    //Player Objects
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;
    private MediaPlayer mediaPlayer;
    private Handler mHandler;
    private JSONParser mJsonParser;
    private boolean isFave;
    private View mBackView;
    private Connector connector;
    /**
     * Once false, either from onDestroy or from a reply that fails to unpack, handleMessage stops
     * re-queuing token checks.
     */
    private boolean isRunning = true;
    /**
     * Starts true because onPrepared starts playback on its own; the play button icons are chosen
     * from it.
     */
    private boolean isPlaying = true;
    /**
     * Set by onPrepared. Before that, prepareAsync is still running, so playPause may only flip
     * the flag and must not call start.
     */
    private boolean isCached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_world_player);
        Bundle bundle = getIntent().getExtras();
        mHandler = new Handler(this);
        mJsonParser = new JSONParser();
        // path is a top-level extra, while the access token sits inside the nested app bundle;
        // either can stay null if it is missing.
        if (bundle != null) {
            Bundle tempBundle = bundle.getBundle(MainActivity.APP_BUNDLE_KEY);
            path = bundle.getString(HomeActivity.PATH_KEY);
            if (tempBundle != null) {
                mAccessToken = tempBundle.getString(MainActivity.ACCESS_TOKEN_KEY);
            }
        }

        //Initialize popup
        mPlay = findViewById(R.id.playLiveTV);
        mFaves = findViewById(R.id.tvLiveFave);
        mBackView = findViewById(R.id.buttonsBack);
        mPlayerView = findViewById(R.id.videoWorldConstraint);
        isFave = ContentCache.getCache().getTv().isFave();
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer = System.currentTimeMillis();
                // Each interaction queues another timeout check; 3010 ms is just past the 3000 ms
                // threshold, so a check with no newer input does hide the menu.
                mHandler.sendEmptyMessageDelayed(1, 3010);
                playPause();
            }
        });
        mPlay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The "_f" drawables are the focused variants; which pair is used depends on
                // whether playback is marked as running.
                if (hasFocus) {
                    if (isPlaying) {
                        ((ImageView) v).setImageResource(R.drawable.ic_pause_f);
                    } else {
                        ((ImageView) v).setImageResource(R.drawable.ic_play_f);
                    }
                } else {
                    if (isPlaying) {
                        ((ImageView) v).setImageResource(R.drawable.ic_pause);
                    } else {
                        ((ImageView) v).setImageResource(R.drawable.ic_play_tv);
                    }
                }
            }
        });
        mFaves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(1, 3010);
                if (isFave) {
                    removeFromFaves();
                } else {
                    addToFaves();
                }
            }
        });
        mFaves.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (isFave) {
                        mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s_f));
                    } else {
                        mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_f));
                    }
                } else {
                    if (isFave) {
                        mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s));
                    } else {
                        mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
                    }
                }
            }
        });

        // The start icon uses the unfocused variant; the focus listener swaps it as focus moves.
        if (isFave) {
            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s));
        } else {
            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
        }
        // The first token check goes out right away; handleMessage then schedules each following
        // one.
        mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);


        vidSurface = findViewById(R.id.videoWorldView);
        vidHolder = vidSurface.getHolder();
        // The player is built only in surfaceCreated, because setDisplay needs a surface that
        // exists.
        vidHolder.addCallback(this);
    }

    /**
     * Builds a fresh player each time and prepares it asynchronously; onPrepared starts playback.
     * Any setup failure, such as an unusable path, is only printed, so the screen stays without
     * playback.
     */
    private void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(vidHolder);
            mediaPlayer.setDataSource(WorldPLayerActivity.this, Uri.parse(path));
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field lets playPause, onError checks and later calls here skip a released
     * player; onActivityResult relies on this before preparing a new one.
     */
    private void releasePlayer() {

        if (mediaPlayer != null) {
            // stop throws in the idle, preparing and error states; release is valid in all of them.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.setScreenOnWhilePlaying(false);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pausing works only on a playing player. Otherwise the flag and icon switch to playing, but
     * start is called only once the player is prepared. If preparation is still running,
     * onPrepared starts playback anyway.
     */
    private void playPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                isPlaying = false;
                // The focused icon is set because the menu is visible and the play button holds
                // focus whenever this runs.
                mPlay.setImageResource(R.drawable.ic_play_f);
            } else {
                if (isCached) {
                    mediaPlayer.start();
                }
                isPlaying = true;
                mPlay.setImageResource(R.drawable.ic_pause_f);

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here means that when the activity returns, a new player is built by
        // preparePlayer on the next surfaceCreated. Cancelling the connector drops a token check
        // still in flight.
        releasePlayer();
        if (connector != null) {
            connector.cancel(true);
            connector = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The menu shows each time the activity becomes visible, with focus on the play button and
        // a new timeout.
        showPlayerMenu();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends, whatever isPlaying says.
        isCached = true;
        mediaPlayer.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        preparePlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private void addToFaves() {
        mFaves.setImageResource(R.drawable.ic_favorite_s_f);
        ContentCache.getCache().addToFaves(ContentCache.TV);
        isFave = true;
    }

    private void showPlayerMenu() {
        mPlay.setVisibility(View.VISIBLE);
        mPlay.requestFocus();
        mFaves.setVisibility(View.VISIBLE);
        mBackView.setVisibility(View.VISIBLE);
        // While the menu shows, the player layout cannot take focus, so D-pad focus stays on the
        // buttons. hidePlayerMenu reverses this and moves focus to the player so key presses still
        // reach the activity.
        mPlayerView.setFocusable(false);
        timer = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(1, 3010);
    }

    private void hidePlayerMenu() {
        mPlay.setVisibility(View.GONE);
        mFaves.setVisibility(View.GONE);
        mBackView.setVisibility(View.GONE);
        mPlayerView.setFocusable(true);
        mPlayerView.requestFocus();
    }

    private void removeFromFaves() {
        mFaves.setImageResource(R.drawable.ic_favorite_f);
        ContentCache.getCache().removeFromFaves(ContentCache.TV);
        isFave = false;
    }

    /**
     * Only a dead media server offers the retry dialog; other errors just stop playback. Returning
     * false reports the error as unhandled, so MediaPlayer goes on to its completion callback, and
     * no such callback is set here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            showMessage();
        }

        return false;
    }

    @Override
    public void onConnectorReturn(String result) {
        // Clearing the reference leaves onStop nothing to cancel once a request has returned.
        connector = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (System.currentTimeMillis() - timer > 3000) {
                hidePlayerMenu();
            }
        } else if (msg.what == UPDATE_TOKEN_MESSAGE) {
            if (isRunning) {
                // Re-check the access token every 15 minutes
                mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 1000 * 60 * 15);
                // The parser is reused across checks, so its earlier pairs are cleared before the
                // new request is built.
                mJsonParser.reset();
                mJsonParser.addPair("Domain", mDomain);
                mJsonParser.addPair("Latitude", "");
                mJsonParser.addPair("Longitude", "");
                mJsonParser.addPair("MethodName", "Welcome");
                mJsonParser.addPair("TokenID", mAccessToken);
                connector = new Connector(this);
                connector.execute(mJsonParser.getJSON(), "check");
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {

        // With the menu open, back only hides it; a second back with the menu hidden leaves the
        // activity.
        if (mPlay.getVisibility() == View.VISIBLE) {
            hidePlayerMenu();
            timer = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        timer = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(1, 3010);
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            showPlayerMenu();
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                playPause();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showMessage() {
        Intent intent = new Intent(WorldPLayerActivity.this, MessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.playbackError));
        bundle.putBoolean("player", true);
        bundle.putBoolean("retry", true);
        intent.putExtras(bundle);
        // Request code 90 is the only one onActivityResult acts on; the "retry" flag asks
        // MessageActivity for a retry choice.
        startActivityForResult(intent, 90);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 90) {
            // OK retries with a fresh player on the same path, and CANCELED closes the player
            // screen; any other result code is ignored.
            if (resultCode == Activity.RESULT_OK) {
                releasePlayer();
                preparePlayer();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                releasePlayer();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A token check that is already queued still arrives after this, but it is ignored because
        // isRunning is now false.
        isRunning = false;
    }

    @Override
    public void onConnectorReturn(String result, String type) {
        // A reply that does not unpack as type 3 stops further token checks; type itself is not
        // used.
        if (!mJsonParser.unpack(result, 3)) {
            isRunning = false;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }
}
