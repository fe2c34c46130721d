/*
 * Runs the signed-in home screen: it signs in or reuses a token from the intent, fetches the plan,
 * queues each catalogue request through DownloadManager and unlocks the bottom menu once the
 * counted replies are in. onDMFinished unpacks replies into shared lists that fragments read
 * through the InterfaceHomeFrag getters and extend through updateList. A Handler drives the poster
 * slideshow, a periodic token check and the double-back exit window, and mSessionID tags requests
 * so replies from an earlier sign-in are dropped. Search, logout and the version check use
 * Connector tasks answered in onConnectorReturn, and movies or episodes play after a rewarded ad
 * when one is loaded.
 */
package org.landeren.tvusb.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;

import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.AppContent;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.contents.WorldTVContent;
import org.landeren.tvusb.fragments.AppDownloadFragment;
import org.landeren.tvusb.fragments.AppGridFragment;
import org.landeren.tvusb.fragments.FilmsFragment;
import org.landeren.tvusb.fragments.HomeFragment;
import org.landeren.tvusb.fragments.MovieInfoFragment;
import org.landeren.tvusb.fragments.NAFragment;
import org.landeren.tvusb.fragments.PlanFragment;
import org.landeren.tvusb.fragments.SeriesInfoFragment;
import org.landeren.tvusb.fragments.SeriesSeasonFragment;
import org.landeren.tvusb.fragments.SettingsFragment;
import org.landeren.tvusb.fragments.ShowInfoFragment;
import org.landeren.tvusb.fragments.TVFragment;
import org.landeren.tvusb.interfaces.DMListener;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.DownloadManager;
import org.landeren.tvusb.network.JSONParser;
import org.landeren.tvusb.views.NavButton;

/**
 * The activity listens to its own nav buttons and their focus, receives DownloadManager replies
 * (DMListener) and Connector replies (TaskListener), serves as the host interface the fragments
 * call (InterfaceHomeFrag) and handles its own Handler's messages, so every asynchronous result
 * comes back to this one object.
 */
public class HomeActivity extends Activity implements
        View.OnClickListener,
        View.OnFocusChangeListener,
        DMListener,
        InterfaceHomeFrag,
        Handler.Callback,
        TaskListener {

    //Fragments and Menu varribles
    public static final String MOVIE_FRAG = "movie frag";
    /**
     * These tag strings do several jobs at once: they are fragment transaction tags, the tags set
     * on the NavButtons and read by onClick, the values held in mStatus, and the routing keys
     * DownloadManager hands back to onDMFinished, so changing one value changes all of those uses
     * together.
     */
    public static final String TV_FRAG = "tv frag";
    public static final String SERIES_FRAG = "series frag";
    public static final String HOME_FRAG = "home frag";
    public static final String SIGN_IN = "signin frag";
    public static final String LOADING = "loading frag";
    public static final String ACCOUNT_FRAG = "account frag";
    public static final String APP_FRAG = "app frag";

    //Fave Keys
    public static final String MOVIE_FAVE = "fave movie";
    /**
     * Keys that updateList receives when a list of favourites, rather than the full catalogue,
     * needs its next page.
     */
    public static final String SERIES_FAVE = "fave series";
    public static final String TV_FAVE = "fave tv";

    //Genres of Movie
    public static final String MOVIE_GENRE = "movie genre";
    //Genres of TV
    public static final String TV_GENRE = "tv genre";
    /**
     * Routing keys for per-genre pages; the genre name travels with each request so onDMFinished
     * can find the matching genre entry by name.
     */
    public static final String MOVIE_GENRE_FRAG = "movie genre frag";
    public static final String TV_GENRE_FRAG = "tv genre frag";

    //bundle keys
    public static final String PATH_KEY = "playPath";
    /**
     * POP_FRAG tags every detail screen that startEvent pushes onto the back stack, which lets
     * updateView and onBackPressed pop all of them with one inclusive call.
     */
    public static final String FRAGMENT_KEY = "fragKey";
    public static final String PLAY_TYPE_KEY = "playType";
    public static final String WORLD_KEY = "SearchWorldKey";
    public static final String POP_FRAG = "Z";

    //fragment ids
    public static final String INFO_FRAG = "info frag";
    /**
     * INFO_FRAG is used as a boolean argument key for ShowInfoFragment, true for the about page
     * and false for GET_AGB; the two info ids that follow route downloaded images to the matching
     * detail fragment in the bitmap callback.
     */
    public static final String SERIES_INFO_FRAG = "series info frag";
    public static final String MOVIE_INFO_FRAG = "movie info frag";
    public static final String WORLDTV = "worldtv";

    //search keys
    public static final String SEARCH_FRAG = "search frag";
    public static final String SEARCH_TYPE_KEY = "Searchtypekey";
    /**
     * Routing keys for the uploads that are not catalogue pages: the periodic Welcome call, the
     * plan request and the server clock request.
     */
    public static final String UPDATE_TOKEN = "update token";
    public static final String CHECK_PLAN = "check plan";
    public static final String GET_SERVER_TIME = "get server time";
    //logout id
    public static final String LOG_OUT_ID = "logoutID";

    //Message args
    public static final int UPDATE_VIEW_MESSAGE = 2;
    /**
     * Message codes read in handleMessage; they only need to differ from one another.
     */
    public static final int SLIDE_MESSAGE = 1;
    public static final int BACK_BUTTON_MESSAGE = 3;
    public static final int UPDATE_TOKEN_MESSAGE = 4;
    public static final int TIME_MESSAGE = 5;
    //Get menu IDs
    public static final int GET_FAVES = -1;
    /**
     * menuID values for getMovieData, getSeriesData and getTVData: a negative id passes only the
     * favourites test, a positive one only the catalogue test, and GET_ALL (0) passes both and
     * sends both requests.
     */
    public static final int GET_ALL = 0;
    //Get data
    public static final int GET_DATA = 1;
    /**
     * Event codes handled by startEvent share a single switch, so each must stay distinct from the
     * others there; GET_DATA shares its value with GET_MOVIE but is only ever used as a menuID.
     */
    public static final int GET_SERIES_EPISODES = 13;
    public static final int GET_APP_INFO = 5;
    public static final int GET_SUBSCRIBE = 7;
    public static final int GET_ABOUT = 8;
    public static final int GET_AGB = 9;
    public static final int GET_KODI = 10;
    public static final int GET_MOVIE = 1;
    //Player args
    public static final int PLAY_MOVIE = 2;
    public static final int PLAY_EPISODE = 3;
    public static final int PLAY_TV = 4;
    public static final int MOVIE_SEARCH = 12;

    /**
     * MOVIE_SEARCH and TV_SEARCH are kept in mSearchType to decide which connector key and which
     * results fragment a search uses.
     */
    public static final int TV_SEARCH = 11;

    //Get data args
    public static final int GET_SERIES = 14;
    public static final int PLAY_WORLD_TV = 15;
    public static final int SELECT_PLAYER = 16;
    public static final int CHARGE_ACCOUNT = 17;
    public static final int LOG_OUT = 19;

    /**
     * EXP_TOKEN lets a fragment report an expired token: startEvent pops the top fragment at once
     * and runs tokenEXPAction.
     */
    public static final int EXP_TOKEN = 18;
    public static final String PLAN_ID = "planID";
    public static final String PLAN_EXPIRED = "plan exp";
    public static final String PLAN_NAME = "plan_name";
    public static final String PLAN_EXP_DATE = "plan expires";
    public static final String GET_TV_ID = "playerTVID";

    /**
     * Items per page in every paged request; updateList divides adapter positions by it to work
     * out the next page number.
     */
    public static final int PAGE_SIZE = 50;
    public static final String HOME_ACTIVITY_POSTER = "home poster";
    private final String adMobKey = "YOUR_AD_UNIT_ID";
    private final String adMobAppKey = "YOUR_ADMOB_APP_ID";
    //http connection
    private String mDomain = "";
    /**
     * An empty mAccessToken at start tells onCreate it must sign in with the email and password
     * from the intent.
     */
    private String mAccessToken = "";
    private String mUserName = "";
    // Movie Arrays
    private TreeMap<String, MovieContent> mMovieSource;
    private ArrayList<MovieContent> searchMovies;
    private ArrayList<MovieContent> movies;
    //movie genres array
    private ArrayList<MovieContent.MovieGenres> mMovieGenres;
    //TV arrays
    private TreeMap<String, TVContent> mTVSource;
    private ArrayList<TVContent> searchTV;
    private WorldTVContent worldTVs;
    private ArrayList<TVContent> tvs;
    //TV genres array
    private ArrayList<TVContent.TVGenres> mTVGenres;
    //Series arrays
    private TreeMap<String, SeriesContent> mSeriesSource;
    private ArrayList<SeriesContent> searchSeries;
    private ArrayList<SeriesContent> series;

    /**
     * Lists filled by the GetHome reply and returned by the getters when isHome is true.
     */
    private ArrayList<MovieContent> homeMovies;
    private ArrayList<TVContent> homeTVs;
    private ArrayList<AppContent> mApps;

    //Fave arrays
    private ArrayList<MovieContent> favMovies;
    private ArrayList<TVContent> favTVs;
    private ArrayList<SeriesContent> favSeries;
    //Home slides
    private ArrayList<Slides> slides;
    private ArrayList<ImageView> mSlideDots;
    //word tv fave cache
    private ArrayList<String> worldTVFaveString;

    //jsonParser classes
    private Bundle mBundle;
    /**
     * mGetJsonParser unpacks DownloadManager and version replies while mSendJsonParser builds
     * request bodies; search replies are unpacked with mSendJsonParser instead.
     */
    private JSONParser mGetJsonParser;
    private JSONParser mSendJsonParser;
    private ConstraintSet set;
    /**
     * Nav button ids in on-screen order; index 2 is the home button, which onBackPressed and
     * requestFocus look up.
     */
    private int[] mButtonArray;
    private ImageView mSearchButton;
    private NavButton homeMenu;
    private NavButton movieMenu;
    private NavButton tvMenu;
    private NavButton appMenu;
    private NavButton accountMenu;
    /**
     * Runs single Connector tasks: the version check, logout and the first search query; onStop
     * and stopSearch cancel it and set it to null.
     */
    private Connector mConnector;
    private View highlighter;
    private FragmentManager mFragmentManager;
    private Fragment mFragment;
    private ConstraintLayout constraintLayout;
    //stat holders
    private String mStatus;
    private EditText mSearchTextBox;
    private ProgressBar mSearchProgressBar;
    private ImageView posterImageView;
    private Handler mHandler;
    private TextView mLoadingText;
    private LinearLayout mLoadingView;
    //counters for fetching data pages
    private int favMoviePageCount;
    /**
     * The PageCount fields hold the highest zero-based page already requested for each list;
     * updateList asks only for the page right after it, and a failed reply steps the counter back
     * so the same page can be requested again.
     */
    private int favTVPageCount;
    private int favSeriesPageCount;
    private int moviePageCount;
    private int tvPageCount;
    private int seriesPageCount;
    private int appPageCount;
    //total page counts
    private int appPages;
    /**
     * Total page counts reported with the last good reply of each list; updateList never asks for
     * a page at or beyond these.
     */
    private int favMoviePages;
    private int favTVPages;
    private int favSeriesPages;
    private int moviePages;
    private int tvPages;
    private int seriesPages;
    /**
     * Index of the next slide to try when advancing; after a successful change it points one past
     * the slide on screen, wrapping to 0.
     */
    private int nextSlide;
    private float density;
    /**
     * Compared with arg1 of UPDATE_VIEW_MESSAGE, so only messages carrying the matching value
     * switch screens.
     */
    private int currentMenu;
    private ImageView contentImageView;

    private ContentCache contentCache;
    /**
     * Margins in pixels, computed from density in onCreate and reused whenever a nav button moves
     * between its two guidelines.
     */
    private int marginTop;
    private int marginBottom;

    /**
     * Runs the second search query in parallel with mConnector; it is cancelled in the same
     * places.
     */
    private Connector mSecondConnector;

    private String mStreamPlayer;

    private SharedPreferences mPreferences;

    //pass jsonlimit
    private int jsonLimit = 0;
    /**
     * jsonLimit is the number of counted replies getAllData expects and jsonCounter the number
     * received while mStatus is LOADING; the menu unlocks when they match.
     */
    private int jsonCounter;

    /**
     * Bitmap cache keyed by image code and sized in kilobytes rather than entries.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Server time minus device time in milliseconds, set from the GetServerTime reply and added to
     * the device clock by expiredPlanCheck.
     */
    private long deltaTime = 0;

    private DownloadManager downloadManager;
    /**
     * Gates the self-reposting SLIDE_MESSAGE loop; clearing it ends the loop at its next tick.
     */
    private boolean showSlides = false;
    /**
     * Armed by the first back press on the home button and cleared by BACK_BUTTON_MESSAGE 1500 ms
     * later.
     */
    private boolean exit = false;
    /**
     * Set to false by checkView; onFocusChange then redirects the next focus on the menu to the
     * button of the current screen.
     */
    private boolean isLastViewHome = true;
    /**
     * Set once an external player launch has started TokenService, after which each onResume sends
     * the service msg 0.
     */
    private boolean serviceIsRunning = false;
    /**
     * Stays true until a slide image is found in cache or shown, so the first poster to arrive can
     * start the slideshow at once.
     */
    private boolean isSlideShowsFirstTime = true;
    /**
     * Counts search replies; results are shown once both queries have answered.
     */
    private int mSearchReturned = 0;
    private int mSearchType = 0;
    private boolean isSearching = false;
    /**
     * Stays true until a search reply carries results, deciding between the results fragment and
     * the empty-result message.
     */
    private boolean isEmpty = true;
    /**
     * Event waiting for the rewarded ad to finish; 0 means none, and playAfterAd ignores it.
     */
    private int mLastEvent;

    /**
     * Filled in place by the CHECK_PLAN reply; its access fields decide which screens and requests
     * are allowed.
     */
    private Plan mCurrentPlan;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set when the user left the app from the ad, so onResume can finish the pending playback on
     * return.
     */
    private boolean hasReturnedFromAd;
    /**
     * Gates the UPDATE_TOKEN loop and also the token-expiry reaction to error "-32" in
     * onDMFinished.
     */
    private boolean sendTokenCheck = false;

    /**
     * While true, the slideshow does not advance on its own, leaving the D-pad in control of the
     * slides.
     */
    boolean posterHasFocus = false;

    //user info
    private String mPassword = "";
    private String mEmail = "";
    private String mVersion;
    /**
     * Incremented on every reinitialisation and on token expiry; each upload carries it and
     * onDMFinished ignores replies whose id differs.
     */
    private int mSessionID = 0;

    /**
     * Dot edge lengths in dp, multiplied by density: at density 2.0 a dot is 16 px normally and 30
     * px while the poster has focus.
     */
    private final int slideDotSizedNormal = 8;
    private final int slideDotSizedFocus = 15;

    /**
     * Builds views, the ad, the handler, preferences and empty data before the intent is read;
     * then it either starts a full sign-in, shows the wrong-password message, or, with a token
     * already supplied, goes straight to the plan check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, as the platform requires; the
        // flags then hide the status bar and keep the screen on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //initialize  views
        prepareUI();
        //prepare Ads
        prepareRewardAd();
        //initialize
        mHandler = new Handler(this);
        mPreferences = HomeActivity.this.getSharedPreferences(MainActivity.PREF_KEY, MODE_PRIVATE);
        // The player choice defaults to INTERNAL_PLAYER until the user picks another through
        // PlayerSelectActivity, whose result arrives as request 60.
        mStreamPlayer = mPreferences.getString(PlayerSelectActivity.SELECT_PLAYER_KEY, PlayerSelectActivity.INTERNAL_PLAYER);

        contentCache = ContentCache.getCache();

        mGetJsonParser = new JSONParser();
        mSendJsonParser = new JSONParser();
        // initializeAppData has to run before the intent is read: it creates mCurrentPlan, whose
        // planExp is set below, and it uses mHandler, which is created above.
        initializeAppData();

        mBundle = getIntent().getExtras();
        if (mBundle != null) {
            mDomain = mBundle.getString(MainActivity.DOMAIN_KEY, "");
            mAccessToken = mBundle.getString(MainActivity.ACCESS_TOKEN_KEY, "");
            mPassword = mBundle.getString(MainActivity.PASSWORD_KEY, "");
            mEmail = mBundle.getString(MainActivity.EMAIL_KEY, "");
            mUserName = mBundle.getString(MainActivity.USER_NAME_KEY, "");
            deltaTime = mBundle.getLong(MainActivity.DELTA_TIME, 0);
            // Plan expiry in seconds, as expiredPlanCheck multiplies it by 1000; a missing value
            // reads as 0, which counts as expired.
            mCurrentPlan.planExp = mBundle.getLong(MainActivity.PLAN_EXP, 0);
        }
        density = this.getResources().getDisplayMetrics().density;
        //create top margin
        marginTop = (int) (density * 10);
        //create bottom margin
        marginBottom = (int) (density * 5); // in pixels


        // Example: a 196,608 KB heap limit gives a 65,536 KB cache, enough for about eighteen
        // 1280×720 ARGB_8888 bitmaps of 3,600 KB each.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/3th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 3;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // Pointing right-focus at the box itself keeps D-pad right inside the search box.
        mSearchTextBox.setNextFocusRightId(mSearchTextBox.getId());
        downloadManager = DownloadManager.getDownloadManager(this);

        mPreferences = HomeActivity.this.getSharedPreferences(MainActivity.PREF_KEY, MODE_PRIVATE);
        // mStatus tracks the phase (SIGN_IN, LOADING, PLAN_EXPIRED) and, after loading, which menu
        // screen is shown; updateView, onResume, onFocusChange and onBackPressed all branch on it.
        mStatus = SIGN_IN;
        if (mAccessToken.equals("")) {
            // Without a token both the email and password are needed; if either is empty the
            // wrong-password message opens as request 20, whose result finishes this activity.
            if (!mPassword.equals("") && !mEmail.equals("")) {
                mVersion = getVersionString();
                initiateApp();
            } else {

                Intent intent = new Intent(this,
                        MessageActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("home", true);
                b.putBoolean("retry", false);
                b.putString(MainActivity.MESSAGE_KEY, getString(R.string.passWrongHome));
                intent.putExtras(b);
                startActivityForResult(intent, 20);

            }
        } else {
            // A token passed in from the launcher skips the version check, the clock request and
            // Login, and goes straight to the expiry check and the plan request.
            mStatus = LOADING;
            setLoadingView(getString(R.string.loadingData));
            if (expiredPlanCheck()) {
                planExpired();
            } else {
                getCurrentPlan();
            }

        }

    }

    /**
     * Only the close and leave-application callbacks act; the first ad is requested here and the
     * next one after each showing in afterAdAction.
     */
    private void prepareRewardAd() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Closing the ad plays the event that was held back for it.
                afterAdAction();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // The playback for this case is finished in onResume, which calls afterAdAction
                // when this flag is set.
                hasReturnedFromAd = true;
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        mRewardedVideoAd.loadAd(adMobKey, new AdRequest.Builder().build());
    }

    /**
     * Clears the return flag first so onResume does not run this again, preloads the next ad, then
     * plays and clears the pending event; with mLastEvent at 0 nothing plays.
     */
    private void afterAdAction() {
        hasReturnedFromAd = false;
        mRewardedVideoAd.loadAd(adMobKey, new AdRequest.Builder().build());
        playAfterAd(mLastEvent);
        mLastEvent = 0;

    }

    /**
     * Views must be looked up before listeners, icons and tags are set on them.
     */
    private void prepareUI() {
        setUIRefs();
        setListeners();
        prepareMenuButtons();
    }

    private void setUIRefs() {
        constraintLayout = findViewById(R.id.clayout);
        highlighter = findViewById(R.id.highlighter);
        posterImageView = findViewById(R.id.homeBackground);
        homeMenu = findViewById(R.id.homeButton);
        movieMenu = findViewById(R.id.movieButton);
        tvMenu = findViewById(R.id.tvButton);
        appMenu = findViewById(R.id.appButton);
        accountMenu = findViewById(R.id.accountButton);
        mLoadingText = findViewById(R.id.loadingText);
        mSearchButton = findViewById(R.id.searchButton);
        mSearchProgressBar = findViewById(R.id.searchProgressBar);
        mLoadingView = findViewById(R.id.loadingContainer);
        mSearchTextBox = findViewById(R.id.searchTextBox);
    }

    private void setListeners() {
        //set listeners
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button toggles the text box: showing it moves focus into it, and
                // hiding it also hides the progress bar.
                if (mSearchTextBox.getVisibility() == View.GONE) {
                    mSearchTextBox.setVisibility(View.VISIBLE);
                    mSearchTextBox.requestFocus();
                } else if (mSearchTextBox.getVisibility() == View.VISIBLE) {
                    mSearchTextBox.setVisibility(View.GONE);
                    mSearchProgressBar.setVisibility(View.GONE);
                }
            }
        });
        posterImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the poster holds focus the home fragment's rows are reset and the dots
                // grow; handleMessage skips automatic slide changes because posterHasFocus is set.
                if (hasFocus) {
                    posterHasFocus = true;
                    if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment) {
                        ((HomeFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).resetRows();
                    }
                    setDotSize(hasFocus);
                } else {
                    posterHasFocus = false;
                    setDotSize(hasFocus);
                }
            }
        });


        //////////////////////////////////////////////////////////////////////SEARCH
        mSearchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mSearchButton.setImageDrawable(getDrawable(R.drawable.search_f));
                }
                else{
                    mSearchButton.setImageDrawable(getDrawable(R.drawable.search));
                }
            }
        });
        mSearchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the IME search action and the Enter key below start a search; returning
                // true keeps the keyboard from handling the action as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        mSearchTextBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad down is consumed and hides the box instead of letting focus leave it while
                // it stays visible.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    v.setVisibility(View.GONE);

                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });


        posterImageView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Left and right step the slideshow by hand while the poster is focused; every
                // other key falls through to default handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    updateSlides(false);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    updateSlides(true);
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Sets icons and labels on the five nav buttons; the tags set below are what onClick passes on
     * to updateView.
     */
    private void prepareMenuButtons() {

        homeMenu.setImage(R.drawable.ic_home);
        homeMenu.setText(getResources().getString(R.string.homeButton));

        movieMenu.setImage(R.drawable.ic_movie);
        movieMenu.setText(getResources().getString(R.string.moviesButton));

        tvMenu.setImage(R.drawable.ic_tv);
        tvMenu.setText(getResources().getString(R.string.liveTVButton));

        appMenu.setImage(R.drawable.ic_app_icon);
        appMenu.setText(getResources().getString(R.string.appButton));

        accountMenu.setImage(R.drawable.ic_setting);
        accountMenu.setText(getResources().getString(R.string.settingsButton));

        // Order matters: onBackPressed and requestFocus read index 2 as the home button.
        mButtonArray = new int[]{
                R.id.appButton,
                R.id.movieButton,
                R.id.homeButton,
                R.id.tvButton,
                R.id.accountButton,
        };
        homeMenu.setTag(HOME_FRAG);
        movieMenu.setTag(MOVIE_FRAG);
        tvMenu.setTag(TV_FRAG);
        appMenu.setTag(APP_FRAG);
        accountMenu.setTag(ACCOUNT_FRAG);


    }

    /**
     * Resets all per-session state so a reload starts clean. Incrementing mSessionID first makes
     * replies to requests from the previous session be ignored, and removing UPDATE_TOKEN_MESSAGE
     * ends the old token loop.
     */
    private void initializeAppData() {
        mSessionID++;
        sendTokenCheck = false;
        hasReturnedFromAd = false;
        mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
        mFragmentManager = getFragmentManager();
        // Pops every entry so no detail or search fragment from the earlier session survives the
        // reset.
        clearFragmentBackStack();
        //application data exchange arrays
        mMovieSource = new TreeMap<>();
        mSeriesSource = new TreeMap<>();
        mTVSource = new TreeMap<>();

        worldTVs = new WorldTVContent();
        slides = new ArrayList<>();

        movies = new ArrayList<>();
        //genres list of movies
        mMovieGenres = new ArrayList<>();
        //genres list of tv
        mTVGenres = new ArrayList<>();

        homeMovies = new ArrayList<>();

        tvs = new ArrayList<>();

        homeTVs = new ArrayList<>();

        favMovies = new ArrayList<>();

        favTVs = new ArrayList<>();

        slides = new ArrayList<>();

        searchMovies = new ArrayList<>();

        searchTV = new ArrayList<>();

        series = new ArrayList<>();

        searchSeries = new ArrayList<>();

        favSeries = new ArrayList<>();

        // Dots of an earlier load leave the layout before the new list is made.
        if (mSlideDots != null) {
            for (int i = 0; i < mSlideDots.size(); i++) {
                constraintLayout.removeView(mSlideDots.get(i));
            }
        }
        mSlideDots = new ArrayList<>();

        worldTVFaveString = new ArrayList<>();

        mApps = new ArrayList<>();

        // A new Plan denies every content type until the CHECK_PLAN reply fills it in.
        mCurrentPlan = new Plan();


        //page counts
        moviePageCount = 0;
        tvPageCount = 0;
        favMoviePageCount = 0;
        favTVPageCount = 0;
        seriesPageCount = 0;
        favSeriesPageCount = 0;

        moviePages = 0;
        tvPages = 0;
        favMoviePages = 0;
        favTVPages = 0;
        seriesPages = 0;
        favSeriesPages = 0;
        nextSlide = 0;
        appPageCount = 0;
        appPages = 0;

        mLastEvent = 0;

        //get versionString
        mVersion = getVersionString();
    }

    /**
     * Reads versionName of MainActivity.PACKAGE_NAME; any failure falls back to "1.0.0", which the
     * version check then compares against the server's value.
     */
    private String getVersionString() {
        PackageManager pm = getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(MainActivity.PACKAGE_NAME, 0);

        } catch (Exception e1) {
        }
        if (pInfo != null) {
            return pInfo.versionName;
        } else return "1.0.0";
    }

    /**
     * Starts a full sign-in: state is reset, the sign-in text is shown, then the version check
     * runs; its reply leads to the server clock request and that reply to Login.
     */
    private void initiateApp() {
        initializeAppData();
        mStatus = SIGN_IN;
        setLoadingView(getString(R.string.signInText));
        checkVersion();

    }

    /**
     * Stops DownloadManager before resetting state and signing in again; it runs when request 80
     * returns RESULT_OK.
     */
    private void reloadApp() {
        downloadManager.stopDownload();
        initiateApp();
    }

    /**
     * Sent through a Connector rather than DownloadManager, so the reply arrives in
     * onConnectorReturn under MainActivity.CHECK_VERSION.
     */
    private void checkVersion() {
        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "GetAppVersion");
        mSendJsonParser.addPair("DomainGID", mDomain);
        mSendJsonParser.addPair("Type", "23");
        mConnector = new Connector(this);
        mConnector.execute(mSendJsonParser.getJSON(), MainActivity.CHECK_VERSION);

    }

    /**
     * Hides the menu highlighter and moves focus onto the loading text; hideLoadingMenu reverses
     * the text and container changes once loading ends.
     */
    private void setLoadingView(String loadingText) {
        highlighter.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingText.setFocusable(true);
        mLoadingText.requestFocus();
        mLoadingText.setText(loadingText);
    }

    /**
     * The reply sets deltaTime in onDMFinished and then triggers signIn("0"); a failed reply
     * offers a retry through request 10.
     */
    private void getServerClock() {
        mSendJsonParser.reset();
        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "GetServerTime");
        downloadManager.addUpload(mSendJsonParser.getJSON(), GET_SERVER_TIME, false, mSessionID);

    }

    //sign in to receive login keys
    private void signIn(String isConfirmed) {
        // isConfirmed is "0" on the first attempt; after a "-57" reply and the user's OK on
        // request 90 the same call is sent with "1".
        mSendJsonParser.reset();
        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "Login");
        mSendJsonParser.addPair("UserName", mEmail);
        mSendJsonParser.addPair("Password", mPassword);
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("DeviceType", "");
        mSendJsonParser.addPair("DeviceModel", "");
        mSendJsonParser.addPair("NetworkType", "wifi");
        mSendJsonParser.addPair("IsConfirmed", isConfirmed);
        downloadManager.addUpload(mSendJsonParser.getJSON(), SIGN_IN, false, mSessionID);
    }

    /**
     * popBackStack only queues a pop, so the entry count the loop reads stays fixed and one pop is
     * queued for each entry.
     */
    private void clearFragmentBackStack() {
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); ++i) {
            mFragmentManager.popBackStack();
        }
    }

    /**
     * An existing entry under the same key is kept and not replaced.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Called through InterfaceHomeFrag with the home screen's visibility. Showing removes any
     * pending SLIDE_MESSAGE before sending a new one so only one loop runs, and reveals only the
     * dots whose slide image has loaded; hiding stops the loop by clearing showSlides.
     */
    @Override
    public void prepareHome(boolean isVisible) {
        if (isVisible) {
            posterImageView.setVisibility(View.VISIBLE);

            showSlides = true;
            mHandler.removeMessages(SLIDE_MESSAGE);
            mHandler.sendEmptyMessage(SLIDE_MESSAGE);
            for (int i = 0; i < mSlideDots.size(); i++) {
                if (slides.get(i).image != null) {
                    mSlideDots.get(i).setVisibility(View.VISIBLE);
                }


            }
        } else {
            posterImageView.setVisibility(View.GONE);
            showSlides = false;
            for (int i = 0; i < mSlideDots.size(); i++) {
                mSlideDots.get(i).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Hides the search button, the box and the progress bar together.
     */
    private void hideSearch() {
        mSearchButton.setVisibility(View.GONE);
        mSearchTextBox.setVisibility(View.GONE);
        mSearchProgressBar.setVisibility(View.GONE);
    }


    //update view to change fragment depending on given the id
    private void updateView(String vID) {
        // A null tag is ignored. Any open detail screen is popped first, then the tag is mapped to
        // a case; each case does nothing when that screen is already current, so repeated clicks
        // do not rebuild the fragment.
        if (vID != null) {
            if (mFragmentManager.findFragmentByTag(POP_FRAG) != null) {
                mFragmentManager.popBackStack(POP_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Unknown tags map to -1 and fall into the empty default case.
            int switchId;
            switch (vID) {
                case HOME_FRAG:
                    switchId = 1;
                    break;
                case MOVIE_FRAG:
                    switchId = 3;
                    break;
                case TV_FRAG:
                    switchId = 4;
                    break;
                case APP_FRAG:
                    switchId = 2;
                    break;
                case ACCOUNT_FRAG:
                    switchId = 0;
                    break;
                default:
                    switchId = -1;
                    break;
            }
            switch (switchId) {
                case 1:
                    if (!mStatus.equals(HOME_FRAG)) {
                        clearColor();
                        homeMenu.setImage(R.drawable.ic_home_f);
                        mStatus = HOME_FRAG;

                        mFragment = new HomeFragment();
                        mFragment.setArguments(mBundle);
                        // The top entry is popped immediately so the replace below works on a
                        // clean container.
                        mFragmentManager.popBackStackImmediate();
                        mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, HOME_FRAG)
                                .commit();
                        hideSearch();
                    }

                    break;
                case 2:
                    if (!mStatus.equals(APP_FRAG)) {
                        clearColor();
                        appMenu.setImage(R.drawable.ic_app_icon_f);
                        posterImageView.setVisibility(View.GONE);

                        mStatus = APP_FRAG;

                        // A plan value of ACCESS_FREE_ONLY (0) or ACCESS_ALL (1) opens the screen;
                        // ACCESS_DENIED (-1) shows NAFragment instead. The movie and TV cases use
                        // the same test.
                        if (mCurrentPlan.appsAllowed >= Plan.ACCESS_FREE_ONLY) {
                            mFragment = new AppGridFragment();
                            mFragment.setArguments(mBundle);
                        } else {
                            mFragment = new NAFragment();
                        }
                        // Pops the entry with id 0 and every entry above it, emptying the back
                        // stack before the replace.
                        mFragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, APP_FRAG)
                                .commit();
                        hideSearch();
                    }


                    break;

                case 3:
                    // Unlike the home, app and account cases, the movie and TV cases leave the
                    // search controls as they are; startSearch uses the shown FilmsFragment or
                    // TVFragment to decide what to search.
                    if (!mStatus.equals(MOVIE_FRAG)) {
                        clearColor();
                        movieMenu.setImage(R.drawable.ic_movie_f);

                        mStatus = MOVIE_FRAG;

                        if (mCurrentPlan.vodAllowed >= Plan.ACCESS_FREE_ONLY) {
                            mFragment = new FilmsFragment();
                            mFragment.setArguments(mBundle);
                        } else {
                            mFragment = new NAFragment();
                        }
                        mFragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, MOVIE_FRAG)
                                .commit();

                    }

                    break;
                case 4:
                    if (!mStatus.equals(TV_FRAG)) {
                        clearColor();
                        tvMenu.setImage(R.drawable.ic_tv_f);
                        mStatus = TV_FRAG;
                        if (mCurrentPlan.tvAllowed >= Plan.ACCESS_FREE_ONLY) {

                            mFragment = new TVFragment();
                            mFragment.setArguments(mBundle);
                        } else {
                            mFragment = new NAFragment();
                        }
                        mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, TV_FRAG)
                                .commit();
                    }

                    break;
                case 0:
                    if (!mStatus.equals(ACCOUNT_FRAG)) {
                        clearColor();
                        accountMenu.setImage(R.drawable.ic_setting_f);
                        // While the plan is expired mStatus keeps PLAN_EXPIRED, so onResume keeps
                        // the token loop off and onBackPressed offers the exit on the settings
                        // screen.
                        if (!mStatus.equals(PLAN_EXPIRED)) {
                            mStatus = ACCOUNT_FRAG;
                        }
                        mFragment = new SettingsFragment();
                        mFragment.setArguments(mBundle);
                        mFragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, ACCOUNT_FRAG)
                                .commit();
                        hideSearch();
                    }

                    break;

                default:

                    break;
            }

        }
    }

    /**
     * The clicked NavButton's tag, set in prepareMenuButtons, names the screen to show.
     */
    @Override
    public void onClick(View v) {
        updateView((String) v.getTag());
    }

    /**
     * Every nav icon returns to its plain form before the caller sets the chosen one to its _f
     * form.
     */
    private void clearColor() {
        homeMenu.setImage(R.drawable.ic_home);
        movieMenu.setImage(R.drawable.ic_movie);
        tvMenu.setImage(R.drawable.ic_tv);
        appMenu.setImage(R.drawable.ic_app_icon);
        accountMenu.setImage(R.drawable.ic_setting);

    }

    /**
     * Applies one ConstraintSet to all dots at once: focus size while the poster is focused,
     * normal size otherwise. At density 1.5 that is 22 px against 12 px.
     */
    private void setDotSize(boolean isHome) {
        set = new ConstraintSet();
        set.clone(constraintLayout);
        for (int i = 0; i < mSlideDots.size(); i++) {
            int tmpID = mSlideDots.get(i).getId();
            if (isHome) {
                set.constrainHeight(tmpID, (int) (slideDotSizedFocus * density));
                set.constrainWidth(tmpID, (int) (slideDotSizedFocus * density));
            } else {
                set.constrainHeight(tmpID, (int) (slideDotSizedNormal * density));
                set.constrainWidth(tmpID, (int) (slideDotSizedNormal * density));
            }

        }
        set.applyTo(constraintLayout);
    }

    /**
     * Creates the dot for slide index counter and chains it: dot 0 sits 20 dp from the parent's
     * start and each later dot 8 dp after dot counter-1, so dots must be created in index order.
     * Each dot's bottom sits 35 dp above the gHorzTop guideline.
     */
    private void prepareSlideDots(int counter) {
        ImageView tmpImage = new ImageView(HomeActivity.this);
        tmpImage.setImageDrawable(getDrawable(R.drawable.ic_round));


        tmpImage.setVisibility(View.GONE);
        tmpImage.setScaleType(ImageView.ScaleType.FIT_XY);

        tmpImage.setZ(15);

        tmpImage.setId(View.generateViewId());
        mSlideDots.add(tmpImage);
        set = new ConstraintSet();
        constraintLayout.addView(tmpImage);
        int dotID = tmpImage.getId();
        set.clone(constraintLayout);
        // Dot 0 starts INVISIBLE while later dots start GONE; prepareHome and arriving poster
        // images switch them to VISIBLE once their slide image exists.
        if (counter == 0) {
            set.connect(dotID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int) (20 * density));
            tmpImage.setVisibility(View.INVISIBLE);
        } else {
            set.connect(dotID, ConstraintSet.START, mSlideDots.get(counter - 1).getId(), ConstraintSet.END, (int) (8 * density));
        }
        set.connect(dotID, ConstraintSet.BOTTOM, R.id.gHorzTop, ConstraintSet.TOP, (int) (35 * density));
        set.constrainHeight(dotID, (int) (slideDotSizedNormal * density));
        set.constrainWidth(dotID, (int) (slideDotSizedNormal * density));
        set.applyTo(constraintLayout);
    }


    /**
     * The reply comes back under CHECK_PLAN and is unpacked into mCurrentPlan.
     */
    private void getCurrentPlan() {
        mSendJsonParser.reset();
        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "GetUserPlan");
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), CHECK_PLAN, false, mSessionID);
    }

    /**
     * The central reply router. Each key unpacks its reply into the matching list and, when the
     * fragment showing that content is on screen, passes it the list's old size so its adapter can
     * insert from there. Failed unpacks set hasUnpacked false for the "-32" check at the end, and
     * while LOADING every counted reply advances jsonCounter toward jsonLimit.
     */
    @Override
    public void onDMFinished(String result, String fragment, boolean isFave, String genre, int sessionID) {

        Log.v("Check result", "for " + fragment + "  " + genre + " is: " + result);

        mGetJsonParser.reset();
        boolean hasUnpacked = true;
        // Replies tagged with an older session id skip the whole body, including the loading
        // completion check.
        if (mSessionID == sessionID) {
            switch (fragment) {
                case UPDATE_TOKEN:
                    // A failed Welcome reply only feeds the "-32" check after the switch.
                    if (!mGetJsonParser.unpack(result, 6)) {
                        hasUnpacked = false;
                    }
                    break;
                case GET_SERVER_TIME:
                    if (mGetJsonParser.unpack(result, 9)) {
                        // deltaTime is server time minus device time: a server time of 1,000,500
                        // ms and a device time of 1,000,000 ms give 500, later added to the device
                        // clock.
                        deltaTime = mGetJsonParser.getTime() - System.currentTimeMillis();
                        signIn("0");
                    } else {
                        Intent intent = new Intent(this,
                                MessageActivity.class);
                        Bundle b = new Bundle();
                        b.putBoolean("home", true);
                        b.putBoolean("retry", true);
                        b.putString(MainActivity.MESSAGE_KEY, getString(R.string.connectionError));
                        intent.putExtras(b);
                        startActivityForResult(intent, 10);
                    }
                    break;
                case SIGN_IN:
                    // The Login reply supplies the token and user name; mBundle is rebuilt so
                    // fragments created afterwards receive the new token.
                    if (mGetJsonParser.unpack(result, 1)) {
                        mAccessToken = mGetJsonParser.getToken();
                        mUserName = mGetJsonParser.getValue();
                        prepareBundle();
                        mLoadingText.setText(getText(R.string.loadingData));
                        mStatus = LOADING;
                        // The expiry from the Login reply replaces the value from the intent
                        // before the expiry check runs.
                        mCurrentPlan.planExp = mGetJsonParser.getTime();
                        if (expiredPlanCheck()) {
                            planExpired();
                        } else {
                            getCurrentPlan();
                        }
                    } else {
                        Intent intent = new Intent(this,
                                MessageActivity.class);
                        Bundle b = new Bundle();
                        b.putBoolean("home", true);
                        // Error "-1" ends the activity through request 20, "-57" asks the user to
                        // confirm and retries with signIn("1") through request 90, and any other
                        // error offers a full retry through request 10.
                        if (mGetJsonParser.getError().equals("-1")) {
                            b.putBoolean("retry", false);
                            b.putString(MainActivity.MESSAGE_KEY, getString(R.string.passWrongHome));
                            intent.putExtras(b);
                            startActivityForResult(intent, 20);
                        } else if (mGetJsonParser.getError().equals("-57")) {
                            b.putBoolean("retry", true);
                            b.putString(MainActivity.MESSAGE_KEY, getString(R.string.sessionActiveMessage));
                            intent.putExtras(b);
                            startActivityForResult(intent, 90);
                        } else {
                            b.putBoolean("retry", true);
                            b.putString(MainActivity.MESSAGE_KEY, getString(R.string.connectionError));
                            intent.putExtras(b);
                            startActivityForResult(intent, 10);
                        }
                    }
                    break;
                case CHECK_PLAN:
                    // unpackCurrentPlan fills mCurrentPlan in place; success starts getAllData,
                    // and error "-56" is handled as an expired plan.
                    if (mGetJsonParser.unpackCurrentPlan(result, mCurrentPlan)) {
                        getAllData();
                    } else if (mGetJsonParser.getError().equals("-56")) {
                        planExpired();
                    } else {
                        Intent intent = new Intent(this,
                                MessageActivity.class);
                        Bundle b = new Bundle();
                        b.putBoolean("home", true);
                        b.putBoolean("retry", true);
                        b.putString(MainActivity.MESSAGE_KEY, getString(R.string.connectionError));
                        intent.putExtras(b);
                        startActivityForResult(intent, 10);
                    }
                    break;
                case HOME_FRAG:

                    // The counter moves before unpacking, so a failed reply still counts toward
                    // jsonLimit and loading can still finish.
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    if (!mGetJsonParser.unpackHome(result, homeMovies, homeTVs, slides, mMovieSource, mTVSource)) {
                        hasUnpacked = false;
                    } else {
                        // A dot is created for every slide, and each image is taken from the
                        // memory cache or queued for download under the slide's index as a string,
                        // which the HOME_ACTIVITY_POSTER branch of the bitmap callback reads back.
                        for (int i = 0; i < slides.size(); i++) {
                            prepareSlideDots(i);
                            Bitmap tmpBitmap = getImageFromHome(slides.get(i).path, String.valueOf(i), HOME_ACTIVITY_POSTER, false, false);
                            if (tmpBitmap != null) {
                                slides.get(i).image = tmpBitmap;
                                isSlideShowsFirstTime = false;
                            }

                        }
                        // If any image was already cached the slideshow is started here; otherwise
                        // the first downloaded poster starts it. updateSlides acts only while the
                        // home screen and poster are visible.
                        if (!isSlideShowsFirstTime) {
                            updateSlides(true);
                        }

                    }
                    break;
                case MOVIE_GENRE:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    mGetJsonParser.unpackMovieGenres(result, mMovieGenres);
                    break;
                case MOVIE_FRAG:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    if (isFave) {
                        // The size before appending is the start index passed to the fragment: 50
                        // items before a 50-item page gives start 50.
                        int temp = favMovies.size();
                        if (!mGetJsonParser.unpackMovie(result, favMovies, false, mMovieSource)) {
                            hasUnpacked = false;
                            // Stepping the counter back lets updateList request the same page
                            // again.
                            favMoviePageCount--;
                        } else {
                            favMoviePages = mGetJsonParser.getPageCount();
                            callUpdate(true, temp, MOVIE_FRAG, null);
                        }
                    } else {
                        int temp = movies.size();
                        if (!mGetJsonParser.unpackMovie(result, movies, false, mMovieSource)) {
                            hasUnpacked = false;
                            moviePageCount--;
                        } else {
                            moviePages = mGetJsonParser.getPageCount();
                            callUpdate(false, temp, MOVIE_FRAG, null);
                        }
                    }

                    break;
                case MOVIE_GENRE_FRAG:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    // A genre page is unpacked into a temporary list first, because the genre
                    // entry it belongs to is found by name only afterwards.
                    ArrayList<MovieContent> tmpArray = new ArrayList<>();
                    if (!mGetJsonParser.unpackMovie(result, tmpArray, false, mMovieSource)) {
                        hasUnpacked = false;
                        for (int i = 0; i < mMovieGenres.size(); i++) {
                            // On failure the genre with the matching name rolls back its page
                            // counter and is flagged isEmpty and hasError.
                            if (mMovieGenres.get(i).genreName.equals(genre)) {
                                mMovieGenres.get(i).pageCount--;
                                mMovieGenres.get(i).isEmpty = true;
                                mMovieGenres.get(i).hasError = true;
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < mMovieGenres.size(); i++) {
                            if (mMovieGenres.get(i).genreName.equals(genre)) {
                                int temp = mMovieGenres.get(i).movies.size();
                                mMovieGenres.get(i).hasError = false;
                                mMovieGenres.get(i).pages = mGetJsonParser.getPageCount();
                                // A page count of 0 marks the genre empty and its items are not
                                // added; otherwise they are appended after the old size.
                                if (mMovieGenres.get(i).pages == 0) {
                                    mMovieGenres.get(i).isEmpty = true;
                                } else {
                                    mMovieGenres.get(i).movies.addAll(tmpArray);
                                    mMovieGenres.get(i).isEmpty = false;
                                }
                                callUpdate(false, temp, MOVIE_FRAG, genre);
                                break;
                            }
                        }
                    }
                    break;
                case SERIES_FRAG:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    if (isFave) {
                        int temp = favSeries.size();
                        if (!mGetJsonParser.unpackSeries(result, favSeries, mSeriesSource)) {
                            hasUnpacked = false;
                            favSeriesPageCount--;
                        } else {
                            favSeriesPages = mGetJsonParser.getPageCount();
                            callUpdate(true, temp, SERIES_FRAG, null);
                        }
                    } else {
                        int temp = series.size();
                        if (!mGetJsonParser.unpackSeries(result, series, mSeriesSource)) {
                            hasUnpacked = false;
                            seriesPageCount--;
                        } else {
                            seriesPages = mGetJsonParser.getPageCount();
                            //the second parameter is the start index needed by the adapter
                            callUpdate(false, temp, SERIES_FRAG, null);
                        }
                    }


                    break;
                case TV_GENRE:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    mGetJsonParser.unpackTVGenres(result, mTVGenres);
                    break;
                case TV_FRAG:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    if (isFave) {
                        int favsize = favTVs.size();
                        if (!mGetJsonParser.unpackTV(result, favTVs, false, mTVSource)) {
                            hasUnpacked = false;
                            favTVPageCount--;
                        } else {
                            favTVPages = mGetJsonParser.getPageCount();
                            callUpdate(true, favsize, TV_FRAG, null);
                        }
                    } else {
                        int temp = tvs.size();
                        if (!mGetJsonParser.unpackTV(result, tvs, false, mTVSource)) {
                            hasUnpacked = false;
                            tvPageCount--;
                        } else {
                            tvPages = mGetJsonParser.getPageCount();
                            callUpdate(false, temp, TV_FRAG, null);
                        }
                    }

                    break;

                case TV_GENRE_FRAG:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    ArrayList<TVContent> tmpTVArray = new ArrayList<>();
                    if (!mGetJsonParser.unpackTV(result, tmpTVArray, false, mTVSource)) {
                        hasUnpacked = false;
                        for (int i = 0; i < mTVGenres.size(); i++) {
                            if (mTVGenres.get(i).genreName.equals(genre)) {
                                mTVGenres.get(i).pageCount--;
                                mTVGenres.get(i).isEmpty = true;
                                mTVGenres.get(i).hasError = true;
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < mTVGenres.size(); i++) {
                            if (mTVGenres.get(i).genreName.equals(genre)) {
                                int temp = mTVGenres.get(i).tv.size();
                                mTVGenres.get(i).hasError = false;
                                mTVGenres.get(i).pages = mGetJsonParser.getPageCount();
                                if (mTVGenres.get(i).pages == 0) {
                                    mTVGenres.get(i).isEmpty = true;
                                } else {
                                    mTVGenres.get(i).tv.addAll(tmpTVArray);
                                    mTVGenres.get(i).isEmpty = false;
                                }
                                callUpdate(false, temp, TV_FRAG, genre);
                                break;
                            }
                        }
                    }
                    break;
                case WORLDTV:
                    // The world TV reply only yields a URL, handed to
                    // DownloadManager.addSpecialDownload together with the email; this reply is
                    // not counted toward jsonLimit.
                    if (mGetJsonParser.unpackWorldTV(result)) {
                        downloadManager.addSpecialDownload(mGetJsonParser.getUrl(), "des", "home", mEmail);
                    }
                    break;

                case APP_FRAG:

                    if (mStatus.equals(LOADING)) {
                        jsonCounter++;
                    }
                    // The old size is the start index given to AppGridFragment, as in the other
                    // paged lists.
                    int temp = mApps.size();
                    if (!mGetJsonParser.unpackApps(result, mApps)) {
                        hasUnpacked = false;
                        appPageCount--;
                    } else {
                        appPages = mGetJsonParser.getPageCount();
                        callUpdate(false, temp, APP_FRAG, null);
                    }

                    break;
            }
            // Error "-32" leads to tokenEXPAction only while sendTokenCheck is true, that is after
            // loading finished and while the activity is resumed.
            if (!hasUnpacked) {
                if (mGetJsonParser.getError().equals("-32") && sendTokenCheck) {
                    tokenEXPAction();
                }
            }
            // With every content type allowed jsonLimit is 10 and ten counted replies arrive:
            // home, two movie, two series, movie genres, TV genres, two TV and apps. The tenth
            // unlocks the menu and opens home; updateView sets mStatus to HOME_FRAG, so this block
            // runs once per load.
            if (mStatus.equals(LOADING) && jsonLimit != 0 && jsonCounter == jsonLimit) {

                enableMenu();
                updateView(HOME_FRAG);

                homeMenu.requestFocus();

                // The token loop starts only once loading is complete.
                sendTokenCheck = true;
                mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);

            }
        }


    }

    /**
     * The nav buttons become clickable and focusable only here, after loading; the focus listener
     * drives the expand and highlighter animation in onFocusChange.
     */
    private void enableMenu() {
        homeMenu.setOnClickListener(this);
        movieMenu.setOnClickListener(this);
        appMenu.setOnClickListener(this);
        tvMenu.setOnClickListener(this);
        accountMenu.setOnClickListener(this);
        homeMenu.setFocusable(true);
        movieMenu.setFocusable(true);

        appMenu.setFocusable(true);
        tvMenu.setFocusable(true);
        accountMenu.setFocusable(true);


        homeMenu.setOnFocusChangeListener(this);
        movieMenu.setOnFocusChangeListener(this);
        appMenu.setOnFocusChangeListener(this);
        tvMenu.setOnFocusChangeListener(this);
        accountMenu.setOnFocusChangeListener(this);

        hideLoadingMenu();
        highlighter.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMenu() {
        mLoadingText.setText("");
        mLoadingText.setFocusable(false);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Only focusability is removed; click listeners stay attached.
     */
    private void disableMenu() {

        homeMenu.setFocusable(false);
        movieMenu.setFocusable(false);
        appMenu.setFocusable(false);
        tvMenu.setFocusable(false);
        accountMenu.setFocusable(false);
    }

    /**
     * mStatus is set before updateView so the account case keeps PLAN_EXPIRED. The token loop
     * stops, the settings screen is shown and the expiry message opens over it with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void planExpired() {
        mStatus = PLAN_EXPIRED;
        disableMenu();
        sendTokenCheck = false;
        hideLoadingMenu();
        updateView(ACCOUNT_FRAG);
        Intent intent = new Intent(this,
                MessageActivity.class);
        Bundle b = new Bundle();
        b.putString(MainActivity.MESSAGE_KEY, getString(R.string.planExpiredMessage));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(b);
        startActivity(intent);
    }


    /**
     * Each image is cached and delivered only when the fragment it targets is the one on screen;
     * poster images are always cached and stored on their slide.
     */
    @Override
    public void onDMFinished(Bitmap bitmap, String imageCode, String fragmentID) {

        if (fragmentID.equals(HOME_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment) {
            addBitmapToMemoryCache(imageCode, bitmap);
            ((HomeFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).addImageToContent(bitmap, imageCode);
        } else if (fragmentID.equals(MOVIE_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof FilmsFragment) {
            addBitmapToMemoryCache(imageCode, bitmap);

            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);

            ((FilmsFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).updateBackground(background);
        } else if (fragmentID.equals(MOVIE_INFO_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof MovieInfoFragment) {
            addBitmapToMemoryCache(imageCode, bitmap);
            ((MovieInfoFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).addImageToContent(bitmap, imageCode);
        } else if (fragmentID.equals(SERIES_INFO_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof SeriesInfoFragment) {
            addBitmapToMemoryCache(imageCode, bitmap);
            ((SeriesInfoFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).addImageToContent(bitmap, imageCode);
        } else if (fragmentID.equals(HOME_ACTIVITY_POSTER)) {
            addBitmapToMemoryCache(imageCode, bitmap);
            // imageCode is the slide index as a string, set in the HOME_FRAG branch, so it indexes
            // both slides and mSlideDots.
            slides.get(Integer.parseInt(imageCode)).image = bitmap;
            if (showSlides) {
                mSlideDots.get(Integer.parseInt(imageCode)).setVisibility(View.VISIBLE);
            }
            // The first poster to arrive starts the slideshow at once instead of waiting for the
            // next 5000 ms tick.
            if (isSlideShowsFirstTime) {
                updateSlides(true);
                isSlideShowsFirstTime = false;
            }
        }

    }

    /**
     * A null bundle is ignored. World TV data and its favourites list replace the current ones,
     * favourite TV items are appended to favTVs, and the old favTVs size is passed to TVFragment
     * as the start index.
     */
    @Override
    public void onDMFinished(Bundle bundle) {
        if (bundle != null) {
            worldTVs = bundle.getParcelable(DownloadManager.OBJECT_DOWNLOADED);
            worldTVFaveString = bundle.getStringArrayList(DownloadManager.WORLD_FAVE_LIST);
            // Read before appending so it marks where the new favourites begin.
            int size = favTVs.size();
            ArrayList<TVContent> tmpFave = bundle.getParcelableArrayList(DownloadManager.FAVE_DOWNLOADED);
            favTVs.addAll(tmpFave);
            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof TVFragment && worldTVs != null) {
                ((TVFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).addWorldTV(worldTVs);
                ((TVFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(true, size, null);
            }


        }

    }

    /**
     * Returns a cached bitmap at once, or null after queueing a download; the image then arrives
     * later through the bitmap form of onDMFinished.
     */
    @Override
    public Bitmap getImageFromHome(String url, String fileID, String fragment, boolean needsResize, boolean needsAlpha) {
        Bitmap tmpBitmap = getBitmapFromMemCache(fileID);
        if (tmpBitmap == null) {
            downloadManager.addDownload(url, fileID, fragment, needsResize, needsAlpha);
            return null;
        } else {
            return tmpBitmap;
        }


    }


    /**
     * With an ad loaded the event waits in mLastEvent until the ad closes or the user returns from
     * it; without one the event plays at once.
     */
    private void showAd(int event) {
        if (mRewardedVideoAd.isLoaded()) {
            mLastEvent = event;
            mRewardedVideoAd.show();
        } else {
            playAfterAd(event);
        }
    }

    /**
     * Reads the item to play from ContentCache, so the caller must have stored the chosen movie or
     * episode there before startEvent.
     */
    private void playAfterAd(int event) {
        switch (event) {
            case PLAY_MOVIE:
                String tmpPath = contentCache.getMovie().getMedia().getPath();
                // Paths containing youtube or dailymotion host text open with the VLC_PLAYER
                // choice whatever player the user selected; a toast reports when that player is
                // not installed.
                if (tmpPath.contains("https://www.youtube.") || tmpPath.contains("www.dailymotion.")) {
                    if (!startExternalPlayer(tmpPath, PlayerSelectActivity.VLC_PLAYER)) {
                        Toast.makeText(this, getString(R.string.youtubePlayer), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(HomeActivity.this,
                            PlayerActivity.class);
                    Bundle b = new Bundle();
                    b.putString(PATH_KEY,
                            tmpPath);
                    b.putInt(PLAY_TYPE_KEY, PLAY_MOVIE);
                    b.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                    intent.putExtras(b);
                    startActivity(intent);
                }

                break;
            case PLAY_EPISODE:
                Intent episodeIntent = new Intent(HomeActivity.this,
                        PlayerActivity.class);
                Bundle episodeBundle = new Bundle();
                episodeBundle.putString(PATH_KEY,
                        contentCache.getEpisode().getMedia().getPath());
                // Episodes go to PlayerActivity with PLAY_MOVIE as their play type, like movies.
                episodeBundle.putInt(PLAY_TYPE_KEY, PLAY_MOVIE);
                episodeBundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                episodeIntent.putExtras(episodeBundle);
                startActivity(episodeIntent);
                break;
            default:
                break;

        }
    }

    /**
     * Entry point for fragment actions. Playback events start activities, GET_ events push a
     * detail fragment tagged POP_FRAG onto the back stack so back or a menu click removes it, and
     * results of started activities return through onActivityResult by request code.
     */
    @Override
    public void startEvent(int event) {
        switch (event) {
            case PLAY_MOVIE:
                showAd(event);
                break;
            case PLAY_EPISODE:
                showAd(event);
                break;

            case PLAY_TV:

                Intent tvIntent = new Intent(HomeActivity.this,
                        PlayerActivity.class);
                Bundle tvBundle = new Bundle();
                tvBundle.putString(PATH_KEY,
                        contentCache.getTv().getMedia().getPath());
                tvBundle.putInt(PLAY_TYPE_KEY, PLAY_TV);
                tvBundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                tvIntent.putExtras(tvBundle);
                startActivity(tvIntent);

                break;

            case PLAY_WORLD_TV:
                // With an external player selected, a successful launch ends the case; a failed
                // one shows a toast and falls through to the built-in world player.
                if (!mStreamPlayer.equals(PlayerSelectActivity.INTERNAL_PLAYER)) {

                    if (!startExternalPlayer(contentCache.getTv().getMedia().getPath())) {
                        Toast.makeText(this, getString(R.string.playerNotFound), Toast.LENGTH_LONG).show();
                    } else {
                        break;
                    }
                }
                Intent worldTVIntent = new Intent(HomeActivity.this,
                        WorldPLayerActivity.class);
                Bundle worldTVBundle = new Bundle();
                worldTVBundle.putString(PATH_KEY,
                        contentCache.getTv().getMedia().getPath());
                worldTVBundle.putInt(PLAY_TYPE_KEY, PLAY_WORLD_TV);
                worldTVBundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                worldTVIntent.putExtras(worldTVBundle);
                startActivity(worldTVIntent);

                break;

            case SELECT_PLAYER:
                Intent playerSelectIntent = new Intent(HomeActivity.this,
                        PlayerSelectActivity.class);
                startActivityForResult(playerSelectIntent, 60);
                break;
            case CHARGE_ACCOUNT:
                Intent chargeIntent = new Intent(HomeActivity.this,
                        ChargeActivity.class);
                chargeIntent.putExtras(mBundle);
                startActivityForResult(chargeIntent, 70);
                break;


            case EXP_TOKEN:
                mFragmentManager.popBackStackImmediate();
                tokenEXPAction();
                break;

            case GET_MOVIE:
                // Movie and series detail screens hide the poster and stop the slideshow;
                // onBackPressed restores both when home is back on top.
                posterImageView.setVisibility(View.GONE);
                showSlides = false;
                mFragment = new MovieInfoFragment();
                mFragment.setArguments(mBundle);
                mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, POP_FRAG).addToBackStack(POP_FRAG)
                        .commit();
                break;


            case GET_AGB:
                mFragment = new ShowInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(INFO_FRAG, false);
                bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                mFragment.setArguments(bundle);
                mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, POP_FRAG).addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_ABOUT:
                mFragment = new ShowInfoFragment();
                Bundle aboutBundle = new Bundle();
                aboutBundle.putBoolean(INFO_FRAG, true);
                aboutBundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                mFragment.setArguments(aboutBundle);
                mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, POP_FRAG).addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_SUBSCRIBE:
                mFragment = new PlanFragment();
                Bundle planBundle = new Bundle();
                planBundle.putString(PLAN_NAME, mCurrentPlan.planTitle);
                planBundle.putString(PLAN_EXP_DATE, mCurrentPlan.expireDate);
                planBundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                mFragment.setArguments(planBundle);
                mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, POP_FRAG).addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_APP_INFO:
                AppContent tmpApp = contentCache.getApp();
                mFragment = new AppDownloadFragment();
                Bundle appBundle = new Bundle();
                appBundle.putString(AppDownloadFragment.APP_NAME, tmpApp.getTitle());
                appBundle.putString(AppDownloadFragment.APP_URL, tmpApp.getFile().getPath());
                appBundle.putString(AppDownloadFragment.APP_IMAGE, tmpApp.getTileImage().getPath());
                mFragment.setArguments(appBundle);

                mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, POP_FRAG).addToBackStack(POP_FRAG)
                        .commit();


                break;

            case GET_SERIES_EPISODES:
                posterImageView.setVisibility(View.GONE);
                showSlides = false;
                mFragment = new SeriesSeasonFragment();
                mFragment.setArguments(mBundle);
                mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, POP_FRAG).addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_SERIES:
                posterImageView.setVisibility(View.GONE);
                showSlides = false;
                mFragment = new SeriesInfoFragment();
                mFragment.setArguments(mBundle);
                mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, POP_FRAG).addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_KODI:
                Intent kodiIntent = new Intent(this, UpdateActivity.class);
                startActivity(kodiIntent);
                break;
            case LOG_OUT:
                // The loading view covers the screen while the LogOut request runs; its reply
                // finishes the activity.
                setLoadingView(getString(R.string.logoutMessage));
                logOut();
                break;
            default:
                break;


        }
    }

    /**
     * Sent through a Connector; onConnectorReturn finishes the activity on the LOG_OUT_ID reply
     * whatever it contains.
     */
    private void logOut() {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("MethodName", "LogOut");
        mSendJsonParser.addPair("TokenID", mAccessToken);
        mConnector = new Connector(this);
        mConnector.execute(mSendJsonParser.getJSON(), LOG_OUT_ID);
    }

    /**
     * Bumping mSessionID makes replies still in flight for the old token be ignored, and clearing
     * sendTokenCheck ends the Welcome loop; an OK on the message (request 10) runs initiateApp, a
     * cancel closes the app.
     */
    private void tokenEXPAction() {
        mSessionID++;
        sendTokenCheck = false;
        mStatus = SIGN_IN;
        Intent intent = new Intent(this,
                MessageActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("home", true);
        b.putBoolean("retry", true);
        b.putBoolean("signin", true);
        b.putString(MainActivity.MESSAGE_KEY, getString(R.string.tokenExpired));
        intent.putExtras(b);
        startActivityForResult(intent, 10);
    }

    /**
     * Replaces mBundle with the domain, token and user name only, so values from the launching
     * intent such as the password are not carried into it.
     */
    private void prepareBundle() {
        mBundle = new Bundle();
        mBundle.putString(MainActivity.DOMAIN_KEY, mDomain);
        mBundle.putString(MainActivity.ACCESS_TOKEN_KEY, mAccessToken);
        mBundle.putString(MainActivity.USER_NAME_KEY, mUserName);
    }

    /**
     * Marks serviceIsRunning so onResume sends TokenService msg 0 later; this launch passes msg 1
     * with the domain and token.
     */
    private void startService() {
        serviceIsRunning = true;
        Intent intent = new Intent(HomeActivity.this, TokenService.class);
        intent.putExtra("msg", 1);
        intent.putExtra("domain", mDomain);
        intent.putExtra("access", mAccessToken);
        startService(intent);
    }

    /**
     * Uses the player saved in preferences or picked through request 60.
     */
    private boolean startExternalPlayer(String path) {
        return startExternalPlayer(path, mStreamPlayer);
    }


    /**
     * Returns false when the chosen player is not installed or playerType matches no case, letting
     * callers fall back or show a toast; TokenService is started only once a launch goes ahead.
     */
    private boolean startExternalPlayer(String path, String playerType) {
        switch (playerType) {
            case PlayerSelectActivity.VLC_PLAYER:
                if (isPlayerInstalled("org.videolan.vlc")) {
                    startService();
                    Uri vlcURI = Uri.parse(path);
                    // Request code 42 is also checked in onActivityResult, where only the result
                    // code is logged.
                    int VLC_PLAYER_CLOSED_ON_ERROR = 42;

                    Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                    vlcIntent.setPackage("org.videolan.vlc");
                    vlcIntent.setDataAndTypeAndNormalize(vlcURI, "video/*");
                    vlcIntent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    startActivityForResult(vlcIntent, VLC_PLAYER_CLOSED_ON_ERROR);
                    return true;
                } else {
                    return false;
                }

            // The first installed of two package names is used, each with its own activity class,
            // and the stream is declared as application/x-mpegURL.
            case PlayerSelectActivity.MX_PLAYER:
                String mxPackage, mxActivity;
                if (isPlayerInstalled("com.mxtech.videoplayer.pro")) {
                    mxPackage = "com.mxtech.videoplayer.pro";
                    mxActivity = "com.mxtech.videoplayer.ActivityScreen";
                } else if (isPlayerInstalled("com.mxtech.videoplayer.ad")) {
                    mxPackage = "com.mxtech.videoplayer.ad";
                    mxActivity = "com.mxtech.videoplayer.ad.ActivityScreen";
                } else {
                    return false;
                }
                startService();
                Intent mxIntent = new Intent(Intent.ACTION_VIEW);
                Uri mxUri = Uri.parse(path);
                mxIntent.setDataAndType(mxUri, "application/x-mpegURL");
                mxIntent.setPackage(mxPackage);
                mxIntent.setComponent(new ComponentName(mxPackage, mxActivity));
                startActivity(mxIntent);
                return true;
            default:
                return false;

        }
    }

    /**
     * A package lookup with flags 0; NameNotFoundException means the package is not installed.
     */
    private boolean isPlayerInstalled(String name) {
        try {
            getPackageManager().getPackageInfo(name, 0);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }


    /**
     * A focused nav button animates up to gHorzButtonExpanded with the highlighter stretched
     * beneath it; losing focus drops it back to gHorzButtonNorm and hides the highlighter.
     * beginDelayedTransition before applyTo makes both changes animate.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        set = new ConstraintSet();
        if (v instanceof NavButton) {
            set.clone(constraintLayout);
            TransitionManager.beginDelayedTransition(constraintLayout);
            if (hasFocus) {
                // After checkView, the first focus landing on the menu is moved to the current
                // screen's button. When a different button took it, this call returns without
                // expanding that button, and the requested button's own focus event does the
                // expansion.
                if (!isLastViewHome) {
                    isLastViewHome = true;
                    switch (mStatus) {
                        case HOME_FRAG:
                            homeMenu.requestFocus();
                            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment) {
                                ((HomeFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).resetRows();
                            }
                            break;
                        case TV_FRAG:
                            tvMenu.requestFocus();
                            break;
                        case ACCOUNT_FRAG:
                            accountMenu.requestFocus();
                            break;
                        case APP_FRAG:
                            appMenu.requestFocus();
                            break;
                        case MOVIE_FRAG:
                            movieMenu.requestFocus();
                            break;
                        default:
                            break;

                    }
                    if (!v.getTag().equals(mStatus)) {
                        return;
                    }
                }
                set.clear(v.getId(), ConstraintSet.TOP);
                set.clear(v.getId(), ConstraintSet.BOTTOM);
                set.connect(v.getId(), ConstraintSet.TOP, R.id.gHorzButtonExpanded, ConstraintSet.TOP, marginTop);
                set.connect(v.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, marginBottom);
                highlighter.setVisibility(View.VISIBLE);
                set.clear(R.id.highlighter, ConstraintSet.END);
                set.clear(R.id.highlighter, ConstraintSet.START);
                set.connect(R.id.highlighter, ConstraintSet.START, v.getId(), ConstraintSet.START);
                set.connect(R.id.highlighter, ConstraintSet.END, v.getId(), ConstraintSet.END);
            } else {
                // Unfocused buttons return to the normal guideline with the same margins.
                set.clear(v.getId(), ConstraintSet.TOP);
                set.clear(v.getId(), ConstraintSet.BOTTOM);
                set.connect(v.getId(), ConstraintSet.TOP, R.id.gHorzButtonNorm, ConstraintSet.TOP, marginTop);
                set.connect(v.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, marginBottom);
                highlighter.setVisibility(View.GONE);
            }


            set.applyTo(constraintLayout);
        }
    }


    /**
     * Called with the adapter position a list has reached. The page is the position divided by
     * PAGE_SIZE, rounded up, and it is requested only when it exists and is exactly one past the
     * last requested page. Positions 50 and 100 give pages 1 and 2, 101 gives 3; after page 0,
     * position 50 requests page 1 once, and repeated calls at 50 are ignored because the counter
     * has moved on.
     */
    @Override
    public void updateList(int index, String fragment, String key) {

        switch (fragment) {
            case MOVIE_GENRE_FRAG: {
                int tmpIndex = -1;
                for (int i = 0; i < mMovieGenres.size(); i++) {
                    if (mMovieGenres.get(i).genreName.equals(key)) {
                        tmpIndex = i;
                        break;
                    }
                }
                if (tmpIndex != -1) {
                    int tmpPages = index / PAGE_SIZE;
                    if (index % PAGE_SIZE > 0) {
                        tmpPages++;
                    }
                    // Each genre keeps its own pages and pageCount; a genre name not in the list
                    // does nothing.
                    if (tmpPages < mMovieGenres.get(tmpIndex).pages
                            && tmpPages == mMovieGenres.get(tmpIndex).pageCount + 1) {
                        getMovieData(GET_DATA, String.valueOf(tmpPages), key);
                        mMovieGenres.get(tmpIndex).pageCount++;
                    }
                }
                break;
            }
            case MOVIE_FRAG: {
                int tmpPages = index / PAGE_SIZE;
                if (index % PAGE_SIZE > 0) {
                    tmpPages++;
                }
                // The first test stops at the last page: with moviePages at 3, pages 1 and 2 can
                // be requested but page 3 never is.
                if (tmpPages < moviePages && tmpPages == moviePageCount + 1) {
                    getMovieData(GET_DATA, String.valueOf(tmpPages));
                    moviePageCount++;
                }
                break;
            }
            case MOVIE_FAVE: {
                int tmpPages = index / PAGE_SIZE;
                if (index % PAGE_SIZE > 0) {
                    tmpPages++;
                }
                if (tmpPages < favMoviePages && tmpPages == favMoviePageCount + 1) {
                    getMovieData(GET_FAVES, String.valueOf(tmpPages));
                    favMoviePageCount++;
                }

                break;
            }
            case TV_GENRE_FRAG: {
                int tmpIndex = -1;
                for (int i = 0; i < mTVGenres.size(); i++) {
                    if (mTVGenres.get(i).genreName.equals(key)) {
                        tmpIndex = i;
                        break;
                    }
                }
                if (tmpIndex != -1) {
                    int tmpPages = index / PAGE_SIZE;
                    if (index % PAGE_SIZE > 0) {
                        tmpPages++;
                    }
                    if (tmpPages < mTVGenres.get(tmpIndex).pages
                            && tmpPages == mTVGenres.get(tmpIndex).pageCount + 1) {
                        getTVData(GET_DATA, String.valueOf(tmpPages), key);
                        mTVGenres.get(tmpIndex).pageCount++;
                    }
                }
                break;
            }
            case SERIES_FRAG:
                int seriesPage = index / PAGE_SIZE;
                if (index % PAGE_SIZE > 0) {
                    seriesPage++;
                }
                if (seriesPage < seriesPages && seriesPage == seriesPageCount + 1) {
                    getSeriesData(GET_DATA, String.valueOf(seriesPage));
                    seriesPageCount++;
                }
                break;
            case SERIES_FAVE:
                int favSeriesPage = index / PAGE_SIZE;
                if (index % PAGE_SIZE > 0) {
                    favSeriesPage++;
                }
                if (favSeriesPage < favSeriesPages && favSeriesPage == favSeriesPageCount + 1) {
                    getSeriesData(GET_FAVES, String.valueOf(favSeriesPage));
                    favSeriesPageCount++;
                }
                break;

            case TV_FRAG:
                int tvPage = index / PAGE_SIZE;
                if (index % PAGE_SIZE > 0) {
                    tvPage++;
                }
                if (tvPage < tvPages && tvPage == tvPageCount + 1) {
                    getTVData(GET_DATA, String.valueOf(tvPage));
                    tvPageCount++;
                }
                break;

            case TV_FAVE:
                int favTVPage = index / PAGE_SIZE;
                if (index % PAGE_SIZE > 0) {
                    favTVPage++;
                }
                if (favTVPage < favTVPages && favTVPage == favTVPageCount + 1) {
                    getTVData(GET_FAVES, String.valueOf(favTVPage));
                    favTVPageCount++;
                }
                break;
            case APP_FRAG:

                int appPage = index / PAGE_SIZE;
                if (index % PAGE_SIZE > 0) {
                    appPage++;
                }
                if (appPage < appPages && appPage == appPageCount + 1) {
                    getAppData(GET_DATA, String.valueOf(appPage));
                    appPageCount++;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Notifies the fragment on screen only when it shows that content, with movies and series both
     * going to FilmsFragment; otherwise the data waits in the lists for the fragment to read.
     */
    private void callUpdate(boolean isFave, int start, String fragment, String genre) {
        if (fragment.equals(MOVIE_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof FilmsFragment) {
            ((FilmsFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(isFave, start, fragment, genre);
        } else if (fragment.equals(SERIES_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof FilmsFragment) {
            ((FilmsFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(isFave, start, fragment, genre);
        } else if (fragment.equals(TV_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof TVFragment) {
            ((TVFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(isFave, start, genre);
        } else if (fragment.equals(APP_FRAG) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof AppGridFragment) {
            ((AppGridFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(start);
        }
    }

    /**
     * Sends each initial request the plan allows and sets jsonLimit to the number of counted
     * replies. The base of 2 and the final decrement leave 1 for GetHome; movies add 5 (two
     * catalogue, two favourite, genres), TV adds 3 and apps 1, while world TV is not counted.
     */
    private void getAllData() {
        jsonCounter = 0;
        jsonLimit = 2;
        getHomeData();
        if (mCurrentPlan.vodAllowed >= Plan.ACCESS_FREE_ONLY) {
            jsonLimit += 5;
            getMovieData(GET_ALL, "0");
            getSeriesData(GET_ALL, "0");
            getMovieGenres();
        }
        if (mCurrentPlan.tvAllowed >= Plan.ACCESS_FREE_ONLY) {
            jsonLimit += 3;
            getTVGenres();
            getTVData(GET_ALL, "0");
        }
        // Only one world TV subcategory is requested: the first when worldTVAllowed passes,
        // otherwise the second when freeWorldTV passes.
        if (mCurrentPlan.worldTVAllowed >= Plan.ACCESS_FREE_ONLY) {
            getWorldTVLink("20");
        } else if (mCurrentPlan.freeWorldTV >= Plan.ACCESS_FREE_ONLY) {
            getWorldTVLink("22");
        }
        if (mCurrentPlan.appsAllowed >= Plan.ACCESS_FREE_ONLY) {
            jsonLimit++;
            getAppData(GET_ALL, "0");
        }
        jsonLimit--;
    }

    /**
     * The reply, routed as HOME_FRAG, fills homeMovies, homeTVs and slides.
     */
    public void getHomeData() {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("ContentSubcategoryID", "15");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("Latitude", "");
        mSendJsonParser.addPair("Longitude", "");
        mSendJsonParser.addPair("MethodName", "GetHome");
        mSendJsonParser.addPair("PageNo", "");
        mSendJsonParser.addPair("PageSize", "10");
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), HOME_FRAG, false, mSessionID);
    }

    /**
     * Movie and TV genres use the same method with different metadata ids; replies route as
     * MOVIE_GENRE and TV_GENRE and fill the genre lists.
     */
    private void getMovieGenres() {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("MethodName", "GetValueByMetadataID");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("MetadataID", 8);
        downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_GENRE, false, mSessionID);
    }

    private void getTVGenres() {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("MethodName", "GetValueByMetadataID");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("MetadataID", 27);
        downloadManager.addUpload(mSendJsonParser.getJSON(), TV_GENRE, false, mSessionID);
    }

    /**
     * Catalogue and favourite requests share the reply key MOVIE_FRAG and differ only by the
     * isFave flag, which picks the list they fill. GET_ALL sends both, GET_FAVES only the
     * favourite one, GET_DATA only the catalogue one.
     */
    @Override
    public void getMovieData(int menuID, String page) {
        if (menuID >= 0) {

            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "2");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_FRAG, false, mSessionID);
        }
        if (menuID <= 0) {

            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubCategoryID", "2");
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("MethodName", "GetFavoriteByContentSubCategory");
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_FRAG, true, mSessionID);
        }

    }

    /**
     * menuID 0 requests the given page for every genre already in mMovieGenres; 1 requests one
     * named genre, and any other value sends nothing.
     */
    @Override
    public void getMovieData(int menuID, String page, String genre) {
        if (menuID == 0) {
            for (int i = 0; i < mMovieGenres.size(); i++) {
                mSendJsonParser.reset();
                mSendJsonParser.addPair("ContentSubcategoryID", "2");
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("MethodName", "ContentRequest");
                mSendJsonParser.addPair("MetadataValue", mMovieGenres.get(i).genreName);
                mSendJsonParser.addPair("PageNo", page);
                mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
                mSendJsonParser.addPair("TokenID", mAccessToken);
                downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_GENRE_FRAG, false, mMovieGenres.get(i).genreName, mSessionID);
            }
        } else if (menuID == 1) {

            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "2");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("MetadataValue", genre);
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_GENRE_FRAG, false, genre, mSessionID);
        }

    }

    /**
     * Same split as the movie version, with both replies keyed SERIES_FRAG.
     */
    @Override
    public void getSeriesData(int menuID, String page) {
        if (menuID >= 0) {

            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "17");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), SERIES_FRAG, false, mSessionID);
        }
        if (menuID <= 0) {

            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubCategoryID", "17");
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("MethodName", "GetFavoriteByContentSubCategory");
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), SERIES_FRAG, true, mSessionID);
        }
    }

    /**
     * Same genre split as the movie version, replies keyed TV_GENRE_FRAG.
     */
    @Override
    public void getTVData(int menuID, String page, String genre) {
        if (menuID == 0) {
            for (int i = 0; i < mTVGenres.size(); i++) {
                mSendJsonParser.reset();
                mSendJsonParser.addPair("ContentSubcategoryID", "15");
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("MethodName", "ContentRequest");
                mSendJsonParser.addPair("MetadataValue", mTVGenres.get(i).genreName);
                mSendJsonParser.addPair("PageNo", page);
                mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
                mSendJsonParser.addPair("TokenID", mAccessToken);
                downloadManager.addUpload(mSendJsonParser.getJSON(), TV_GENRE_FRAG, false, mTVGenres.get(i).genreName, mSessionID);
            }
        } else if (menuID == 1) {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "15");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("MetadataValue", genre);
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), TV_GENRE_FRAG, false, genre, mSessionID);
        }
    }

    /**
     * Same catalogue and favourite split as the movie version, replies keyed TV_FRAG.
     */
    @Override
    public void getTVData(int menuID, String page) {
        if (menuID >= 0) {

            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "15");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", PAGE_SIZE);
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), TV_FRAG, false, mSessionID);
        }
        if (menuID <= 0) {

            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubCategoryID", "15");
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("PageNo", page);
            mSendJsonParser.addPair("PageSize", PAGE_SIZE);
            mSendJsonParser.addPair("MethodName", "GetFavoriteByContentSubCategory");
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), TV_FRAG, true, mSessionID);
        }
    }

    /**
     * Always asks for page 0; the reply is routed as WORLDTV.
     */
    private void getWorldTVLink(String TVID) {

        mSendJsonParser.reset();
        mSendJsonParser.addPair("ContentSubcategoryID", TVID);
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("Latitude", "");
        mSendJsonParser.addPair("Longitude", "");
        mSendJsonParser.addPair("MethodName", "ContentRequest");
        mSendJsonParser.addPair("PageNo", 0);
        mSendJsonParser.addPair("PageSize", PAGE_SIZE);
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), WORLDTV, false, mSessionID);


    }


    /**
     * menuID is not read; every call requests the given page of apps.
     */
    @Override
    public void getAppData(int menuID, String page) {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("ContentSubcategoryID", "21");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("Latitude", "");
        mSendJsonParser.addPair("Longitude", "");
        mSendJsonParser.addPair("MethodName", "ContentRequest");
        mSendJsonParser.addPair("PageNo", page);
        mSendJsonParser.addPair("PageSize", PAGE_SIZE);
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), APP_FRAG, false, mSessionID);
    }

    /**
     * The getters hand out the live lists, so fragments see later appends, while a list held
     * across initializeAppData stays the old one.
     */
    @Override
    public ArrayList<AppContent> getAppArray() {
        return mApps;
    }

    @Override
    public ArrayList<String> getWorldTVFavCache() {
        return worldTVFaveString;
    }

    @Override
    public WorldTVContent getWorldTVArray() {
        return worldTVs;
    }

    /**
     * isHome picks the GetHome list instead of the paged catalogue.
     */
    @Override
    public ArrayList<MovieContent> getMovieArray(boolean isHome) {
        if (isHome) {
            return homeMovies;
        } else {
            return movies;
        }
    }

    @Override
    public ArrayList<MovieContent.MovieGenres> getMoviesByGenres() {
        return mMovieGenres;
    }


    @Override
    public ArrayList<MovieContent> getSearchMovieArray() {
        return searchMovies;
    }


    @Override
    public ArrayList<TVContent> getSearchTVArray() {
        return searchTV;
    }

    @Override
    public ArrayList<TVContent> getTVArray(boolean isHome) {
        if (isHome) {
            return homeTVs;
        } else {
            return tvs;
        }
    }


    @Override
    public ArrayList<MovieContent> getFaveMovies() {
        return favMovies;
    }

    @Override
    public ArrayList<TVContent> getFaveTVs() {
        return favTVs;
    }


    @Override
    public ArrayList<TVContent.TVGenres> getTVByGenres() {
        return mTVGenres;
    }

    @Override
    public ArrayList<SeriesContent> getSeriesArray() {
        return series;
    }


    @Override
    public ArrayList<SeriesContent> getSearchSeriesArray() {
        return searchSeries;
    }


    @Override
    public ArrayList<SeriesContent> getFaveSeries() {
        return favSeries;
    }


    /**
     * Compares the plan expiry, in seconds, with the device clock corrected by deltaTime; -1 never
     * expires. A planExp of 1,700,000 becomes 1,700,000,000 ms, and a corrected clock at or past
     * that counts as expired; a planExp of 0 always does.
     */
    private boolean expiredPlanCheck() {
        long dateToUnix = System.currentTimeMillis() + deltaTime;
        long netUnix = mCurrentPlan.planExp * 1000;

        return (mCurrentPlan.planExp != -1 && ((netUnix - dateToUnix) <= 0));
    }

    /**
     * Adds the default zone's offset at that instant, e.g. 3,600,000 ms for a zone one hour ahead
     * of UTC; on any exception the input is returned.
     */
    public static long utcToLocal(long utcTime) {
        try {
            Time t = new Time();
            t.set(utcTime + TimeZone.getDefault().getOffset(utcTime));
            return t.toMillis(true);
        } catch (Exception e) {
            e.printStackTrace();
            return utcTime;
        }
    }

    /**
     * Formats the instant as UTC wall-clock text and parses it back in the default zone, shifting
     * by the offset the other way: in UTC+2, 12:00 UTC comes back as 10:00 UTC. The pattern has no
     * milliseconds, so they are dropped; on failure the input is returned.
     */
    public static long localToUTC(long milsec) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

            Date l = new Date(milsec);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strUtcDate = sdf.format(l);

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            Date strLocaleDate = sdf2.parse(strUtcDate);
            return strLocaleDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return milsec;
        }
    }


    /**
     * Acts only on the home screen with the poster visible and at least one slide; otherwise
     * nothing changes, nextSlide included.
     */
    private void updateSlides(boolean increment) {
        if (mStatus.equals(HOME_FRAG) && posterImageView.getVisibility() == View.VISIBLE && slides.size() > 0) {
            if (!increment) {
                // Steps back once first because nextSlide already points one past the slide on
                // screen. The loop then searches backward, one slide at a time, for the nearest
                // slide whose image has loaded, wrapping from 0 to the last index.
                nextSlide--;
                if (nextSlide < 0) {
                    nextSlide = slides.size() - 1;
                }
                for (int i = 0; i < slides.size(); i++) {
                    nextSlide--;
                    if (nextSlide < 0) {
                        nextSlide = slides.size() - 1;
                    }

                    if (slides.get(nextSlide).image != null) {

                        posterImageView.setImageBitmap(slides.get(nextSlide).image);


                        // Only the dot of the shown slide gets the ic_round_f image; all others
                        // are reset.
                        for (int j = 0; j < mSlideDots.size(); j++) {
                            if (j == nextSlide) {
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round_f));
                            } else {
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round));
                            }
                        }
                        nextSlide++;
                        if (nextSlide >= slides.size()) {
                            nextSlide = 0;
                        }
                        break;
                    }
                }
            } else {
                // The forward search starts at nextSlide and skips slides whose image has not
                // loaded, trying each at most once. With three slides, slide 1 not loaded and
                // nextSlide at 1, slide 2 is shown and nextSlide wraps to 0; with no image loaded,
                // nextSlide goes full circle back to where it started.
                for (int i = 0; i < slides.size(); i++) {
                    if (slides.get(nextSlide).image != null) {
                        posterImageView.setImageBitmap(slides.get(nextSlide).image);


                        for (int j = 0; j < mSlideDots.size(); j++) {
                            if (j == nextSlide) {
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round_f));
                            } else {
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round));
                            }
                        }
                        nextSlide++;
                        if (nextSlide >= slides.size()) {
                            nextSlide = 0;
                        }
                        break;
                    }
                    nextSlide++;
                    if (nextSlide >= slides.size()) {
                        nextSlide = 0;
                    }
                }
            }


        }
    }

    /**
     * Handles the loop messages of this activity and always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // Messages sent through getHandler can switch screens this way, using the id stored under
        // FRAGMENT_KEY.
        if (msg.what == UPDATE_VIEW_MESSAGE && msg.arg1 == currentMenu) {
            String fragmentID = msg.getData().getString(FRAGMENT_KEY);
            updateView(fragmentID);
        } else if (msg.what == SLIDE_MESSAGE && showSlides) {
            if (!posterHasFocus) {
                updateSlides(true);
            }
            // Reposting each tick runs the slideshow every 5000 ms while showSlides holds; once it
            // is false the next tick matches no branch and the loop ends.
            mHandler.sendEmptyMessageDelayed(SLIDE_MESSAGE, 5000);

        } else if (msg.what == UPDATE_TOKEN_MESSAGE && sendTokenCheck) {
            // Every 900,000 ms (15 minutes) while sendTokenCheck holds, plan expiry is checked
            // against the corrected clock and a Welcome call is sent; a "-32" reply to it leads to
            // tokenEXPAction.
            if (expiredPlanCheck()) {
                planExpired();
            } else {
                mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 900000);
                mSendJsonParser.reset();
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("MethodName", "Welcome");
                mSendJsonParser.addPair("TokenID", mAccessToken);
                downloadManager.addUpload(mSendJsonParser.getJSON(), UPDATE_TOKEN, false, mSessionID);
            }

        } else if (msg.what == BACK_BUTTON_MESSAGE) {
            // Ends the double-back window that onBackPressed opened.
            exit = false;
        } else if (msg.what == TIME_MESSAGE) {
            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof SettingsFragment) {
                ((SettingsFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).setTime();
            }
        }

        return false;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Restarts what onPause stopped: the slideshow on the home screen, the token loop once loading
     * has finished, the external-player service message and any playback held for an ad.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mStatus.equals(HOME_FRAG)) {
            showSlides = true;
            mHandler.removeMessages(SLIDE_MESSAGE);
            mHandler.sendEmptyMessage(SLIDE_MESSAGE);
            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment) {
                ((HomeFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).setFocus();
            }
        }
        // During sign-in, loading or an expired plan the token loop stays off.
        if (!mStatus.equals(SIGN_IN) && !mStatus.equals(PLAN_EXPIRED) && !mStatus.equals(LOADING)) {
            sendTokenCheck = true;
            mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);
        }
        if (serviceIsRunning) {
            Intent intent = new Intent(HomeActivity.this, TokenService.class);
            intent.putExtra("msg", 0);
            startService(intent);

        }
        // Returning from an app the ad opened plays the event that was waiting.
        if (hasReturnedFromAd) {
            afterAdAction();

        }
    }


    /**
     * Clearing showSlides and sendTokenCheck ends both loops at their next tick; onResume restarts
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mStatus.equals(HOME_FRAG) && posterImageView.getVisibility() == View.VISIBLE) {
            showSlides = false;
        }

        sendTokenCheck = false;
    }

    /**
     * Ends any running search and cancels both Connector tasks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopSearch();
        if (mConnector != null) {
            mConnector.cancel(true);
            mConnector = null;
        }
        if (mSecondConnector != null) {
            mSecondConnector.cancel(true);
            mSecondConnector = null;
        }
    }

    /**
     * Request codes: 10 retry after an error or an expired token, 20 wrong password, 40 search
     * message, 50 update screen, 60 player choice, 42 external player, 70 account charge, 80
     * reload, 90 active-session confirmation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("activityresult", "request: " + requestCode + resultCode);
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                mStatus = SIGN_IN;
                initiateApp();
            } else if (resultCode == RESULT_CANCELED) {
                // finishAffinity closes this activity and the ones below it in the same task.
                finishAffinity();
            }
        } else if (requestCode == 20) {
            finish();
        } else if (requestCode == 40) {
            // After a search message the search box is shown again with focus so the query can be
            // edited.
            focusSearch(1);
            mSearchButton.requestFocus();
            mSearchTextBox.setVisibility(View.VISIBLE);
            mSearchTextBox.requestFocus();
        } else if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                signIn("0");
            } else {
                finishAffinity();
            }
        } else if ((resultCode == RESULT_OK) && requestCode == 60) {
            // The player choice is read only on RESULT_OK, so cancelling keeps the current one.
            mStreamPlayer = data.getStringExtra(PlayerSelectActivity.SELECT_PLAYER_KEY);
        } else if (requestCode == 42) {
            Log.e("VLC", "code" + resultCode);

        } else if (requestCode == 70) {
            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof PlanFragment) {
                ((PlanFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).getAccountBalance();
            }

        } else if (requestCode == 80) {
            if (resultCode == RESULT_OK) {
                reloadApp();
            }

        } else if (requestCode == 90) {
            if (resultCode == RESULT_OK) {
                mStatus = SIGN_IN;
                signIn("1");
            } else if (resultCode == RESULT_CANCELED) {
                finishAffinity();
            }
        }


    }

    //back button handler for slide menu and force closeapplication
    @Override
    public void onBackPressed() {
        // A running search is cancelled before any other back handling.
        if (isSearching) {
            stopSearch();
        }
        // On the home button, or on settings while the plan is expired, the first press arms exit
        // and a second within 1500 ms closes the app.
        if (findViewById(mButtonArray[2]).hasFocus() || (mStatus.equals(PLAN_EXPIRED) && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof SettingsFragment)) {
            if (exit) {
                finishAffinity();
            } else {
                exit = true;
                Toast.makeText(getApplicationContext(), "Press Back again to exit", Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessageDelayed(BACK_BUTTON_MESSAGE, 1500);
            }
        } else if (mFragmentManager.findFragmentByTag(POP_FRAG) != null) {
            mFragmentManager.popBackStackImmediate(POP_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment) {
                posterImageView.setVisibility(View.VISIBLE);
                showSlides = true;
            }
            return;

        } else if (mFragmentManager.findFragmentByTag(SEARCH_FRAG) != null) {
            mFragmentManager.popBackStackImmediate(SEARCH_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;

        }
        // Otherwise back hides an open search box or else moves focus to the home button.
        if (mSearchTextBox.getVisibility() == View.VISIBLE) {
            focusSearch(-2);
        } else {
            homeMenu.requestFocus();
        }
    }

    //After any event when user returns home menu will set the focus on home as default
    @Override
    public void checkView() {
        // Marks that focus left the menu, so onFocusChange redirects the next menu focus to the
        // current screen's button.
        isLastViewHome = false;
    }

    /**
     * 0 focuses the search button, 1 shows it, -1 hides the button, box and progress bar, -2 hides
     * only the box and progress bar; any other value does nothing.
     */
    @Override
    public void focusSearch(int searchStatus) {
        if (searchStatus == 0) {
            mSearchButton.requestFocus();
        } else if (searchStatus == 1) {
            mSearchButton.setVisibility(View.VISIBLE);
        } else if (searchStatus == -1) {
            mSearchButton.setVisibility(View.GONE);
            mSearchTextBox.setVisibility(View.GONE);
            mSearchProgressBar.setVisibility(View.GONE);
        } else if (searchStatus == -2) {

            mSearchTextBox.setVisibility(View.GONE);
            mSearchProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends two title queries at once and waits for both in onConnectorReturn: movies and series
     * on the films screen, TV plus a world TV search of the raw text on the TV screen. An empty
     * box does nothing, and calling it while a search runs cancels that search.
     */
    private void startSearch() {
        if (!isSearching) {
            if (!mSearchTextBox.getText().toString().equals("")) {
                searchTV = new ArrayList<>();
                int sID = 0;
                int sID2 = 0;
                mSearchProgressBar.setVisibility(View.VISIBLE);
                mSearchTextBox.setEnabled(false);
                mSearchButton.requestFocus();

                // While searching, the search button consumes every key except back, so focus
                // stays put while the box is disabled.
                mSearchButton.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return keyCode != KeyEvent.KEYCODE_BACK;
                    }
                });
                searchTV = new ArrayList<>();
                searchSeries = new ArrayList<>();
                searchMovies = new ArrayList<>();
                if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof FilmsFragment) {
                    sID = 2;
                    sID2 = 17;
                    mSearchType = MOVIE_SEARCH;

                } else if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof TVFragment) {
                    sID = 15;
                    mSearchType = TV_SEARCH;
                    // ContentCache is reset and given worldTVs before the world TV search starts;
                    // its matches are later read from ContentCache.getWorldTVSearch().
                    ContentCache.getCache().reset();

                    ContentCache.getCache().setWorldTVArray(worldTVs);
                }
                // Counters restart so this search's two replies are counted from zero.
                mSearchReturned = 0;
                isEmpty = true;
                mSendJsonParser.reset();
                mSendJsonParser.addPair("ContentSubcategoryID", sID);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("PageNo", "0");
                mSendJsonParser.addPair("PageSize", "100");
                mSendJsonParser.addPair("MethodName", "ContentRequest");
                mSendJsonParser.addPair("TokenID", mAccessToken);
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Title", mSearchTextBox.getText().toString());
                mConnector = new Connector(this);
                if (mSearchType == MOVIE_SEARCH) {
                    mConnector.execute(mSendJsonParser.getJSON(), MOVIE_FRAG);
                } else {
                    mConnector.execute(mSendJsonParser.getJSON(), TV_FRAG);
                }

                if (mSearchType == TV_SEARCH) {
                    mSecondConnector = new Connector(this);

                    mSecondConnector.execute(mSearchTextBox.getText().toString(), WORLDTV);

                } else {
                    mSendJsonParser.reset();
                    mSendJsonParser.addPair("ContentSubcategoryID", sID2);
                    mSendJsonParser.addPair("Latitude", "");
                    mSendJsonParser.addPair("Longitude", "");
                    mSendJsonParser.addPair("PageNo", "0");
                    mSendJsonParser.addPair("PageSize", "100");
                    mSendJsonParser.addPair("MethodName", "ContentRequest");
                    mSendJsonParser.addPair("TokenID", mAccessToken);
                    mSendJsonParser.addPair("Domain", mDomain);
                    mSendJsonParser.addPair("Title", mSearchTextBox.getText().toString());
                    mSecondConnector = new Connector(this);

                    mSecondConnector.execute(mSendJsonParser.getJSON(), SERIES_FRAG);
                }
                isSearching = true;
            }

        } else {
            stopSearch();
        }

    }

    /**
     * Does nothing unless a search is running; otherwise it restores the search button's key
     * handling and the box, then cancels both tasks.
     */
    private void stopSearch() {
        if (isSearching) {
            mSearchButton.setOnKeyListener(null);
            mSearchProgressBar.setVisibility(View.GONE);
            mSearchTextBox.setEnabled(true);
            mSearchTextBox.requestFocus();
            if (mConnector != null) {
                mConnector.cancel(true);
                mConnector = null;
            }
            if (mSecondConnector != null) {
                mSecondConnector.cancel(true);
                mSecondConnector = null;
            }
            isSearching = false;
        }
    }

    /**
     * Index 2 of mButtonArray is the home button.
     */
    @Override
    public void requestFocus() {
        findViewById(mButtonArray[2]).requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConnectorReturn(String returnString) {

    }

    /**
     * Handles Connector replies: the version check, logout and the two search queries, each
     * identified by its key.
     */
    @Override
    public void onConnectorReturn(String returnString, String fragment) {
        mGetJsonParser.reset();

        // When the reply cannot be read, the server sends "-1", or no newer version exists,
        // sign-in continues with the server clock request.
        if (fragment.equals(MainActivity.CHECK_VERSION)) {
            if (mGetJsonParser.unpack(returnString, JSONParser.CHECK_VERSION)) {
                if (!mGetJsonParser.getValue().equals("-1")) {
                    // An update is offered only when the server's version sorts after the local one.
                    if (MainActivity.compareVersions(mGetJsonParser.getValue(), mVersion) > 0) {
                        Intent intent = new Intent(
                                this,
                                UpdateActivity.class);
                        intent.putExtra(UpdateActivity.URL_KEY, mGetJsonParser.getUrl());
                        intent.putExtra(UpdateActivity.FORCE_KEY, mGetJsonParser.isForce());
                        startActivityForResult(intent, 50);
                    } else {
                        getServerClock();
                    }
                } else {
                    getServerClock();
                }
            } else {
                getServerClock();
            }
        } else if (fragment.equals(LOG_OUT_ID)) {
            Log.e("result", returnString);
            finish();
        } else if (isSearching) {
            // Replies arriving after the search stopped are skipped because isSearching is false,
            // so they never complete a count of two.
            mSearchReturned++;
            if (fragment.equals(WORLDTV)) {
                if (ContentCache.getCache().getWorldTVSearch().size() > 0) {
                    isEmpty = false;
                }
            } else {
                mSendJsonParser.reset();
                if (mSendJsonParser.unpack(returnString, JSONParser.CHECK_SEARCH)) {
                    // A reply whose error text is "null" adds nothing and leaves isEmpty set.
                    if (!mSendJsonParser.getError().equals("null")) {
                        isEmpty = false;
                        if (fragment.equals(MOVIE_FRAG)) {

                            mSendJsonParser.unpackMovie(returnString, searchMovies, false, mMovieSource);
                        } else if (fragment.equals(SERIES_FRAG)) {
                            mSendJsonParser.unpackSeries(returnString, searchSeries, mSeriesSource);
                        } else if (fragment.equals(TV_FRAG)) {
                            mSendJsonParser.unpackTV(returnString, searchTV, false, mTVSource);

                        }
                    }
                } else {
                    // A reply that cannot be unpacked stops the search and shows an error; request
                    // 40 then reopens the search box.
                    stopSearch();
                    Intent intent = new Intent(HomeActivity.this, MessageActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("search", true);
                    b.putString(MainActivity.MESSAGE_KEY, getString(R.string.searchError));
                    intent.putExtras(b);
                    startActivityForResult(intent, 40);
                }
            }

        }
        // Once both replies are in, an empty result shows a message, otherwise a results fragment
        // tagged SEARCH_FRAG is pushed; for TV, world TV matches are appended to searchTV first.
        if (mSearchReturned == 2) {
            mSearchReturned = 0;
            stopSearch();
            if (isEmpty) {
                Intent intent = new Intent(HomeActivity.this, MessageActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("search", true);
                b.putString(MainActivity.MESSAGE_KEY, getString(R.string.searchIsNull));
                intent.putExtras(b);
                startActivityForResult(intent, 40);

            } else {
                if (mSearchType == MOVIE_SEARCH) {
                    mFragment = new FilmsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("search", true);
                    mFragment.setArguments(bundle);
                    mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, SEARCH_FRAG).addToBackStack(SEARCH_FRAG)
                            .commit();
                } else if (mSearchType == TV_SEARCH) {
                    if (ContentCache.getCache().getWorldTVSearch().size() > 0) {
                        searchTV.addAll(ContentCache.getCache().getWorldTVSearch());
                    }

                    mFragment = new TVFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("search", true);
                    mFragment.setArguments(bundle);
                    mFragmentManager.beginTransaction().replace(R.id.fragmentLayout, mFragment, SEARCH_FRAG).addToBackStack(SEARCH_FRAG)
                            .commit();
                }
            }
        }

    }




    /**
     * World TV favourites are written out when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveWorldTV();
    }

    /**
     * Joins the favourites with newlines and no trailing one, so ["a", "b"] becomes "a\nb"; a null
     * or empty list writes an empty string to the same file.
     */
    @Override
    public void saveWorldTV() {
        String s = "";

        if(worldTVFaveString != null && worldTVFaveString.size()> 0) {
            StringBuilder builder = new StringBuilder();
            for(int i =0; i < worldTVFaveString.size(); i++) {
                builder.append(worldTVFaveString.get(i));
                if(i < worldTVFaveString.size()-1){
                    builder.append('\n');
                }
            }
            s=builder.toString();
        }

        File f = new File(Environment.getExternalStorageDirectory() + "/TVUSB");
        if (!f.exists()) {
            f.mkdir();
        }
        // The file is named by the decimal hashCode of the email, inside the TVUSB folder on
        // external storage.
        File worldfile = new File(f, String.valueOf(mEmail.hashCode()));
        write(worldfile.getPath(), s);
    }

    /**
     * Creates the file when missing and overwrites its contents; returns true on success, false
     * after printing an IOException.
     */
    public Boolean write(String fname, String fcontent) {
        try {
            File file = new File(fname);
            // if file doesnt exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }
            // try-with-resources closes the BufferedWriter, which also closes fw beneath it.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(fcontent);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A slide holds the poster path from the GetHome reply; image stays null until loaded, and
     * updateSlides and prepareHome skip slides without one.
     */
    public static class Slides {
        public Bitmap image;
        public String path;

        public Slides(String path) {
            this.path = path;
            this.image = null;
        }
    }

    /**
     * Access fields are compared with the three levels below; planExp is in seconds, and -1 means
     * no expiry in expiredPlanCheck.
     */
    public static class Plan {
        public String planID = "", planTitle = "", expireDate = "";
        public long planExp = 0;
        public int  vodAllowed, tvAllowed, worldTVAllowed, freeWorldTV, appsAllowed;
        public static int ACCESS_DENIED = -1;
        public static int ACCESS_FREE_ONLY = 0;
        public static int ACCESS_ALL = 1;

        /**
         * Every access field starts at ACCESS_DENIED, so until the CHECK_PLAN reply succeeds no
         * content screen opens.
         */
        public Plan() {
            vodAllowed = tvAllowed = worldTVAllowed = freeWorldTV = appsAllowed = ACCESS_DENIED;
        }


    }

}
