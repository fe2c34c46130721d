package org.landeren.tvusb.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the app's backend web service, which can't be had here. It answers the calls the
 * app makes (a POST of inputValue=<url-encoded JSON> whose MethodName picks the call) from its own
 * data file, stubs/data.json, and keeps users, sessions, favourites and billing in memory. It also
 * serves the files the app fetches: solid-colour PNG images made on request, HLS playlists whose
 * one segment is stubs/segment.ts (beside the data file), the world-TV M3U playlist, APK-like
 * files, a settings zip and the update file. Every URL it hands out is built from its own address.
 *
 * Billing (balance, charge codes, plans) is a stand-in that answers unpaid: a new user has no
 * balance and no plan. Only a test's own Java call (giveBalance, addChargeCode) can change that;
 * neither is reachable over HTTP.
 *
 * Settings (system properties): tvusb.stub.host (127.0.0.1), tvusb.stub.port (8080),
 * tvusb.stub.data (stubs/data.json), tvusb.stub.version and tvusb.stub.forceUpdate (to offer an
 * update).
 */
public class Backend {

    public static final String PATH = "/UI/webservice/index.php";
    private static final String[] CATEGORY_NAMES = {"2", "5", "6", "7", "8"};

    private final JsonObject mData;
    private final byte[] mSegment;
    private final HttpServer mServer;
    private final String mBase;
    private String mVersion;
    private boolean mForceUpdate;

    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, Long> mChargeCodes = new HashMap<>();
    private final List<String> mMails = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final Random mRandom = new Random();

    private static class User {
        String email, password, token, address;
        long registered, balance, planExpires;
        String planId;
        Set<String> favourites = new LinkedHashSet<>();
    }

    public Backend(String host, int port, File dataFile) throws IOException {
        mData = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        mVersion = mData.get("version").getAsString();
        mSegment = Files.readAllBytes(new File(dataFile.getParentFile(), "segment.ts").toPath());
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mBase = "http://" + host + ":" + mServer.getAddress().getPort();
        mServer.createContext(PATH, this::handleCall);
        mServer.createContext("/files/", this::handleFile);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(System.getProperty("tvusb.stub.host", "127.0.0.1"),
                Integer.getInteger("tvusb.stub.port", 8080),
                new File(System.getProperty("tvusb.stub.data", "stubs/data.json")));
        backend.setAppVersion(System.getProperty("tvusb.stub.version", backend.mVersion),
                Boolean.getBoolean("tvusb.stub.forceUpdate"));
        backend.start();
        System.out.println("Backend stand-in listening at " + backend.getAddress());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The address the app posts to, for MainActivity.SERVER_ADDRESS. */
    public String getAddress() {
        return mBase + PATH;
    }

    public void setAppVersion(String version, boolean force) {
        mVersion = version;
        mForceUpdate = force;
    }

    /** Every call and file request received so far, as "MethodName" or the file's path. */
    public List<String> getRequests() {
        return mRequests;
    }

    /** The mails sent so far, one line each: "To: <email> Password: <password>". */
    public List<String> getMails() {
        return mMails;
    }

    /** Test-only billing: gives the user a balance. */
    public synchronized void giveBalance(String email, long amount) {
        mUsers.get(email).balance += amount;
    }

    /** Test-only billing: makes a charge code worth the amount. */
    public synchronized void addChargeCode(String code, long amount) {
        mChargeCodes.put(code, amount);
    }

    // ---------------------------------------------------------------- the web service

    private void handleCall(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject reply;
        String method = "";
        try {
            String value = body.startsWith("inputValue=") ? body.substring("inputValue=".length()) : body;
            JsonObject request = JsonParser.parseString(URLDecoder.decode(value, "UTF-8")).getAsJsonObject();
            method = text(request, "MethodName");
            mRequests.add(method);
            reply = answer(method, request, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (RuntimeException e) {
            reply = error("-100");
        }
        log(method + " -> " + reply.get("ErrorCode").getAsString());
        send(exchange, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JsonObject answer(String method, JsonObject request, String address) {
        switch (method) {
            case "GetAppVersion": {
                JsonObject value = new JsonObject();
                value.addProperty("Version", mVersion);
                value.addProperty("ForceUpdate", mForceUpdate ? "1" : "0");
                value.addProperty("URL", mBase + "/files/update/tvusb.apk");
                return ok(value, 0);
            }
            case "GetServerTime":
                return ok(new JsonPrimitive(System.currentTimeMillis() / 1000), 0);
            case "RegisterUser":
                return register(text(request, "Identifier"));
            case "Login":
                return login(text(request, "UserName"), text(request, "Password"),
                        "1".equals(text(request, "IsConfirmed")), address);
            case "About": {
                JsonObject value = mData.getAsJsonObject("about").deepCopy();
                value.addProperty("Logo", image("logo"));
                return ok(value, 0);
            }
            case "GetSalePlans":
                return salePlans();
            case "GetValueByMetadataID": {
                String key = "8".equals(text(request, "MetadataID")) ? "movieGenres" : "tvGenres";
                JsonArray value = new JsonArray();
                for (JsonElement genre : mData.getAsJsonArray(key)) {
                    JsonObject item = new JsonObject();
                    item.add("Title", genre);
                    value.add(item);
                }
                return ok(value, 1);
            }
            default:
                break;
        }
        User user = mTokens.get(text(request, "TokenID"));
        if (user == null) {
            return error("-32");
        }
        switch (method) {
            case "Welcome":
                return ok(new JsonPrimitive("1"), 0);
            case "LogOut":
                mTokens.remove(user.token);
                user.token = null;
                return ok(new JsonPrimitive("1"), 0);
            case "GetUserPlan":
                return userPlan(user);
            case "GetHome":
                return home(user);
            case "ContentRequest":
                return contentRequest(user, request);
            case "GetFavoriteByContentSubCategory": {
                List<JsonObject> items = new ArrayList<>();
                for (JsonObject item : items(text(request, "ContentSubCategoryID"), user)) {
                    if (user.favourites.contains(item.getAsJsonObject("ContentInfo").get("ContentID").getAsString())) {
                        items.add(item);
                    }
                }
                return page(items, request);
            }
            case "AddToFavorite":
                user.favourites.add(text(request, "ContentID"));
                return ok(new JsonPrimitive("1"), 0);
            case "RemoveFavorite":
                user.favourites.remove(text(request, "ContentID"));
                return ok(new JsonPrimitive("1"), 0);
            case "GetUserCredit":
                return ok(new JsonPrimitive(String.valueOf(user.balance)), 0);
            case "Charge": {
                Long amount = mChargeCodes.remove(text(request, "Code"));
                if (amount == null) {
                    return error("-27");
                }
                user.balance += amount;
                return ok(new JsonPrimitive(String.valueOf(user.balance)), 0);
            }
            case "BuySalePlan":
                return buyPlan(user, text(request, "SalePlanID"));
            default:
                return error("-100");
        }
    }

    private JsonObject register(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            return error("-2");
        }
        User user = mUsers.get(email);
        if (user == null) {
            user = new User();
            user.email = email;
            user.registered = System.currentTimeMillis() / 1000;
            mUsers.put(email, user);
        }
        user.password = String.valueOf(100000 + mRandom.nextInt(900000));
        String mail = "To: " + email + " Password: " + user.password;
        mMails.add(mail);
        log("mail " + mail);
        return ok(new JsonPrimitive("1"), 0);
    }

    /**
     * A user has one session. A sign-in from the address that holds it replaces it; one from
     * another address answers -57 until it is confirmed, and then ends the other session.
     */
    private JsonObject login(String email, String password, boolean confirmed, String address) {
        User user = mUsers.get(email);
        if (user == null || !user.password.equals(password)) {
            return error("-1");
        }
        if (user.token != null && !address.equals(user.address) && !confirmed) {
            return error("-57");
        }
        mTokens.remove(user.token);
        user.token = UUID.randomUUID().toString();
        user.address = address;
        mTokens.put(user.token, user);
        JsonObject reply = ok(new JsonPrimitive(user.token), 0);
        JsonObject addInfo = new JsonObject();
        addInfo.addProperty("AddInfoMessage", email.substring(0, email.indexOf('@')));
        // The plan's expiry in seconds; with no plan, a past time (the registration).
        addInfo.addProperty("AddInfoValue", planRuns(user) ? user.planExpires : user.registered);
        reply.add("AddInfo", addInfo);
        return reply;
    }

    private boolean planRuns(User user) {
        return user.planId != null && user.planExpires > System.currentTimeMillis() / 1000;
    }

    private JsonArray plan(String id) {
        for (JsonElement plan : mData.getAsJsonArray("plans")) {
            if (id.equals(planId(plan.getAsJsonArray()))) {
                return plan.getAsJsonArray();
            }
        }
        return null;
    }

    private static String planId(JsonArray plan) {
        return "plan-" + plan.get(0).getAsString().toLowerCase();
    }

    private JsonObject salePlans() {
        JsonArray value = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("plans")) {
            JsonArray plan = element.getAsJsonArray();
            JsonObject item = new JsonObject();
            item.addProperty("ID", planId(plan));
            item.addProperty("URL", image(planId(plan)));
            item.add("Price", plan.get(1));
            item.add("Duration", plan.get(2));
            value.add(item);
        }
        return ok(value, 1);
    }

    private JsonObject userPlan(User user) {
        if (!planRuns(user)) {
            return error("-56");
        }
        JsonArray plan = plan(user.planId);
        JsonObject value = new JsonObject();
        value.addProperty("SalePlanID", user.planId);
        value.add("SalePlanTitle", plan.get(0));
        value.addProperty("ExpiresOn", new SimpleDateFormat("yyyy-MM-dd").format(new Date(user.planExpires * 1000)));
        JsonArray details = new JsonArray();
        JsonObject access = plan.get(3).getAsJsonObject();
        for (String category : CATEGORY_NAMES) {
            if (access.has(category)) {
                JsonObject detail = new JsonObject();
                detail.addProperty("ContentCategoryID", category);
                detail.add("IsFree", access.get(category));
                details.add(detail);
            }
        }
        value.add("SalePlanDetails", details);
        return ok(value, 0);
    }

    private JsonObject buyPlan(User user, String planId) {
        JsonArray plan = plan(planId);
        if (plan == null) {
            return error("-16");
        }
        if (planRuns(user)) {
            return error("-41");
        }
        long price = plan.get(1).getAsLong();
        if (user.balance < price) {
            return error("-28");
        }
        user.balance -= price;
        user.planId = planId;
        user.planExpires = System.currentTimeMillis() / 1000 + plan.get(2).getAsLong() * 24 * 3600;
        return ok(new JsonPrimitive("1"), 0);
    }

    private JsonObject home(User user) {
        JsonObject value = new JsonObject();
        value.add("Movies", first(items("2", user), 5));
        value.add("LiveTvs", first(items("15", user), 5));
        JsonArray photos = new JsonArray();
        for (int i = 0; i < mData.get("slides").getAsInt(); i++) {
            photos.add(image("slide-" + i));
        }
        value.add("Photo", photos);
        return ok(value, 1);
    }

    private static JsonArray first(List<JsonObject> items, int count) {
        JsonArray array = new JsonArray();
        for (int i = 0; i < items.size() && i < count; i++) {
            array.add(items.get(i));
        }
        return array;
    }

    private JsonObject contentRequest(User user, JsonObject request) {
        String category = text(request, "ContentSubcategoryID");
        if ("20".equals(category) || "22".equals(category)) {
            JsonObject link = new JsonObject();
            JsonArray files = new JsonArray();
            files.add(file("world", "world.m3u", mBase + "/files/world.m3u", "14"));
            link.add("ContentFileInfo", files);
            JsonArray value = new JsonArray();
            value.add(link);
            return ok(value, 1);
        }
        String genre = text(request, "MetadataValue");
        String title = text(request, "Title");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : items(category, user)) {
            if (genre != null && !genre.equals(item.get("Genre").getAsString())) {
                continue;
            }
            String itemTitle = item.getAsJsonObject("ContentInfo").get("ContentTitle").getAsString();
            if (title != null && !itemTitle.toLowerCase().contains(title.toLowerCase())) {
                continue;
            }
            items.add(item);
        }
        return page(items, request);
    }

    private JsonObject page(List<JsonObject> items, JsonObject request) {
        int size = Integer.parseInt(text(request, "PageSize"));
        String pageNo = text(request, "PageNo");
        int page = pageNo == null || pageNo.isEmpty() ? 0 : Integer.parseInt(pageNo);
        JsonArray value = new JsonArray();
        for (int i = page * size; i < items.size() && i < (page + 1) * size; i++) {
            JsonObject item = items.get(i).deepCopy();
            item.remove("Genre");
            value.add(item);
        }
        return ok(value, (items.size() + size - 1) / size);
    }

    /** The items of a content subcategory (2 movies, 17 series, 15 TV, 21 apps), as the app reads them. */
    private List<JsonObject> items(String category, User user) {
        List<JsonObject> items = new ArrayList<>();
        if ("2".equals(category)) {
            int n = 0;
            for (JsonElement element : mData.getAsJsonArray("movies")) {
                JsonArray movie = element.getAsJsonArray();
                String id = "movie-" + (++n);
                JsonArray files = new JsonArray();
                files.add(file(id + "-h", "horizontal", image(id + "-h"), "1"));
                files.add(file(id + "-v", "vertical", image(id + "-v"), "2"));
                files.add(file(id + "-p", "poster", image(id + "-p"), "4"));
                files.add(file(id + "-m", "movie", stream(id), "5"));
                items.add(item(id, movie, files, user, "8"));
            }
        } else if ("17".equals(category)) {
            int n = 0;
            for (JsonElement element : mData.getAsJsonArray("series")) {
                JsonArray series = element.getAsJsonArray();
                String id = "series-" + (++n);
                JsonArray files = new JsonArray();
                String[] images = {"h", "v", "t", "p"};
                for (int i = 0; i < images.length; i++) {
                    JsonObject image = file(id + "-" + images[i], images[i], image(id + "-" + images[i]), String.valueOf(i + 1));
                    image.addProperty("GroupPartTitle", "0");
                    image.addProperty("PartNumber", "0");
                    files.add(image);
                }
                JsonArray seasons = series.get(5).getAsJsonArray();
                for (int s = 1; s <= seasons.size(); s++) {
                    for (int e = 1; e <= seasons.get(s - 1).getAsInt(); e++) {
                        String episode = id + "-s" + s + "e" + e;
                        for (String[] kind : new String[][]{{"1", image(episode)}, {"5", stream(episode)}}) {
                            JsonObject part = file(episode + "-" + kind[0], "episode " + e, kind[1], kind[0]);
                            part.addProperty("GroupPartTitle", String.valueOf(s));
                            part.addProperty("PartNumber", String.valueOf(e));
                            files.add(part);
                        }
                    }
                }
                items.add(item(id, series, files, user, "8"));
            }
        } else if ("15".equals(category)) {
            int n = 0;
            for (JsonElement element : mData.getAsJsonArray("channels")) {
                JsonArray channel = element.getAsJsonArray();
                String id = "tv-" + (++n);
                JsonArray files = new JsonArray();
                files.add(file(id + "-t", "tile", image(id + "-t"), "3"));
                files.add(file(id + "-s", "stream", stream(id), "14"));
                items.add(item(id, channel, files, user, "27"));
            }
        } else if ("21".equals(category)) {
            int n = 0;
            for (JsonElement element : mData.getAsJsonArray("apps")) {
                JsonArray app = element.getAsJsonArray();
                String id = "app-" + (++n);
                JsonArray files = new JsonArray();
                files.add(file(id + "-t", "tile", image(id + "-t"), "3"));
                files.add(file(id + "-f", "file", mBase + "/files/apps/" + id + "." + app.get(1).getAsString(), "5"));
                JsonArray row = new JsonArray();
                row.add(app.get(0));
                row.add("");
                items.add(item(id, row, files, user, "8"));
            }
        }
        return items;
    }

    /** row: title, genre, then year, country and director where the data has them. */
    private static JsonObject item(String id, JsonArray row, JsonArray files, User user, String genreId) {
        JsonObject info = new JsonObject();
        info.addProperty("ContentID", id);
        info.add("ContentTitle", row.get(0));
        info.addProperty("IsBought", false);
        info.addProperty("IsFavorite", user.favourites.contains(id));
        info.addProperty("Price", "0");
        JsonArray meta = new JsonArray();
        meta.add(meta("1", row.get(0).getAsString()));
        meta.add(meta(genreId, row.get(1).getAsString()));
        if (row.size() > 4) {
            meta.add(meta("10", row.get(2).getAsString()));
            meta.add(meta("25", row.get(3).getAsString()));
            meta.add(meta("4", row.get(4).getAsString()));
            meta.add(meta("3", row.get(0).getAsString() + ", a " + row.get(1).getAsString().toLowerCase()
                    + " from " + row.get(3).getAsString() + " (" + row.get(2).getAsString() + ")."));
        }
        JsonObject item = new JsonObject();
        item.add("ContentInfo", info);
        item.add("ContentFileInfo", files);
        item.add("ContentMetaData", meta);
        item.add("Genre", row.get(1));
        return item;
    }

    private static JsonObject meta(String id, String value) {
        JsonObject meta = new JsonObject();
        meta.addProperty("MetadataID", id);
        meta.addProperty("Value", value);
        return meta;
    }

    private static JsonObject file(String id, String title, String address, String type) {
        JsonObject file = new JsonObject();
        file.addProperty("ID", id);
        file.addProperty("ContentFileTitle", title);
        file.addProperty("VodAddress", address);
        file.addProperty("UsageID", "1");
        file.addProperty("ContentTypeID", type);
        return file;
    }

    private String image(String key) {
        return mBase + "/files/img/" + key + ".png";
    }

    private String stream(String key) {
        return mBase + "/files/hls/" + key + ".m3u8";
    }

    private static JsonObject ok(JsonElement value, int pages) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", true);
        reply.addProperty("ErrorCode", "0");
        reply.add("Value", value);
        reply.addProperty("PagesCount", pages);
        reply.add("AddInfo", new JsonObject());
        return reply;
    }

    private static JsonObject error(String code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", false);
        reply.addProperty("ErrorCode", code);
        reply.add("Value", JsonNull.INSTANCE);
        reply.addProperty("PagesCount", 0);
        reply.add("AddInfo", new JsonObject());
        return reply;
    }

    /** A request's value as text, whether sent as a string or a number; null when absent. */
    private static String text(JsonObject request, String key) {
        JsonElement element = request.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // ---------------------------------------------------------------- files

    private void handleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        mRequests.add(path);
        String name = path.substring(path.lastIndexOf('/') + 1);
        String key = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (path.startsWith("img/")) {
            send(exchange, "image/png", png(key));
        } else if (path.startsWith("hls/")) {
            // segment.ts is 4 seconds long: a grey picture with silent audio.
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n"
                    + mBase + "/files/seg/" + key + ".ts\n#EXT-X-ENDLIST\n";
            send(exchange, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("seg/")) {
            send(exchange, "video/mp2t", mSegment);
        } else if (path.equals("world.m3u")) {
            send(exchange, "audio/x-mpegurl", worldPlaylist().getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".zip")) {
            send(exchange, "application/zip", settingsZip());
        } else if (name.endsWith(".apk")) {
            send(exchange, "application/vnd.android.package-archive", apk(key));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private String worldPlaylist() {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (Map.Entry<String, JsonElement> country : mData.getAsJsonObject("world").entrySet()) {
            for (JsonElement channel : country.getValue().getAsJsonArray()) {
                String key = "world-" + channel.getAsString().toLowerCase().replace(' ', '-');
                m3u.append("#EXTINF:-1 tvg-name=\"").append(channel.getAsString())
                        .append("\" tvg-logo=\"").append(image(key))
                        .append("\" group-title=\"").append(country.getKey()).append("\",")
                        .append(channel.getAsString()).append('\n')
                        .append(stream(key)).append('\n');
            }
        }
        return m3u.toString();
    }

    /** A solid image whose colour follows from the key, so each item's picture differs. */
    private static byte[] png(String key) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = (key.hashCode() & 0x7f7f7f) + 0x303030;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A zip archive, as an APK is, holding a manifest line that names the file. */
    private static byte[] apk(String key) throws IOException {
        return zip(new String[][]{{"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nName: " + key + "\n"}});
    }

    /** The Kodi settings the apps screen unpacks into Kodi's folder. */
    private static byte[] settingsZip() throws IOException {
        return zip(new String[][]{
                {"userdata/advancedsettings.xml", "<advancedsettings><cache><memorysize>52428800</memorysize></cache></advancedsettings>\n"},
                {"userdata/sources.xml", "<sources><video><default pathversion=\"1\"></default></video></sources>\n"}});
    }

    private static byte[] zip(String[][] entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }
}
