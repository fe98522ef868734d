/*
 * Replacement for the publishing server, for runs and tests (no registry serves the real one).
 * A small HTTP server on localhost (JDK com.sun.net.httpserver) that serves every call the app makes
 * (shared/reference/api.md) from the made-up data under stubs/server/data, computing each answer
 * from the request, those files and what it keeps in memory: users, sessions, downloads, orders,
 * in-app subscriptions, stored profiles, push tokens, reports and error reports.
 *
 * By hand: see README.md (stubs). In a JVM: PublishingServer s = PublishingServer.start(8765, dir); ... s.stop();
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PublishingServer {

    public static final int DEFAULT_PORT = 8765;
    /** Relative to the project root, Maven's working directory. */
    public static final File DEFAULT_DATA = new File("stubs/server/data");

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One answer: status, content type and body (sent with a numeric Content-Length, never chunked). */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** Ends a call with an HTTP error: 404 unknown path or id, 400 bad value, 403 not paid for. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        final int id;
        final Map<String, JsonElement> profiles = new LinkedHashMap<String, JsonElement>();
        int credits;
        String email, firstName, lastName;

        User(int id) {
            this.id = id;
        }
    }

    static final class Session {
        final int id, userId;
        /** Set by a Validate_Subscription that found a subscription (an account's, or an in-app one). */
        int subscriptionId;

        Session(int id, int userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    static final class Download {
        int id, userId, contentPackageId;
        boolean onCredit;
        String status = "authorized";
    }

    static final class Order {
        int id, userId, contentPackageId;
        String method;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final ServerData data;

    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private final Map<Integer, Download> downloads = new HashMap<Integer, Download>();
    private final Map<Integer, Order> orders = new HashMap<Integer, Order>();
    /** In-app (GOOGLE) subscription id -> user id. */
    private final Map<Integer, Integer> inAppSubscriptions = new HashMap<Integer, Integer>();
    /** "userId:contentPackageId" of every download handed out: that user may fetch the issue's pages. */
    private final Set<String> grants = new HashSet<String>();
    private final List<String> calls = new ArrayList<String>();
    private final List<String> pushTokens = new ArrayList<String>();
    private final List<String> receipts = new ArrayList<String>();
    private final List<String> openReports = new ArrayList<String>();
    private final List<String> errorReports = new ArrayList<String>();
    private final List<String> advertTracks = new ArrayList<String>();
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    private int nextUser = 101, nextSession = 9001, nextDownload = 801, nextOrder = 601, nextSubscription = 7101;
    /** How OpenSession answers (see answerSessions). */
    private String sessionRefusal;
    private boolean forceUpdate, askForUpdate;

    private PublishingServer(int port, File dataDir) throws IOException {
        data = new ServerData(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "publishing-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh state on localhost:port, serving the data of dataDir. */
    public static PublishingServer start(int port, File dataDir) throws IOException {
        return new PublishingServer(port, dataDir);
    }

    public static PublishingServer start() throws IOException {
        return start(DEFAULT_PORT, DEFAULT_DATA);
    }

    /** Stops at once and frees the port; a new start() may follow in the same JVM. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Arguments: [port] [data dir]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = args.length > 1 ? new File(args[1]) : DEFAULT_DATA;
        start(port, dir);
        System.out.println("Publishing-server replacement on http://localhost:" + port + "/ (data " + dir.getAbsolutePath() + ")");
    }

    // What a test can read: the calls that arrived and what they left behind.

    /** Every call as "METHOD /path?query" as sent (double slashes kept), in order of arrival. */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** Registered push tokens as "userId/token/deviceId/type" (userId 0 and type "" for the short form). */
    public synchronized List<String> pushTokens() {
        return new ArrayList<String>(pushTokens);
    }

    /** Push receipts (NotificationReceived message ids). */
    public synchronized List<String> receipts() {
        return new ArrayList<String>(receipts);
    }

    /** The profiles a user stored, by key (Values as sent: true/false or a download token). */
    public synchronized Map<String, String> profiles(int userId) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        User u = users.get(userId);
        if (u != null) for (Map.Entry<String, JsonElement> e : u.profiles.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
        return map;
    }

    /** reportOpenNewspaper calls as "userId/sessionId/contentPackageId/PDF|TO". */
    public synchronized List<String> openReports() {
        return new ArrayList<String>(openReports);
    }

    /** LogError bodies as sent. */
    public synchronized List<String> errorReports() {
        return new ArrayList<String>(errorReports);
    }

    /** Advert ids whose tracker was fetched. */
    public synchronized List<String> advertTracks() {
        return new ArrayList<String>(advertTracks);
    }

    /** Download id -> its last state ("authorized", then what Confirm_Download sent). */
    public synchronized Map<Integer, String> downloadStates() {
        Map<Integer, String> map = new LinkedHashMap<Integer, String>();
        for (Download d : downloads.values()) map.put(d.id, d.status);
        return map;
    }

    /** What a test can set: OpenSession refuses with this ReturnCode (null: it opens sessions), and its AppData flags. */
    public synchronized void answerSessions(String refusal, boolean forceUpdate, boolean askForUpdate) {
        sessionRefusal = refusal;
        this.forceUpdate = forceUpdate;
        this.askForUpdate = askForUpdate;
    }

    // Transport

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            // from the request line as sent: java.net.URI reads "//Session/..." as a host name
            String target = ex.getRequestURI().toString();
            String raw = target.replaceAll("\\?.*", "").replaceAll("/+", "/");
            String path = raw.replaceAll("^/|/$", "");
            String[] p = path.isEmpty() ? new String[0] : path.split("/");
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), "UTF-8");
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
            Map<String, String> q = new HashMap<String, String>();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            synchronized (this) {
                calls.add(ex.getRequestMethod() + " " + target);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
            r = route(p, q, body, base);
        } catch (Fail f) {
            r = text(f.code, f.getMessage());
        } catch (RuntimeException e) {
            r = text(400, "Bad request: " + e);
        } catch (IOException e) {
            r = text(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.body.length == 0) {
            ex.sendResponseHeaders(r.code, -1);
        } else {
            ex.sendResponseHeaders(r.code, r.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(r.body);
            out.close();
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", bytes(s));
    }

    /** JSON; "{base}" in data strings becomes this server's address as the app called it. */
    static Reply json(JsonElement e, String base) {
        return new Reply(200, "application/json; charset=utf-8", bytes(GSON.toJson(e).replace("{base}", base)));
    }

    private static Reply xml(StringBuilder body) {
        return new Reply(200, "application/xml; charset=utf-8", bytes("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body));
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds a JSON object from key, value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e = v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString());
            o.add((String) kv[i], e);
        }
        return o;
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new Fail(404, "Not found");
        return a[i];
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : num(e.getAsString());
    }

    private static String str(JsonObject o, String key) {
        return ServerData.str(o, key);
    }

    private static String[] tail(String[] p, int from) {
        return from >= p.length ? new String[0] : Arrays.copyOfRange(p, from, p.length);
    }

    // Routing: p = path segments after the host (double slashes and an end slash ignored).

    private Reply route(String[] p, Map<String, String> q, String body, String base) throws IOException {
        String f = p.length > 0 ? p[0] : "";
        String[] a = tail(p, 1);
        if (f.equals("Session") && p.length > 3 && p[1].equals("SessionService.svc") && p[2].equals("json")) {
            return session(p[3], tail(p, 4), body, base);
        }
        if (f.equals("Data") && p.length > 2 && p[1].equals("DataService.svc")) return dataService(p[2], tail(p, 3), base);
        switch (f) {
            case "GetContentPackagePublications":
                return publications(num(arg(a, 0)));
            case "GetPublicationPages":
            case "GetPublicationPageContent":
            case "GetPublicationContentItems":
            case "GetPublicationPageContentItem":
                return replicaXml(f, num(arg(a, 0)), a.length > 3 ? a[3] : null, base);
            case "preview":
                return preview(num(arg(a, 0)), num(arg(a, 1)), num(arg(a, 2)), a.length > 5 ? a[5] : null);
            case "image":
            case "Image":
                return image(num(arg(a, 0)), num(arg(a, 1)), num(arg(a, 2)), a.length > 5 ? a[5] : null);
            case "HTMLZip":
                return htmlZip(num(arg(a, 0)), arg(a, 3));
            case "PublicationZip":
                // v2 names the publication: {cp}/{pub}/{version}/{session}/{user}
                return publicationZip(num(arg(a, 0)), a.length > 4 ? num(a[1]) : 0, a.length > 4 ? a[4] : arg(a, 3));
            case "reportOpenNewspaper.xhtml":
                synchronized (this) {
                    openReports.add(q.get("UserID") + "/" + q.get("SessionID") + "/" + q.get("contentpackageId") + "/" + q.get("publicatie"));
                }
                return text(200, "OK");
            case "SendPassword.xhtml":
                return sendPassword(q.get("email"));
            case "Reporting":
                if (a.length == 2 && a[0].equals("Errorhandling.svc") && a[1].equals("LogError")) {
                    synchronized (this) {
                        errorReports.add(body);
                    }
                    return json(obj("Status", "success"), base);
                }
                break;
            case "RegisterDeviceToken":
                return registerDeviceToken(a, base);
            case "MessageService":
                if (a.length == 3 && a[0].equals("web") && a[1].equals("NotificationReceived")) {
                    synchronized (this) {
                        receipts.add(a[2]);
                    }
                    return json(obj("Status", "success"), base);
                }
                break;
            case "advertise":
                return Adverts.reply(this, a, base);
            case "livenews":
                return liveNews(a, q, base);
            case "":
            case "faq":
            case "subscribe":
            case "video":
                return webPage(p.length == 2 && p[1].equals("done") ? "subscribe-done" : f.isEmpty() ? "home" : f);
            default:
                break;
        }
        throw new Fail(404, "Not found");
    }

    // Session service

    private synchronized Reply session(String function, String[] a, String body, String base) {
        JsonObject in = body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        switch (function) {
            case "OpenSession":
                return json(openSession(num(in, "UserId")), base);
            case "StoreUserProfiles": {
                User u = user(num(in, "UserId"));
                JsonArray list = in.has("UserProfiles") ? in.getAsJsonArray("UserProfiles") : new JsonArray();
                for (JsonElement e : list) u.profiles.put(str(e.getAsJsonObject(), "Key"), e.getAsJsonObject().get("Value"));
                return json(obj("Status", "success", "UserId", u.id, "UserProfiles", profileList(u, false)), base);
            }
            case "Request_Download":
                return json(requestDownload(in, base), base);
            case "Confirm_Download":
                return json(confirmDownload(in), base);
            case "Validate_Subscription":
                return json(validateSubscription(in), base);
            case "Request_Order":
                return json(requestOrder(in), base);
            case "Request_Subscription":
                return json(requestSubscription(in), base);
            case "UpdateUser": {
                // {user}/{session}/{email}/{first name}/{last name}/30
                User u = user(num(arg(a, 0)));
                String email = arg(a, 2);
                if (email.isEmpty()) return json(obj("ReturnCode", "error", "Credits", 0), base);
                if (u.email == null) u.credits += data.app.get("RegistrationCredits").getAsInt();
                u.email = email;
                u.firstName = arg(a, 3);
                u.lastName = arg(a, 4);
                return json(obj("ReturnCode", "ok", "Credits", u.credits), base);
            }
            case "GetProfilesByType": {
                JsonObject types = data.app.getAsJsonObject("ProfilesByType");
                JsonObject type = types.getAsJsonObject(arg(a, 0));
                JsonArray out = new JsonArray();
                if (type != null) {
                    for (JsonElement e : type.getAsJsonArray("Profiles")) {
                        JsonObject o = e.getAsJsonObject();
                        out.add(obj("ProfileId", o.get("ProfileId"), "Key", o.get("Key"), "Description", o.get("Description"), "ProfileType", type.get("ProfileType")));
                    }
                }
                return json(out, base);
            }
            default:
                throw new Fail(404, "Not found");
        }
    }

    /** The user with this id; id 0 or an unknown id makes one (a returning user keeps the id it has). */
    private User user(int id) {
        if (id == 0) {
            while (users.containsKey(nextUser)) nextUser++;
            id = nextUser++;
        }
        User u = users.get(id);
        if (u == null) {
            u = new User(id);
            users.put(id, u);
        }
        return u;
    }

    /** Stored profiles as [{"Key","Value"}]; for OpenSession the Regio value is the region's name. */
    private JsonArray profileList(User u, boolean regionNames) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : u.profiles.entrySet()) {
            JsonElement value = e.getValue();
            if (regionNames && e.getKey().equals("Regio")) {
                for (JsonElement r : data.app.getAsJsonObject("ProfileValues").getAsJsonArray("Regio")) {
                    if (str(r.getAsJsonObject(), "Value").equals(value.getAsString())) value = r.getAsJsonObject().get("Description");
                }
            }
            list.add(obj("Key", e.getKey(), "Value", value));
        }
        return list;
    }

    private JsonObject openSession(int userId) {
        if (sessionRefusal != null) return obj("ReturnCode", sessionRefusal);
        User u = user(userId);
        Session s = new Session(nextSession++, u.id);
        sessions.put(s.id, s);
        JsonArray titles = new JsonArray();
        for (String token : data.tokens) {
            ServerData.Issue is = data.issues(token, 1).get(0);
            titles.add(obj("DownloadToken", token, "LastContentPackage", obj("ContentPackageId", is.id,
                    "ThumbnailId", is.cover().id, "FrontList", frontList(is), "PublishTime", "/Date(" + is.date.getTime() + "+0000)/")));
        }
        JsonArray credits = new JsonArray();
        credits.add(obj("CreditTypeId", 1, "Credits", u.credits));
        credits.add(obj("CreditTypeId", 2, "Credits", 0));
        return obj("ReturnCode", null,
                "AppData", obj("ForceUpdate", forceUpdate, "AskForUpdate", askForUpdate),
                "SessionInfo", obj("SessionId", s.id, "UserId", u.id),
                "AppConfigData", obj("DefaultUrls", obj("ApiUrl", ""), "PublicationTitles", titles),
                "UserData", obj("Technical", false, "UserCredits", credits, "UserProfiles", profileList(u, true)),
                "ProductData", obj("ChannelSubscriptionProducts", data.app.get("ChannelSubscriptionProducts")));
    }

    /** The home front page of an issue with a tablet-optimized edition: that edition and its pictures (the slideshow). */
    private static JsonElement frontList(ServerData.Issue is) {
        ServerData.Pub to = is.pub("TabletOptimized");
        if (to == null) return null;
        JsonArray items = new JsonArray();
        for (ServerData.Page pg : to.pages)
            for (ServerData.Article a : pg.articles)
                for (ServerData.Img i : a.images) items.add(obj("ContentItemId", i.id, "ContentType", "image/front"));
        JsonArray pubs = new JsonArray();
        pubs.add(obj("PublicationId", to.id));
        return obj("ContentItems", items, "Publications", pubs);
    }

    /**
     * A free issue always goes through. A paid one needs: a session whose login holds a subscription
     * (PaymentMethod Subscription), an order of this user for the issue with a payment reference
     * (InApp), or a free download left on the user's credit (Free). Otherwise DownloadStatus "refused".
     */
    private JsonObject requestDownload(JsonObject in, String base) {
        ServerData.Issue is = data.issueById.get(num(in, "ContentPackageId"));
        if (is == null) return obj("Status", "failed", "StatusMessage", "Unknown issue");
        User u = user(num(in, "UserId"));
        Session s = sessions.get(num(in, "SessionId"));
        String method = str(in, "PaymentMethod");
        Order order = orders.get(num(in, "OrderId"));
        boolean paidOrder = method.equalsIgnoreCase("InApp") && order != null && order.userId == u.id
                && order.contentPackageId == is.id && !(str(in, "PaymentReference") + str(in, "PaymentConfirmationReference")).isEmpty();
        boolean onCredit = !is.free() && method.equals("Free") && u.credits > 0;
        boolean subscribed = method.equals("Subscription") && s != null && s.userId == u.id && s.subscriptionId != 0;
        if (!(is.free() || paidOrder || onCredit || subscribed)) {
            return obj("Status", "success", "DownloadStatus", "refused", "DownloadServer", "", "OrderID", 0, "DownloadID", 0);
        }
        Download d = new Download();
        d.id = nextDownload++;
        d.userId = u.id;
        d.contentPackageId = is.id;
        d.onCredit = onCredit;
        downloads.put(d.id, d);
        grants.add(u.id + ":" + is.id);
        return obj("Status", "success", "DownloadStatus", d.status, "DownloadServer", base, "OrderID", paidOrder ? order.id : 0, "DownloadID", d.id);
    }

    private JsonObject confirmDownload(JsonObject in) {
        Download d = downloads.get(num(in, "DownloadId"));
        if (d == null || d.userId != num(in, "UserId")) return obj("Status", "failed", "StatusMessage", "Unknown download");
        String status = str(in, "DownloadStatus");
        if (status.equals("confirmed") && d.onCredit && !d.status.equals("confirmed")) users.get(d.userId).credits--;
        d.status = status;
        return obj("Status", "success", "ContentPackageID", d.contentPackageId);
    }

    /** A login (Email, Password) against the accounts file, or an in-app subscription (SubscriptionType GOOGLE). */
    private JsonObject validateSubscription(JsonObject in) {
        Session s = sessions.get(num(in, "SessionId"));
        if (str(in, "SubscriptionType").equals("GOOGLE")) {
            int id = num(in, "SubscriptionId");
            Integer owner = inAppSubscriptions.get(id);
            if (owner == null || owner != num(in, "UserId")) return obj("Status", "failed", "StatusMessage", "E21");
            if (s != null) s.subscriptionId = id;
            return obj("Status", "success", "SubscriptionID", id, "SubscriptionType", "GOOGLE");
        }
        JsonObject acc = data.account(str(in, "Email"));
        if (acc == null || !str(acc, "Password").equals(str(in, "Password"))) {
            return obj("Status", "failed", "StatusMessage", "Wrong e-mail address or password");
        }
        if (s != null) s.subscriptionId = str(acc, "SubscriptionType").equals("none") ? 0 : num(acc, "SubscriptionID");
        return obj("Status", "success", "SubscriptionID", num(acc, "SubscriptionID"), "SubscriptionFirstName", str(acc, "FirstName"),
                "SubscriptionLastName", str(acc, "LastName"), "SubscriptionType", str(acc, "SubscriptionType"));
    }

    private JsonObject requestOrder(JsonObject in) {
        User u = user(num(in, "UserId"));
        String method = str(in, "PaymentMethod");
        boolean hasInApp = inAppSubscriptions.containsValue(u.id);
        if (method.equals("InAppRestoreSubscription")) {
            return obj("Status", "success", "OrderID", hasInApp ? newOrder(u, 0, method).id : 0, "Authorized", hasInApp);
        }
        if (!method.equals("InApp") && !method.equals("InAppSubscription")) {
            return obj("Status", "failed", "StatusMessage", "Unknown payment method");
        }
        int cp = num(in, "ContentPackageId");
        Order o = newOrder(u, cp, method);
        // Authorized: already paid for, so the app skips the store
        boolean paid = method.equals("InApp") ? grants.contains(u.id + ":" + cp) : hasInApp;
        return obj("Status", "success", "OrderID", o.id, "Authorized", paid);
    }

    private Order newOrder(User u, int cp, String method) {
        Order o = new Order();
        o.id = nextOrder++;
        o.userId = u.id;
        o.contentPackageId = cp;
        o.method = method;
        orders.put(o.id, o);
        return o;
    }

    /** An in-app subscription for an InAppSubscription order of this user that comes with a payment reference. */
    private JsonObject requestSubscription(JsonObject in) {
        Order o = orders.get(num(in, "OrderId"));
        int userId = num(in, "UserId");
        if (o == null || o.userId != userId || !o.method.equals("InAppSubscription")
                || (str(in, "PaymentReference") + str(in, "PaymentConfirmationReference")).isEmpty()) {
            return obj("Status", "failed", "StatusMessage", "No subscription order to pay");
        }
        int id = nextSubscription++;
        inAppSubscriptions.put(id, userId);
        Session s = sessions.get(num(in, "SessionId"));
        if (s != null) s.subscriptionId = id;
        return obj("Status", "success", "SubscriptionID", id, "SubscriptionType", "GOOGLE");
    }

    private Reply sendPassword(String email) {
        StringBuilder x = new StringBuilder("<SendPasswordResult>");
        if (email != null && data.account(email) != null) {
            x.append("<Status/><StatusMessage/>");
        } else {
            Xml.el(x, "Status", "failed");
            Xml.el(x, "StatusMessage", "This e-mail address is not known");
        }
        return xml(x.append("</SendPasswordResult>"));
    }

    /** {token}/{device} or {user}/{token}/{device}/false/true/{GCM|C2DM}. */
    private synchronized Reply registerDeviceToken(String[] a, String base) {
        if (a.length == 2) {
            pushTokens.add("0/" + a[0] + "/" + a[1] + "/");
            return json(obj("Status", "success"), base);
        }
        if (a.length == 6) {
            pushTokens.add(num(a[0]) + "/" + a[1] + "/" + a[2] + "/" + a[5]);
            return json(obj("Status", "success", "UserId", num(a[0])), base);
        }
        throw new Fail(404, "Not found");
    }

    synchronized void advertTracked(String id) {
        advertTracks.add(id);
    }

    // Data service

    private Reply dataService(String function, String[] a, String base) {
        switch (function) {
            case "GetContentPackageList": {
                // {token}/{user}/{how many}
                JsonArray list = new JsonArray();
                for (ServerData.Issue is : data.issues(arg(a, 0), num(arg(a, 2)))) list.add(issueEntry(is));
                return json(list, base);
            }
            case "GetProfileValues": {
                JsonElement values = data.app.getAsJsonObject("ProfileValues").get(arg(a, 0));
                if (values == null) throw new Fail(404, "No such profile");
                return json(values, base);
            }
            case "GetTeaserList":
                return json(teasers(num(arg(a, 0))), base);
            case "GetSharingTemplate": {
                JsonElement t = data.app.getAsJsonObject("SharingTemplates").get(arg(a, 0));
                if (t == null) throw new Fail(404, "No template for " + a[0]);
                // the template travels as a JSON string
                return json(obj("ReturnCode", "0", "SessionInfo", null, "ReturnMessage", GSON.toJson(t).replace("{base}", base)), base);
            }
            default:
                throw new Fail(404, "Not found");
        }
    }

    private static String isoDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
    }

    private JsonObject issueEntry(ServerData.Issue is) {
        JsonArray products = new JsonArray();
        products.add(obj("Channel", data.app.get("ChannelId"), "ProductReference", is.product, "Price", is.price));
        Date expires = new Date(is.date.getTime() + 365L * 24 * 3600 * 1000);
        return obj("ContentPackageId", is.id, "ThumbnailId", is.cover().id,
                "ContentPackageName", is.name + " " + new SimpleDateFormat("d MMMM yyyy", java.util.Locale.ENGLISH).format(is.date),
                "ContentPackageFormat", "daily", "Status", "available", "StoreProducts", products,
                "PublicationDate", isoDate(is.date), "ContentPackageExpirationDate", isoDate(expires));
    }

    /** One teaser per page of the live-news edition: its category and the picture of its first article. */
    private JsonObject teasers(int cp) {
        ServerData.Pub pub = data.toPub(cp);
        if (pub == null) throw new Fail(404, "No live news package " + cp);
        JsonArray pages = new JsonArray();
        for (ServerData.Page pg : pub.pages) {
            for (ServerData.Article art : pg.articles) {
                if (!art.images.isEmpty()) {
                    pages.add(obj("ArticleImageID", art.images.get(0).id, "Category", pg.category, "Position", pg.number,
                            "PublicationId", pub.id, "PublicationPageId", pg.id));
                    break;
                }
            }
        }
        return obj("ContentPackageId", cp, "Status", "success", "StatusMessage", null, "UpdateTime", isoDate(pub.issue.date), "TeaserPages", pages);
    }

    // Editions: publication lists and replica XML, pictures, zips

    /** Paid issues only for users who were handed a download of them (userId null: free issues only). */
    private synchronized void checkPaid(ServerData.Issue is, String userId) {
        if (!is.free() && (userId == null || !grants.contains(userId + ":" + is.id))) {
            throw new Fail(403, "Issue " + is.id + " is not paid for by user " + userId);
        }
    }

    private Reply publications(int cp) {
        ServerData.Issue is = data.issueById.get(cp);
        if (is == null) throw new Fail(404, "Unknown issue " + cp);
        StringBuilder x = new StringBuilder("<ArrayOfContentPackagePublication>");
        for (ServerData.Pub p : is.pubs) {
            x.append("<ContentPackagePublication>");
            Xml.el(x, "ContentPackageID", cp);
            Xml.el(x, "PublicationID", p.id);
            Xml.el(x, "PublicationName", p.name);
            Xml.el(x, "PublicationType", p.type);
            Xml.el(x, "PublicationPosition", p.position);
            Xml.el(x, "ThumbnailPublicationPageID", p.pages.get(0).id);
            Xml.el(x, "ImagesAvailable", "true");
            Xml.el(x, "TextAvailable", "true");
            Xml.el(x, "DownloadOptional", p.optional);
            Xml.el(x, "NumberOfPages", p.pages.size());
            Xml.el(x, "PublicationTitleFormat", p.format);
            x.append("</ContentPackagePublication>");
        }
        return xml(x.append("</ArrayOfContentPackagePublication>"));
    }

    private Reply replicaXml(String function, int pubId, String userId, String base) {
        ServerData.Pub p = data.pubById.get(pubId);
        if (p == null || p.folder != null) throw new Fail(404, "No replica publication " + pubId);
        checkPaid(p.issue, userId);
        switch (function) {
            case "GetPublicationPages":
                return xml(Xml.pages(p));
            case "GetPublicationPageContent":
                return xml(Xml.zones(p));
            case "GetPublicationContentItems":
                return xml(new StringBuilder(Xml.contents(p).toString().replace("{base}", base)));
            default:
                return xml(Xml.enrichments(p));
        }
    }

    private static int size(int requested, int whenZero) {
        return requested <= 0 ? whenZero : Math.min(requested, 4000);
    }

    private Reply preview(int w, int h, int pageId, String userId) throws IOException {
        ServerData.Page pg = data.pageById.get(pageId);
        if (pg == null) throw new Fail(404, "Unknown page " + pageId);
        // the first page of a publication is its cover, free to see
        if (pg.number != 1) checkPaid(pg.pub.issue, userId);
        w = size(w, ServerData.PAGE_W);
        h = size(h, ServerData.PAGE_H);
        String key = "page:" + pageId + ":" + w + "x" + h;
        byte[] png = picture(key);
        if (png == null) png = picture(key, Pictures.page(w, h, pg));
        return new Reply(200, "image/png", png);
    }

    private Reply image(int w, int h, int id, String userId) throws IOException {
        ServerData.Img img = data.imgById.get(id);
        if (img == null) throw new Fail(404, "Unknown image " + id);
        checkPaid(img.article.page.pub.issue, userId);
        return new Reply(200, "image/png", picture(w, h, 640, 400, id, img.caption));
    }

    /** A plain picture (w, h of 0: the default size), drawn once per size. */
    byte[] picture(int w, int h, int defaultW, int defaultH, int id, String label) throws IOException {
        w = size(w, defaultW);
        h = size(h, defaultH);
        String key = "plain:" + id + ":" + w + "x" + h;
        byte[] png = picture(key);
        return png != null ? png : picture(key, Pictures.plain(w, h, id, label));
    }

    private synchronized byte[] picture(String key) {
        return pictures.get(key);
    }

    private synchronized byte[] picture(String key, byte[] png) {
        pictures.put(key, png);
        return png;
    }

    /** The reader (stubs/server/data/reader) of an issue that has a tablet-optimized edition. */
    private Reply htmlZip(int cp, String userId) throws IOException {
        ServerData.Pub p = data.toPub(cp);
        if (p == null) throw new Fail(404, "No tablet-optimized edition in " + cp);
        checkPaid(p.issue, userId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addFolder(zip, new File(data.dir, "reader"));
        zip.close();
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    /** The edition's folder (publication-*.json, publicationpage-*.json) plus a picture for every image it names (under two names). */
    private Reply publicationZip(int cp, int pubId, String userId) throws IOException {
        ServerData.Pub p = data.toPub(cp);
        if (p == null || (pubId != 0 && pubId != p.id)) throw new Fail(404, "No tablet-optimized edition " + pubId + " in " + cp);
        checkPaid(p.issue, userId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addFolder(zip, p.folder);
        for (ServerData.Page pg : p.pages) {
            for (ServerData.Article art : pg.articles) {
                for (ServerData.Img img : art.images) {
                    zip.putNextEntry(new ZipEntry("img-" + img.id + ".png"));
                    zip.write(picture(0, 0, 640, 400, img.id, img.caption));
                    zip.closeEntry();
                    // the name the tablet reader's image viewer opens
                    zip.putNextEntry(new ZipEntry("Image-0-0-" + img.id + ".jpg"));
                    zip.write(picture(0, 0, 640, 400, img.id, img.caption));
                    zip.closeEntry();
                }
            }
        }
        zip.close();
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    private static void addFolder(ZipOutputStream zip, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) throw new Fail(404, "No folder " + folder);
        Arrays.sort(files);
        for (File f : files) {
            if (!f.isFile()) continue;
            zip.putNextEntry(new ZipEntry(f.getName()));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
    }

    // Live news outside the FT screens, and web pages

    /** {app}/{version}/{category} (category "news": every article), or imageResize.xhtml?contentID=&maxWidth=&maxHeight=. */
    private Reply liveNews(String[] a, Map<String, String> q, String base) throws IOException {
        if (a.length == 1 && a[0].equals("imageResize.xhtml")) {
            ServerData.Article art = data.articleById.get(num(String.valueOf(q.get("contentID"))));
            if (art == null || art.images.isEmpty()) throw new Fail(404, "No picture for " + q.get("contentID"));
            ServerData.Img img = art.images.get(0);
            checkPaid(art.page.pub.issue, null);
            return new Reply(200, "image/png", picture(num(q.get("maxWidth")), num(q.get("maxHeight")), 290, 170, img.id, img.caption));
        }
        if (a.length != 3 || !a[0].equals(data.app.get("AppId").getAsString())) throw new Fail(404, "Not found");
        String category = a[2];
        ServerData.Issue latest = data.issues(data.app.get("LiveNewsToken").getAsString(), 1).get(0);
        ServerData.Pub pub = latest.pub("TabletOptimized");
        JsonArray items = new JsonArray();
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        for (ServerData.Page pg : pub.pages) {
            if (!category.equals("news") && !category.equalsIgnoreCase(pg.categoryId)) continue;
            for (ServerData.Article art : pg.articles) {
                Date at = new Date(latest.date.getTime() + items.size() * 15L * 60 * 1000);
                items.add(obj("hasImage", art.images.isEmpty() ? "0" : "1", "mwid", String.valueOf(art.contentId), "title", art.title,
                        "description", art.text, "textdescription", art.intro, "link", base, "pubDate", stamp.format(at)));
            }
        }
        return json(obj("items", obj("category", obj("item", items))), base);
    }

    private Reply webPage(String name) throws IOException {
        File f = new File(data.dir, "web/" + name + ".html");
        if (!f.isFile()) throw new Fail(404, "Not found");
        return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
    }
}
