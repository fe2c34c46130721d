package org.landeren.tvusb;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.landeren.tvusb.fragments.MyArrayAdapter;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.network.DownloadManager;
import org.landeren.tvusb.stubs.Backend;
import org.landeren.tvusb.stubs.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app on a TV-sized screen against the backend stand-in, started once on 127.0.0.1.
 * Users are registered and billed only through the stand-in's own calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public abstract class AppTest {

    /**
     * Milliseconds, used as the limit for every wait.
     */
    protected static final long WAIT = 10000;
    /**
     * Static, so numbering goes on across tests and users never repeat.
     */
    private static final AtomicInteger USERS = new AtomicInteger();
    protected static Backend backend;
    protected final Host host = new Host();

    @Before
    public void startBackend() throws Exception {
        // The backend is static and started once for the whole run, so data piles up across tests
        // and each test makes its own users. Port 0 lets the system pick a free port.
        if (backend == null) {
            backend = new Backend("127.0.0.1", 0, new File("stubs/data.json"));
            backend.start();
        }
        // Set before every test so the app posts to the local backend's actual port.
        MainActivity.SERVER_ADDRESS = backend.getAddress();
        // Reset before every test because the backend object outlives a single test.
        backend.setAppVersion("1.0.0", false);
        // Each test has its own storage folder: the file provider reads its roots afresh.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopDownloads() {
        // A download left running would carry on into the next test.
        DownloadManager.getDownloadManager(null).stopDownload();
    }

    /** Posts a request as the app does and returns the parsed reply. */
    protected static JSONObject call(String json) throws Exception {
        // setDoOutput alone turns the request into a POST, with the same body form as Connector.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getAddress()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("inputValue=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Posts a request from another local address, as a second device would. */
    protected static JSONObject callFrom(String address, String json) throws Exception {
        URL url = new URL(backend.getAddress());
        byte[] body = ("inputValue=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8);
        // Binding the local side to the given address makes the request arrive from that address;
        // local port 0 is picked by the system.
        try (Socket socket = new Socket(InetAddress.getByName(url.getHost()), url.getPort(), InetAddress.getByName(address), 0)) {
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server close the socket, so readAllBytes ends after the
            // reply.
            out.write(("POST " + url.getPath() + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The body starts after the first blank line; a chunked reply would not parse here.
            return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
        }
    }

    /** Registers a new user through the stand-in and returns the email. */
    protected static String newUser() throws Exception {
        String email = "user" + USERS.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        call("{\"MethodName\":\"RegisterUser\",\"Identifier\":\"" + email + "\"}");
        return email;
    }

    /** The password in the last mail the stand-in sent to the user. */
    protected static String password(String email) {
        String password = null;
        for (String mail : backend.getMails()) {
            // The trailing space stops a longer address from matching. The last matching mail
            // wins, and its last word is the password; with no mail the result is null.
            if (mail.startsWith("To: " + email + " ")) {
                password = mail.substring(mail.lastIndexOf(' ') + 1);
            }
        }
        return password;
    }

    /**
     * Signs in outside the app and returns the session token from Value.
     */
    protected static String token(String email) throws Exception {
        return call("{\"MethodName\":\"Login\",\"UserName\":\"" + email + "\",\"Password\":\"" + password(email)
                + "\",\"IsConfirmed\":\"1\"}").getString("Value");
    }

    /** A new user with the Premium plan running, bought with a balance given by the billing stand-in's test call. */
    protected static String userWithPlan() throws Exception {
        return userWithPlan("plan-premium", 250);
    }

    protected static String userWithPlan(String plan, long price) throws Exception {
        String email = newUser();
        // The balance given equals the price, so it is 0 after buying.
        backend.giveBalance(email, price);
        call("{\"MethodName\":\"BuySalePlan\",\"TokenID\":\"" + token(email) + "\",\"SalePlanID\":\"" + plan + "\"}");
        return email;
    }

    /** How many requests of this kind the stand-in has received so far. */
    protected static int received(String request) {
        int count = 0;
        for (String name : backend.getRequests()) {
            // Only exact names count; getRequests also holds file paths such as
            // img/plan-premium.png.
            if (name.equals(request)) {
                count++;
            }
        }
        return count;
    }

    /** Opens a section with its menu button and waits for its screen. */
    protected <T extends Fragment> T open(int button, Class<T> type) {
        host.top().findViewById(button).performClick();
        host.waitFor(() -> type.isInstance(shown()), WAIT);
        return type.cast(shown());
    }

    /** The items of a browse screen's row, once it holds more than the placeholder text. */
    protected ObjectAdapter row(BrowseFragment browse, int row) {
        // The row's adapter is swapped for a MyArrayAdapter once data arrives, replacing the
        // placeholder text.
        host.waitFor(() -> ((ListRow) browse.getAdapter().get(row)).getAdapter() instanceof MyArrayAdapter, WAIT);
        return ((ListRow) browse.getAdapter().get(row)).getAdapter();
    }

    protected String rowTitle(BrowseFragment browse, int row) {
        return ((ListRow) browse.getAdapter().get(row)).getHeaderItem().getName();
    }

    /** Moves the selection to an item of a row, as the D-pad does, and clicks it. */
    protected void clickItem(BrowseFragment browse, int row, int item) {
        browse.getRowsFragment().setSelectedPosition(row, false, new ListRowPresenter.SelectItemViewHolderTask(item));
        // Only lets the looper run for 300 ms, so the selection can scroll and bind its holders.
        host.waitFor(() -> false, 300);
        ListRowPresenter.ViewHolder holder = (ListRowPresenter.ViewHolder) browse.getRowsFragment().getRowViewHolder(row);
        holder.getItemViewHolder(item).view.performClick();
        host.settle();
    }

    protected Activity launch() {
        return host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
    }

    /** Signs in on the login screen with the user's password. */
    protected void signIn(String email, String password) {
        Activity main = host.top();
        ((TextView) main.findViewById(R.id.email_entry)).setText(email);
        ((TextView) main.findViewById(R.id.mobileEntry)).setText(password);
        main.findViewById(R.id.logInButton).performClick();
    }

    /** Signs the user in from the start and waits until the home screen shows. */
    protected HomeActivity home(String email) {
        launch();
        signIn(email, password(email));
        HomeActivity home = host.waitForScreen(HomeActivity.class, WAIT);
        // Waits for the home content as well, not just the activity.
        host.waitFor(() -> shown() instanceof org.landeren.tvusb.fragments.HomeFragment, WAIT);
        return home;
    }

    /** The fragment on the home screen's content area. */
    protected Fragment shown() {
        Activity top = host.top();
        // Null whenever another screen is on top, so instanceof checks on it fail.
        return top instanceof HomeActivity ? top.getFragmentManager().findFragmentById(R.id.fragmentLayout) : null;
    }

    protected String text(int id) {
        View view = host.top().findViewById(id);
        // Null when the top screen has no such view.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    protected String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
