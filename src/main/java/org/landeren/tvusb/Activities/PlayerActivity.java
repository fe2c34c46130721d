/*
 * Plays an HLS stream from a path passed in the launching intent through ExoPlayer, and for live
 * types adds an overlay of play/pause and favourite buttons that hides itself about three seconds
 * after the last input. onCreate reads the intent extras, picks one of two layouts, wires the
 * overlay listeners, starts the recurring session check, then calls preparePlayBack to build and
 * start the player. The Handler, with this activity as callback, drives two messages: the overlay
 * hide check, which reads the shared timer field, and the session check, which posts a Connector
 * request. Favourite changes go either only to ContentCache (world TV) or also to the server
 * through the single Connector held in the connector field. Playback errors open MessageActivity,
 * and its result either rebuilds the player or finishes the activity.
 */
package org.landeren.tvusb.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

/**
 * Acts as both the Connector's TaskListener and the Handler's callback, so network replies and
 * delayed messages both arrive on this instance.
 */
public class PlayerActivity extends AppCompatActivity implements TaskListener, Handler.Callback {

    /**
     * Read from the nested app bundle and sent as TokenID in every request; stays null if either
     * bundle is missing.
     */
    private String mAccessToken;
    private final String mDomain = "{DOMAIN-ID-PLACEHOLDER}";
    private Connector connector;
    private Handler mHandler;
    private JSONParser mJsonParser;
    /**
     * Gates the recurring session check; cleared in onDestroy or when a check reply fails to
     * unpack, which ends the chain because handleMessage then neither sends nor reschedules.
     */
    private boolean isRunning = true;

    private SimpleExoPlayer mPlayer;
    private DataSource.Factory mediaDataSourceFactory;
    private ConstraintLayout mPlayerView;
    private ImageView mPlay, mFaves;
    private View mBackView;

    private boolean isWorldTV;
    /**
     * Tracks the user's play/pause choice for the overlay icon; onStart and onStop change
     * playWhenReady without touching it.
     */
    private boolean isPlaying = true;
    private boolean isFave;
    /**
     * Time in milliseconds of the last user interaction; each delayed message 1 compares against
     * it, so a later interaction turns earlier queued messages into no-ops.
     */
    private long timer;
    /**
     * Stream URI string from the intent; preparePlayBack parses it into the media source.
     */
    private String path;
    /**
     * True for PLAY_TV and PLAY_WORLD_TV; mPlay, mFaves, mBackView and mPlayerView are only looked
     * up when it is true, and every path that reaches the overlay methods sits behind this flag.
     */
    private boolean typeLive;

    /**
     * Code for the session-check message; the hide check uses the literal 1, so the two codes must
     * differ.
     */
    private final int UPDATE_TOKEN_MESSAGE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal has to come before setContentView, which the layout choice below calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();
        // The listeners set up below post to this handler, so it must exist before them.
        mHandler = new Handler(this);
        mJsonParser = new JSONParser();
        if (bundle != null){
            // The token sits in a nested bundle under APP_BUNDLE_KEY, apart from the play type and
            // path.
            Bundle extras = bundle.getBundle(MainActivity.APP_BUNDLE_KEY);
            // Live and world TV select the live layout with the overlay menu; world TV
            // favourites stay local only.
            typeLive = (bundle.getInt(HomeActivity.PLAY_TYPE_KEY) == HomeActivity.PLAY_TV
                    || bundle.getInt(HomeActivity.PLAY_TYPE_KEY) == HomeActivity.PLAY_WORLD_TV);
            isWorldTV = (bundle.getInt(HomeActivity.PLAY_TYPE_KEY) == HomeActivity.PLAY_WORLD_TV);
            path = bundle.getString(HomeActivity.PATH_KEY);
            if (extras != null){
                mAccessToken = extras.getString(MainActivity.ACCESS_TOKEN_KEY);
            }
        }
        if (!typeLive){
            setContentView(R.layout.activity_player);
        }
        else {
            setContentView(R.layout.activity_player_2);
            mPlay = findViewById(R.id.playLiveTV);
            mFaves = findViewById(R.id.tvLiveFave);
            mBackView = findViewById(R.id.buttonsBack);
            // Initial favourite state is read from the TV item currently held in ContentCache.
            isFave = ContentCache.getCache().getTv().isFave();

            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timer = System.currentTimeMillis();
                    // Posts the hide check 3010 ms ahead; the extra 10 ms lets the elapsed time
                    // pass the 3000 ms threshold in handleMessage. Example: click at t, message at
                    // t+3010, 3010 > 3000, so the menu hides unless timer moved meanwhile.
                    mHandler.sendEmptyMessageDelayed(1, 3010);
                    playPause();
                }
            });

            // Icons come in focused (_f) and unfocused variants, and the pair used depends on
            // isPlaying.
            mPlay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        if (isPlaying)
                            ((ImageView)v).setImageResource(R.drawable.ic_pause_f);
                        else
                            ((ImageView)v).setImageResource(R.drawable.ic_play_f);
                    }
                    else {
                        if (isPlaying)
                            ((ImageView)v).setImageResource(R.drawable.ic_pause);
                        else
                            ((ImageView)v).setImageResource(R.drawable.ic_play_tv);
                    }

                }
            });

            mFaves.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timer = System.currentTimeMillis();
                    mHandler.sendEmptyMessageDelayed(1, 3010);
                    if (isFave)
                        removeFromFaves();
                    else
                        addToFaves();
                }
            });

            mFaves.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        if (isFave)
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s_f));
                        else
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_f));
                    }
                    else {
                        if (isFave)
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s));
                        else
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
                    }
                }
            });

            // The full-screen layout takes focus first so remote keys reach it while the overlay
            // is hidden; clicking it opens the overlay.
            mPlayerView = findViewById(R.id.playerConstraintLayout);
            mPlayerView.requestFocus();
            mPlayerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayerMenu();
                    timer = System.currentTimeMillis();
                    mHandler.sendEmptyMessageDelayed(1, 3010);
                }
            });

            // Sets the starting icon to match isFave before any focus change happens.
            if (isFave){
                mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s));
            }
            else
                mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
        }

        // Runs the first session check at once; handleMessage reschedules each later one.
        mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);

        preparePlayBack();

    }

    public void showButtons(View view){

    }

    /**
     * Flips playWhenReady and isPlaying together and shows the focused icon, since mPlay holds
     * focus on both calling paths: its own click, or showPlayerMenu just before in onKeyDown.
     */
    private void playPause(){
        if (isPlaying){
            mPlayer.setPlayWhenReady(false);
            isPlaying = false;
            mPlay.setImageResource(R.drawable.ic_play_f);
        }
        else {
            mPlayer.setPlayWhenReady(true);
            isPlaying = true;
            mPlay.setImageResource(R.drawable.ic_pause_f);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes playback whenever the activity returns to the foreground, regardless of the
        // isPlaying flag; onStop only paused the player.
        mPlayer.setPlayWhenReady(true);
        // Reopening the overlay on each return also starts its hide timer.
        if (typeLive)
            showPlayerMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player only pauses here, keeping its position for onStart; onDestroy releases it.
        mPlayer.setPlayWhenReady(false);
        // Cancels a pending favourite request and clears the field so the next add or remove can
        // start a new one.
        if (connector != null){
            connector.cancel(true);
            connector = null;
        }
    }

    /**
     * World TV only changes the local cache and icon. Otherwise it sends AddToFavorite with the
     * token and content id and updates the icon, cache and isFave right away without waiting for
     * the reply; while connector is non-null a second request only shows the faveWait toast.
     * removeFromFaves mirrors this with RemoveFavorite.
     */
    private void addToFaves(){
        if (isWorldTV){
            mFaves.setImageResource(R.drawable.ic_favorite_s_f);
            ContentCache.getCache().addToFaves(ContentCache.TV);
            isFave = true;
        }
        else if (connector == null){
            mJsonParser.reset();
            mJsonParser.addPair("MethodName", "AddToFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", ContentCache.getCache().getTv().getcID());
            connector = new Connector(PlayerActivity.this);
            connector.execute(mJsonParser.getJSON());
            mFaves.setImageResource(R.drawable.ic_favorite_s_f);
            ContentCache.getCache().addToFaves(ContentCache.TV);
            isFave = true;
        }
        else
            Toast.makeText(this, R.string.faveWait, Toast.LENGTH_SHORT).show();
    }

    private void removeFromFaves(){
        if (isWorldTV){
            mFaves.setImageResource(R.drawable.ic_favorite_f);
            ContentCache.getCache().removeFromFaves(ContentCache.TV);
            isFave = false;
        }
        else if (connector == null){
            mJsonParser.reset();
            mJsonParser.addPair("MethodName", "RemoveFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", ContentCache.getCache().getTv().getcID());
            connector = new Connector(PlayerActivity.this);
            connector.execute(mJsonParser.getJSON());
            mFaves.setImageResource(R.drawable.ic_favorite_f);
            ContentCache.getCache().removeFromFaves(ContentCache.TV);
            isFave = false;
        }
        else
            Toast.makeText(this, R.string.faveWait, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clearing the field lets the next favourite request proceed.
     */
    @Override
    public void onConnectorReturn(String result) {
        connector = null;
    }

    /**
     * Builds a new player with adaptive track selection, attaches it to the PlayerView and
     * prepares an HLS source from path. onActivityResult calls it again after release, so each
     * call replaces mPlayer and re-adds the listener on the new instance.
     */
    private void preparePlayBack() {

        // One bandwidth meter feeds both the default and the HTTP data source factories.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Overwrites mPlayer, so any earlier instance has to be released first, as
        // onActivityResult does.
        mPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        PlayerView simpleExoPlayerView = findViewById(R.id.playerrrr);

        Uri videoUri = Uri.parse(path);

        simpleExoPlayerView.setUseController(true);
        simpleExoPlayerView.requestFocus();
        simpleExoPlayerView.setPlayer(mPlayer);

        // Produces DataSource instances through which media data is loaded.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "TVUSB"), bandwidthMeter));

        // The HTTP source sends a user agent built from "TVUSB".
        MediaSource videoSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(videoUri);

        // Preparing starts loading, and playWhenReady lets playback begin as soon as enough is
        // buffered.
        mPlayer.prepare(videoSource);
        mPlayer.setPlayWhenReady(true);
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

            @Override
            public void onLoadingChanged(boolean isLoading) {}

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

            @Override
            public void onRepeatModeChanged(int repeatMode) {}

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

            // Any playback error hands off to MessageActivity; its outcome returns through
            // onActivityResult with request code 10.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("ExoError", "Error");
                showMessage();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {}

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onSeekProcessed() {
            }
        });
    }

    // Message 1 hides the player menu after inactivity; UPDATE_TOKEN_MESSAGE refreshes the session every 15 minutes.
    @Override
    public boolean handleMessage(Message msg) {
        // Several hide messages may be queued, and only one arriving more than 3000 ms after the
        // latest timer update hides the menu. Example: interactions at 0 and 2000 queue messages
        // for 3010 and 5010; at 3010 the elapsed time is 1010, so nothing happens, and at 5010 it
        // is 3010, so the menu hides.
        if (msg.what == 1){
            if (System.currentTimeMillis() - timer > 3000){
                hidePlayerMenu();
            }
        }
        else if (msg.what == UPDATE_TOKEN_MESSAGE){
            if (isRunning){
                // Schedules the next check 900000 ms ahead before sending this one, so the chain
                // keeps going whatever this request returns, until isRunning is cleared.
                mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 900000);
                mJsonParser.reset();
                mJsonParser.addPair("Domain", mDomain);
                mJsonParser.addPair("Latitude", "");
                mJsonParser.addPair("Longitude", "");
                mJsonParser.addPair("MethodName", "Welcome");
                mJsonParser.addPair("TokenID", mAccessToken);
                // A local Connector rather than the field, so a session check never triggers the
                // faveWait toast and is not cancelled in onStop.
                Connector connector = new Connector(PlayerActivity.this);
                connector.execute(mJsonParser.getJSON(), "check");
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public void onBackPressed() {
        // On live streams the first back press only hides a visible overlay, and resetting timer
        // makes queued hide checks no-ops; the next press leaves.
        if (typeLive) {
            if (mPlay.getVisibility() == View.VISIBLE){
                hidePlayerMenu();
                timer = System.currentTimeMillis();
            }
            else{
                super.onBackPressed();
            }
        }
        else
            super.onBackPressed();
    }

    /**
     * Any key on a live stream restarts the hide timer. Keys other than back also show the
     * overlay, and the media play/pause key toggles playback; the key still goes to the superclass
     * afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (typeLive){
            timer = System.currentTimeMillis();
            mHandler.sendEmptyMessageDelayed(1, 3010);
            if (keyCode == KeyEvent.KEYCODE_BACK){

            }
            else {
                showPlayerMenu();
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    playPause();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves focus from the background layout to mPlay by making the layout unfocusable, then
     * starts the hide timer.
     */
    private void showPlayerMenu(){
        mPlay.setVisibility(View.VISIBLE);
        mPlay.requestFocus();
        mFaves.setVisibility(View.VISIBLE);
        mBackView.setVisibility(View.VISIBLE);
        mPlayerView.setFocusable(false);
        timer = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(1, 3010);
    }

    /**
     * Makes the background layout the focus target again so the next click or key reopens the
     * overlay.
     */
    private void hidePlayerMenu(){
        mPlay.setVisibility(View.GONE);
        mFaves.setVisibility(View.GONE);
        mBackView.setVisibility(View.GONE);
        mPlayerView.setFocusable(true);
        mPlayerView.requestFocus();
    }

    /**
     * Passes the playbackError text plus player and retry flags; request code 10 matches the check
     * in onActivityResult.
     */
    public void showMessage(){
        Intent message = new Intent(this, MessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.playbackError));
        bundle.putBoolean("player", true);
        bundle.putBoolean("retry", true);
        message.putExtras(bundle);
        startActivityForResult(message, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isRunning and removing every queued message stops both the hide checks and the
        // session chain.
        isRunning = false;
        mPlayer.release();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK rebuilds the player from scratch through release and preparePlayBack, and a
        // cancel closes the screen; any other result code leaves the activity as it is.
        if (requestCode == 10){
            if (resultCode == RESULT_OK){
                mPlayer.release();
                preparePlayBack();
            }
            else if (resultCode == RESULT_CANCELED){
                finish();
            }
        }
    }

    @Override
    public void onConnectorReturn(String result, String type) {
        // A reply that fails to unpack clears isRunning, so the next scheduled message neither
        // sends nor reschedules.
        if (!mJsonParser.unpack(result, 3))
            isRunning = false;
    }
}
