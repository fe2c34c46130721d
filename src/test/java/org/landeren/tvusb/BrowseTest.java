package org.landeren.tvusb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.Activities.PlayerActivity;
import org.landeren.tvusb.Activities.TokenService;
import org.landeren.tvusb.Activities.WorldPLayerActivity;
import org.landeren.tvusb.contents.Content;
import org.landeren.tvusb.fragments.FilmsFragment;
import org.landeren.tvusb.fragments.HomeFragment;
import org.landeren.tvusb.fragments.MovieInfoFragment;
import org.landeren.tvusb.fragments.SeriesInfoFragment;
import org.landeren.tvusb.fragments.SeriesSeasonFragment;
import org.landeren.tvusb.fragments.TVFragment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 10: movies and series rows, a movie, a series, live TV, world TV and search. */
public class BrowseTest extends AppTest {

    /**
     * These rows hold Content items; the cast throws for any other item.
     */
    private static String title(ObjectAdapter row, int item) {
        return ((Content) row.get(item)).getTitle();
    }

    /**
     * Sends a full press, down then up, then settles so the work it queues on the main thread runs
     * before the test goes on.
     */
    private void press(View view, int key) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        host.settle();
    }

    /** Lets the player load its stream: it gets ready, its position advances, and no error message opens. */
    private void assertPlays(PlayerActivity player) {
        // The ExoPlayer is a private field of the activity, so it is read by reflection.
        SimpleExoPlayer exo = ReflectionHelpers.getField(player, "mPlayer");
        assertTrue(host.waitFor(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getCurrentPosition() > 500, WAIT));
        assertSame(player, host.top());
    }

    /** Types the words into the search box and presses Enter, as the remote does. */
    private void search(HomeActivity home, String words) {
        EditText box = home.findViewById(R.id.searchTextBox);
        // The search button only needs clicking while the box is hidden.
        if (box.getVisibility() != View.VISIBLE) {
            home.findViewById(R.id.searchButton).performClick();
        }
        box.setEnabled(true);
        box.setText(words);
        press(box, KeyEvent.KEYCODE_ENTER);
    }

    @Test
    public void moviesRowsFillAndLoadTheNextPageOnScroll() throws Exception {
        home(userWithPlan());
        FilmsFragment films = open(R.id.movieButton, FilmsFragment.class);
        assertEquals(7, films.getAdapter().size());
        assertEquals(string(R.string.movieFavoriteTitle), rowTitle(films, 3));
        assertEquals("Comedy", rowTitle(films, 5));
        assertEquals(3, row(films, 0).size());
        assertEquals("The Mountain Road", title(row(films, 5), 0));
        // The first page of a row holds 50 items.
        assertEquals(50, row(films, 2).size());
        // Selecting item 49, the last one loaded, makes MyArrayAdapter.get call updateList(50,
        // ...). The row then grows by 5 items to 55.
        films.getRowsFragment().setSelectedPosition(2, false, new ListRowPresenter.SelectItemViewHolderTask(49));
        assertTrue(host.waitFor(() -> row(films, 2).size() == 55, WAIT));
        // A cleared selection comes with no row.
        films.getOnItemViewSelectedListener().onItemSelected(null, null, null, null);
    }

    @Test
    public void movieShowsDetailsTogglesFavouriteAndPlays() throws Exception {
        HomeActivity home = home(userWithPlan());
        home.findViewById(R.id.homeMovie1).performClick();
        assertTrue(host.waitFor(() -> shown() instanceof MovieInfoFragment, WAIT));
        assertEquals("The River Story", text(R.id.movieName));
        assertEquals("1990", text(R.id.yearText));
        int adds = received("AddToFavorite");
        home.findViewById(R.id.faveImage).performClick();
        assertTrue(host.waitFor(() -> received("AddToFavorite") == adds + 1, WAIT));
        // This condition never holds, so the wait is a plain 300 ms pause that lets the add finish
        // before the second click removes the favourite.
        host.waitFor(() -> false, 300);
        home.findViewById(R.id.faveImage).performClick();
        assertTrue(host.waitFor(() -> received("RemoveFavorite") > 0, WAIT));
        home.findViewById(R.id.playImage).performClick();
        PlayerActivity player = host.waitForScreen(PlayerActivity.class, WAIT);
        assertTrue(player.getIntent().getStringExtra(HomeActivity.PATH_KEY).endsWith("/files/hls/movie-1.m3u8"));
        assertTrue(host.waitFor(() -> backend.getRequests().contains("hls/movie-1.m3u8"), WAIT));
        assertPlays(player);
        // Playback goes on when the user leaves the app and comes back.
        host.leaveAndReturn();
        assertPlays(player);
    }

    @Test
    public void seriesShowsSeasonsAndPlaysAnEpisode() throws Exception {
        home(userWithPlan());
        FilmsFragment films = open(R.id.movieButton, FilmsFragment.class);
        // Waits for the first row to load; its first item is a series.
        row(films, 0);
        clickItem(films, 0, 0);
        assertTrue(host.waitFor(() -> shown() instanceof SeriesInfoFragment, WAIT));
        assertEquals("Harbour Lights", text(R.id.movieName));
        host.top().findViewById(R.id.faveImage).performClick();
        assertTrue(host.waitFor(() -> received("AddToFavorite") > 0, WAIT));
        host.top().findViewById(R.id.playImage).performClick();
        assertTrue(host.waitFor(() -> shown() instanceof SeriesSeasonFragment, WAIT));
        SeriesSeasonFragment seasons = (SeriesSeasonFragment) shown();
        // Two seasons give two rows, and season 1 has three episodes.
        assertEquals(2, seasons.getAdapter().size());
        assertEquals(3, ((androidx.leanback.widget.ListRow) seasons.getAdapter().get(0)).getAdapter().size());
        // Row 1, item 1 is season 2, episode 2, which matches the s2e2 playlist checked below.
        clickItem(seasons, 1, 1);
        PlayerActivity player = host.waitForScreen(PlayerActivity.class, WAIT);
        assertTrue(player.getIntent().getStringExtra(HomeActivity.PATH_KEY).endsWith("/files/hls/series-1-s2e2.m3u8"));
        assertPlays(player);
    }

    @Test
    public void liveTVRowsPageAndPlayWithTheOverlayMenu() throws Exception {
        home(userWithPlan());
        TVFragment tv = open(R.id.tvButton, TVFragment.class);
        assertEquals("Sports", rowTitle(tv, 3));
        assertEquals("Channel 2", title(row(tv, 3), 0));
        // TV rows page the same way: 50 items first, then selecting item 49 loads 3 more for 53.
        assertEquals(50, row(tv, 0).size());
        tv.getRowsFragment().setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(49));
        assertTrue(host.waitFor(() -> row(tv, 0).size() == 53, WAIT));
        tv.getOnItemViewSelectedListener().onItemSelected(null, null, null, null);
        // Row 2 holds a live channel, which opens the internal player with its overlay menu.
        clickItem(tv, 2, 0);
        PlayerActivity player = host.waitForScreen(PlayerActivity.class, WAIT);
        assertEquals(View.VISIBLE, player.findViewById(R.id.playLiveTV).getVisibility());
        assertPlays(player);
        player.findViewById(R.id.tvLiveFave).performClick();
        assertTrue(host.waitFor(() -> received("AddToFavorite") > 0, WAIT));
        // The overlay's play button toggles playback, so on a running stream it leaves the player
        // paused.
        player.findViewById(R.id.playLiveTV).performClick();
        SimpleExoPlayer exo = ReflectionHelpers.getField(player, "mPlayer");
        assertEquals(false, exo.getPlayWhenReady());
    }

    @Test
    public void worldTVCountriesPlayResumeAndKeepFavouritesPerAccount() throws Exception {
        String email = userWithPlan();
        home(email);
        TVFragment tv = open(R.id.tvButton, TVFragment.class);
        // The world TV country rows arrive after the first rows, so the test waits for all 8.
        assertTrue(host.waitFor(() -> tv.getAdapter().size() == 8, WAIT));
        assertEquals("France", rowTitle(tv, 5));
        assertEquals("Tokyo Sports World", title(((androidx.leanback.widget.ListRow) tv.getAdapter().get(6)).getAdapter(), 0));
        // Robolectric's MediaPlayer needs media info for every source: here 60000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        clickItem(tv, 5, 0);
        WorldPLayerActivity world = host.waitForScreen(WorldPLayerActivity.class, WAIT);
        SurfaceView surface = world.findViewById(R.id.videoWorldView);
        // Robolectric makes no real surface, so the activity's surface callbacks are called
        // directly.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // A short pause lets the player start before it is checked.
        host.waitFor(() -> false, 200);
        MediaPlayer media = ReflectionHelpers.getField(world, "mediaPlayer");
        assertTrue(media.isPlaying());
        // Play/pause toggles: the first press pauses and the second resumes.
        press(world.getWindow().getDecorView(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(!media.isPlaying());
        press(world.getWindow().getDecorView(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(media.isPlaying());
        world.findViewById(R.id.tvLiveFave).performClick();
        // Two backs leave the player and reach the home screen.
        world.onBackPressed();
        world.onBackPressed();
        host.settle();
        HomeActivity home = (HomeActivity) host.top();
        host.top().findViewById(R.id.accountButton).performClick();
        // A pause for the settings screen before log out is clicked.
        host.waitFor(() -> false, 300);
        host.top().findViewById(R.id.logOut).performClick();
        assertTrue(host.waitFor(home::isDestroyed, WAIT));
        // The favourite is kept per account in a file named by the email's hashCode. The file
        // holds the channel's title and is on disk once home is destroyed.
        File favourites = new File(Environment.getExternalStorageDirectory(), "TVUSB/" + email.hashCode());
        assertEquals("France Info World", new String(Files.readAllBytes(favourites.toPath())));
    }

    @Test
    public void worldTVGoesToAnInstalledExternalPlayerWithTheTokenService() throws Exception {
        // A fake VLC install plus the saved player choice sends world channels to that app.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vlc);
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE).edit()
                .putString("SELECTEDPLAYER.TVUSB.ORG", "vlc").commit();
        home(userWithPlan());
        TVFragment tv = open(R.id.tvButton, TVFragment.class);
        assertTrue(host.waitFor(() -> tv.getAdapter().size() == 8, WAIT));
        int welcomes = received("Welcome");
        // Row 5, item 1 is a world channel; opening it goes to VLC's package instead of an in-app
        // screen.
        clickItem(tv, 5, 1);
        assertEquals("org.videolan.vlc", host.otherApps().get(0).getPackage());
        // TokenService sends its first Welcome at once when started, so the count rises without
        // moving the clock.
        assertTrue(host.waitFor(() -> received("Welcome") > welcomes, WAIT));
        assertNotNull(host.service(TokenService.class));
    }

    @Test
    public void searchFindsMoviesOfEveryGenreOrSaysNothingFound() throws Exception {
        HomeActivity home = home(userWithPlan());
        FilmsFragment films = open(R.id.movieButton, FilmsFragment.class);
        // Waits for the last row to load before searching.
        row(films, 6);
        search(home, "story");
        assertTrue(host.waitFor(() -> home.getFragmentManager().findFragmentByTag(HomeActivity.SEARCH_FRAG) != null, WAIT));
        FilmsFragment results = (FilmsFragment) home.getFragmentManager().findFragmentByTag(HomeActivity.SEARCH_FRAG);
        ObjectAdapter movies = ((androidx.leanback.widget.ListRow) results.getAdapter().get(0)).getAdapter();
        // "story" matches eight movies, the first being The River Story.
        assertEquals(8, movies.size());
        assertEquals("The River Story", title(movies, 0));
        home.onBackPressed();
        host.settle();
        // A search with no match opens a message screen instead of results.
        search(home, "nothing like this");
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.searchIsNull), text(R.id.alertText));
        // A later sign-in after the token ends does not tell of that search again.
        host.top().findViewById(R.id.okButton).performClick();
        // Ending the token beside the app and moving the clock on 15 minutes brings the
        // expired-token message; OK then signs in again.
        call("{\"MethodName\":\"LogOut\",\"TokenID\":\"" + ReflectionHelpers.getField(home, "mAccessToken") + "\"}");
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMinutes(15));
        host.waitForScreen(MessageActivity.class, WAIT).findViewById(R.id.okButton).performClick();
        assertTrue(host.waitFor(() -> shown() instanceof HomeFragment, WAIT));
        host.settle();
        // Home is still the top screen, so no second no-results message appeared after the new
        // sign-in.
        assertSame(home, host.top());
    }

    @Test
    public void searchInTVFindsWorldChannels() throws Exception {
        HomeActivity home = home(userWithPlan());
        TVFragment tv = open(R.id.tvButton, TVFragment.class);
        assertTrue(host.waitFor(() -> tv.getAdapter().size() == 8, WAIT));
        // The word is lower case, yet it finds the one world channel, Tokyo Sports World.
        search(home, "tokyo");
        assertTrue(host.waitFor(() -> home.getFragmentManager().findFragmentByTag(HomeActivity.SEARCH_FRAG) != null, WAIT));
        TVFragment results = (TVFragment) home.getFragmentManager().findFragmentByTag(HomeActivity.SEARCH_FRAG);
        ObjectAdapter found = ((androidx.leanback.widget.ListRow) results.getAdapter().get(0)).getAdapter();
        assertEquals(1, found.size());
        assertEquals("Tokyo Sports World", title(found, 0));
    }
}
