/*
 * Checks the rules the screens rest on, mostly below the UI. It feeds hand-built JSON replies to
 * `JSONParser`, a playlist and favourites file to `DownloadManager`, and direct calls to
 * `HomeActivity` and `ContentCache`. It also drives the charge and buy screens against the
 * backend. Two small builders, `file` and `item`, assemble the content replies, and several tests
 * reach private members through `ReflectionHelpers`. `MainActivity.SERVER_ADDRESS` is a static
 * that some tests repoint, so its value can carry from one test into the next.
 */
package org.landeren.tvusb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;

import org.junit.Test;
import org.landeren.tvusb.Activities.BuyPlanActivity;
import org.landeren.tvusb.Activities.ChargeActivity;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.contents.WorldTVContent;
import org.landeren.tvusb.interfaces.DMListener;
import org.landeren.tvusb.network.DownloadManager;
import org.landeren.tvusb.network.JSONParser;
import org.landeren.tvusb.stubs.Backend;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: parsing, the playlist, paging, plan expiry, favourites, error branches. */
public class RulesTest extends AppTest {

    private static String file(String id, String type, String group, String part) {
        return "{\"ID\":\"" + id + "\",\"ContentFileTitle\":\"f\",\"VodAddress\":\"http://x/" + id + "\",\"UsageID\":\"1\","
                + "\"ContentTypeID\":\"" + type + "\",\"GroupPartTitle\":\"" + group + "\",\"PartNumber\":\"" + part + "\"}";
    }

    /**
     * Wraps the given file entries in one content item that is not bought, not a favourite, priced
     * "0" and has no metadata.
     */
    private static String item(String id, String files) {
        return "{\"ContentInfo\":{\"ContentID\":\"" + id + "\",\"ContentTitle\":\"" + id + "\",\"IsBought\":false,"
                + "\"IsFavorite\":false,\"Price\":\"0\"},\"ContentFileInfo\":[" + files + "],\"ContentMetaData\":[]}";
    }

    @Test
    public void parserKeepsErrorCodesAndReadsSearchAndSeries() {
        JSONParser parser = new JSONParser();
        // A failed reply returns false and keeps its `ErrorCode` as the string "-57".
        assertFalse(parser.unpack("{\"Status\":false,\"ErrorCode\":\"-57\"}", JSONParser.SIGNIN));
        assertEquals("-57", parser.getError());
        assertTrue(parser.unpack("{\"Status\":true,\"Value\":[]}", JSONParser.CHECK_SEARCH));
        // A later successful reply does not keep the old code: the error then reads as the text
        // "null".
        assertEquals("null", parser.getError());
        parser.reset();
        assertTrue(parser.unpack("{\"Status\":true,\"Value\":\"t\",\"AddInfo\":{\"AddInfoMessage\":\"ann\"}}", JSONParser.SIGNIN));
        // A SIGNIN reply whose `AddInfo` has a message but no `AddInfoValue` leaves the time at
        // -1.
        assertEquals(-1, parser.getTime());

        ArrayList<SeriesContent> series = new ArrayList<>();
        // Trace: the tile goes to the show; s1e1 gets an image and media, s1e2 media, and s2e1
        // media. That gives two seasons, with two episodes in season 1.
        String files = file("tile", "3", "0", "0") + "," + file("s1e1i", "1", "1", "1") + "," + file("s1e1m", "5", "1", "1")
                + "," + file("s1e2m", "5", "1", "2") + "," + file("s2e1m", "5", "2", "1");
        assertTrue(parser.unpackSeries("{\"Status\":true,\"PagesCount\":1,\"Value\":[" + item("s", files) + "]}", series, new TreeMap<>()));
        SeriesContent show = series.get(0);
        assertEquals("http://x/tile", show.getTileImage().getPath());
        assertEquals(2, show.getSize());
        assertEquals(2, show.getSeason(1).getSeasonSize());
        assertEquals("http://x/s1e1i", show.getSeason(1).getEpisode(1).getImage().getPath());
        assertEquals("http://x/s2e1m", show.getSeason(2).getEpisode(1).getMedia().getPath());
        // Each series starts without a group, so a later series' image without group fields is its own;
        // a group that is no number fails the reply.
        String noGroup = "{\"ID\":\"t2\",\"ContentFileTitle\":\"f\",\"VodAddress\":\"http://x/t2\",\"UsageID\":\"1\","
                + "\"ContentTypeID\":\"3\"}";
        // The second item's file has type "3" but no group or part fields. It must still become
        // that series' own tile, not land in the first series' last season.
        series.clear();
        assertTrue(parser.unpackSeries("{\"Status\":true,\"PagesCount\":1,\"Value\":[" + item("s", files) + ","
                + item("s2", noGroup) + "]}", series, new TreeMap<>()));
        assertEquals("http://x/t2", series.get(1).getTileImage().getPath());
        // The group "one" does not parse as a number, so the whole reply is refused.
        assertFalse(parser.unpackSeries("{\"Status\":true,\"PagesCount\":1,\"Value\":[" + item("s3", file("e", "5", "one", "1"))
                + "]}", series, new TreeMap<>()));
    }

    @Test
    public void homeReplyFillsMoviesChannelsAndSlidesOrStopsAtTheFirstFailure() {
        JSONParser parser = new JSONParser();
        ArrayList<MovieContent> movies = new ArrayList<>();
        ArrayList<TVContent> tvs = new ArrayList<>();
        ArrayList<HomeActivity.Slides> slides = new ArrayList<>();
        // A movie file of type "1" becomes the movie's tile, while a channel file of type "14"
        // becomes the channel's media.
        String movie = item("m", file("mt", "1", "", ""));
        String tv = item("t", file("ts", "14", "", ""));
        assertTrue(parser.unpackHome("{\"Status\":true,\"Value\":{\"Movies\":[" + movie + "],\"LiveTvs\":[" + tv
                + "],\"Photo\":[\"http://x/slide\"]}}", movies, tvs, slides, new TreeMap<>(), new TreeMap<>()));
        assertEquals("http://x/mt", movies.get(0).getTileImage().getPath());
        assertEquals("http://x/ts", tvs.get(0).getMedia().getPath());
        assertEquals("http://x/slide", slides.get(0).path);
        tvs.clear();
        // Without `Movies` the reply fails before `LiveTvs` is read, so `tvs` stays empty even
        // though a channel was sent.
        assertFalse(parser.unpackHome("{\"Status\":true,\"Value\":{\"LiveTvs\":[" + tv + "]}}", movies, tvs, slides,
                new TreeMap<>(), new TreeMap<>()));
        assertTrue(tvs.isEmpty());
    }

    @Test
    public void worldPlaylistIsGroupedByCountryWithTheAccountsFavourites() throws Exception {
        // The account's favourites file lives in the TVUSB folder and is named after the email's
        // `hashCode`, with one channel title per line.
        File folder = new File(Environment.getExternalStorageDirectory(), "TVUSB");
        folder.mkdirs();
        Files.write(new File(folder, String.valueOf("fan@example.com".hashCode())).toPath(),
                "Paris Music TV\nOsaka News 24".getBytes(StandardCharsets.UTF_8));
        Bundle[] result = new Bundle[1];
        DownloadManager manager = DownloadManager.getDownloadManager(new DMListener() {
            public void onDMFinished(Bitmap bitmap, String fileID, String fragmentID) { }
            public void onDMFinished(Bundle bundle) { result[0] = bundle; }
            public void onDMFinished(String result, String type, boolean isFave, String genre, int sessionID) { }
        });
        // The playlist address is derived from the backend address by swapping the web service
        // path for /files/world.m3u. The last argument is the email whose favourites file is read.
        manager.addSpecialDownload(backend.getAddress().replace("/UI/webservice/index.php", "/files/world.m3u"),
                "des", "home", "fan@example.com");
        assertTrue(host.waitFor(() -> result[0] != null, WAIT));
        WorldTVContent world = result[0].getParcelable(DownloadManager.OBJECT_DOWNLOADED);
        // Three country groups come back. Index 1 holds two channels, and its second channel
        // matches a title in the file, so it is marked as a favourite.
        assertEquals(3, world.getSize());
        assertEquals("France", world.getWorldTV(0).get(0).getcID());
        assertEquals(2, world.getWorldTV(1).size());
        assertEquals("Osaka News 24", world.getWorldTV(1).get(1).getTitle());
        assertTrue(world.getWorldTV(1).get(1).isFave());
        assertTrue(world.getWorldTV(2).get(0).getMedia().getPath().endsWith("/files/hls/world-rio-music-channel.m3u8"));
        // Both titles in the file come back as favourites.
        ArrayList<TVContent> faves = result[0].getParcelableArrayList(DownloadManager.FAVE_DOWNLOADED);
        assertEquals(2, faves.size());
        // The channels keep their titles, countries and world flag through a parcel.
        Parcel parcel = Parcel.obtain();
        world.writeToParcel(parcel, 0);
        // The read must start at position 0, where writing began; otherwise `createFromParcel`
        // would read past the data.
        parcel.setDataPosition(0);
        WorldTVContent copy = (WorldTVContent) WorldTVContent.CREATOR.createFromParcel(parcel);
        assertEquals("Osaka News 24", copy.getWorldTV(1).get(1).getTitle());
        assertEquals("France", copy.getWorldTV(0).get(0).getcID());
        assertTrue(copy.getWorldTV(1).get(1).isWorld());
    }

    @Test
    public void stoppedAndFailedDownloadsAndUploadsFreeTheirSlots() throws Exception {
        // Base address for static files, from which the image and the missing file are built.
        String files = backend.getAddress().replace(Backend.PATH, "/files/");
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> replies = new ArrayList<>();
        DownloadManager manager = DownloadManager.getDownloadManager(new DMListener() {
            public void onDMFinished(Bitmap bitmap, String fileID, String fragmentID) { images.add(fileID); }
            public void onDMFinished(Bundle bundle) { }
            public void onDMFinished(String result, String type, boolean isFave, String genre, int sessionID) { replies.add(result); }
        });
        // Twenty downloads are stopped after their results were sent, then twenty find nothing (404).
        for (int i = 0; i < 20; i++) {
            manager.addDownload(files + "img/slide-0.png", "stopped", "home", false, false);
        }
        // The pause lets the twenty downloads start before `stopDownload` cancels them.
        Thread.sleep(500);
        manager.stopDownload();
        for (int i = 0; i < 20; i++) {
            manager.addDownload(files + "none.bin", "missing", "home", false, false);
        }
        // The condition never holds, so this only lets the twenty 404s finish before the last
        // download starts.
        host.waitFor(() -> false, 500);
        manager.addDownload(files + "img/slide-0.png", "last", "home", false, false);
        // Only the last download shows: the stopped ones' results reach no other download's slot.
        assertTrue(host.waitFor(() -> images.contains("last"), WAIT));
        // The list must be exactly "[last]": no bitmap from a stopped or missing download reached
        // the listener, under its own id or another's.
        assertEquals("[last]", images.toString());
        // Uploads that the server answers with an error status are reported as failed.
        MainActivity.SERVER_ADDRESS = files + "none.bin";
        for (int i = 0; i < 40; i++) {
            manager.addUpload("{}", "failed", false, 0);
        }
        assertTrue(host.waitFor(() -> replies.size() == 40, WAIT));
        // Restored, so the next upload reaches the web service. Its successful reply, after forty
        // failures, shows the failed uploads gave their slots back.
        MainActivity.SERVER_ADDRESS = backend.getAddress();
        manager.addUpload("{\"MethodName\":\"GetServerTime\"}", "time", false, 0);
        assertTrue(host.waitFor(() -> replies.size() == 41 && replies.get(40).contains("\"Status\":true"), WAIT));
    }

    @Test
    public void nextPageIsAskedOnceAndNeverPastTheLast() throws Exception {
        HomeActivity home = home(userWithPlan());
        // Requests are counted from here, after the first page was loaded by the home screen.
        int requests = received("ContentRequest");
        // With 120 and then 100 as the first argument no page request is sent. A first 50 sends
        // exactly one, and the repeated 50 sends no second request while the first is pending or
        // done.
        home.updateList(120, HomeActivity.MOVIE_FRAG, null);
        home.updateList(100, HomeActivity.MOVIE_FRAG, null);
        host.waitFor(() -> false, 300);
        assertEquals(requests, received("ContentRequest"));
        home.updateList(50, HomeActivity.MOVIE_FRAG, null);
        home.updateList(50, HomeActivity.MOVIE_FRAG, null);
        assertTrue(host.waitFor(() -> received("ContentRequest") == requests + 1, WAIT));
        host.waitFor(() -> false, 300);
        assertEquals(requests + 1, received("ContentRequest"));
        // One more page leaves 55 movies in the list.
        assertEquals(55, home.getMovieArray(false).size());
    }

    @Test
    public void planExpiryCountsMinusOneAsNeverAndZeroAsExpired() throws Exception {
        HomeActivity home = home(userWithPlan());
        // The private current plan and expiry check are reached through reflection. The expiry is
        // in seconds, which is why the current time is divided by 1000.
        HomeActivity.Plan plan = ReflectionHelpers.getField(home, "mCurrentPlan");
        long now = System.currentTimeMillis() / 1000;
        // Cases: -1 never expires, 0 counts as expired, a minute ago is expired, and an hour ahead
        // is not.
        long[] times = {-1, 0, now - 60, now + 3600};
        boolean[] expired = {false, true, true, false};
        for (int i = 0; i < times.length; i++) {
            plan.planExp = times[i];
            // The failure message names the `planExp` value that went wrong.
            assertEquals("planExp " + times[i], expired[i], ReflectionHelpers.callInstanceMethod(home, "expiredPlanCheck"));
        }
    }

    @Test
    public void worldChannelsAreFavouredOnceByTitle() {
        ContentCache cache = ContentCache.getCache();
        // The cache is shared, so it is reset and given fresh favourite lists first.
        cache.reset();
        ArrayList<String> titles = new ArrayList<>();
        cache.setWorldTVFaveCache(titles);
        cache.setFaves(new ArrayList<TVContent>());
        TVContent first = new TVContent();
        first.setTitle("Paris Music TV");
        first.setcID("France");
        first.setWorld(true);
        TVContent same = new TVContent();
        same.setTitle("Paris Music TV");
        same.setcID("France");
        same.setWorld(true);
        cache.setTv(first);
        // `addToFaves` and `removeFromFaves` act on the channel last given to `setTv`.
        cache.addToFaves(ContentCache.TV);
        cache.setTv(same);
        cache.addToFaves(ContentCache.TV);
        // The second channel has the same title, so no second title is stored and that channel is
        // not marked as a favourite.
        assertEquals(1, titles.size());
        assertFalse(same.isFave());
        // Removing through the second channel still clears the stored title, because world
        // favourites are matched by title.
        cache.removeFromFaves(ContentCache.TV);
        assertTrue(titles.isEmpty());
    }

    @Test
    public void signInWithoutTheServerTellsOfTheConnection() {
        // No server answers at this loopback address, so the sign-in request fails and must be
        // reported as a connection error.
        MainActivity.SERVER_ADDRESS = "http://127.0.0.1:9/UI/webservice/index.php";
        launch();
        signIn("ann@example.com", "123456");
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.connectionError), text(R.id.alertText));
    }

    /**
     * Opens the charge screen with the token, enters the code and submits it, then waits until the
     * result text becomes visible before returning.
     */
    private ChargeActivity charge(String token, String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargeActivity.class)
                .putExtra(MainActivity.ACCESS_TOKEN_KEY, token);
        ChargeActivity charge = (ChargeActivity) host.launch(intent);
        ((android.widget.TextView) charge.findViewById(R.id.chargeCodeText)).setText(code);
        charge.findViewById(R.id.chargeButton).performClick();
        host.waitFor(() -> charge.findViewById(R.id.planText).getVisibility() == android.view.View.VISIBLE, WAIT);
        return charge;
    }

    @Test
    public void chargeTellsAWrongCodeFromOtherErrors() throws Exception {
        String token = token(newUser());
        // A valid token with an unknown code gives the wrong-code message, while an unknown token
        // gives the general charge error.
        charge(token, "NO-SUCH-CODE");
        assertEquals(string(R.string.chargeCodeWrong), text(R.id.planText));
        charge("no-such-token", "NO-SUCH-CODE");
        assertEquals(string(R.string.chargeError), text(R.id.planText));
    }

    /**
     * Opens the buy screen for the plan id passed as the "planID" extra, accepts, and waits until
     * the result text equals the expected message.
     */
    private void buy(String token, String plan, int message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyPlanActivity.class)
                .putExtra(MainActivity.ACCESS_TOKEN_KEY, token).putExtra("planID", plan);
        BuyPlanActivity buy = (BuyPlanActivity) host.launch(intent);
        buy.findViewById(R.id.planAcceptButton).performClick();
        assertTrue(host.waitFor(() -> string(message).equals(text(R.id.planText)), WAIT));
    }

    @Test
    public void buyingAPlanTellsLowBalanceUnknownPlanAndARunningPlan() throws Exception {
        String token = token(newUser());
        // A new user cannot afford the premium plan, and an unknown plan id gives the general
        // charge error.
        buy(token, "plan-premium", R.string.insufficientBalance);
        buy(token, "plan-none", R.string.chargeError);
        String email = userWithPlan();
        // A user whose plan is still running is told so, and the accept button then reads as done.
        buy(token(email), "plan-basic", R.string.subscribeIsActive);
        assertEquals(string(R.string.done_button), text(R.id.planAcceptButton));
    }
}
