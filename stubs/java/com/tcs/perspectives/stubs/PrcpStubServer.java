/*
 * PrcpStubServer: a stand-in for the app's server, for tests and tries on this machine.
 *
 * The real server (the JSON API behind base_url + R.string.sub_url_*) can't be had. This one runs on
 * the JDK's com.sun.net.httpserver at http://127.0.0.1:8089/prcp (base_url in
 * src/main/res/values/strings.xml) and answers exactly the calls the app makes: the CSRF token GET
 * (Basic auth, JSESSIONID and ROUTEID cookies) and the JSON POSTs, each of which needs an issued
 * X-CSRF-TOKEN or gets HTTP 403, but for the older post screen's {p_id, d_id} form (AuthorArticlesDetailsActivity),
 * keyed by the device id, which never had a token. Every answer is computed from stubs/data/prcp-data.json (made-up
 * content, read from the class path) and from the state the requests build: a uid per device,
 * accepted terms, preferences, bookmarks, likes, counters, read notifications, feedback and
 * analytics rows, all readable through the public methods below. It also serves the images, the
 * PDF and the share pages its links point to (GET {base}/media/NAME, {base}/share/ID).
 *
 * Tests and the start example run it in-process: new PrcpStubServer().start() ... stop().
 * Alone: java -cp <classes>:<android-all jar> com.tcs.perspectives.stubs.PrcpStubServer [port]
 */
package com.tcs.perspectives.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PrcpStubServer {
    public static final int PORT = 8089;
    public static final String PREFIX = "/prcp";
    private static final int PAGE = 10;

    /** The app's sub_url_* strings (keep in step with strings.xml), plus the literal /customsearch. */
    private static final Map<String, String> CALLS = new HashMap<>();
    static {
        String[] pairs = {"/token", "GET_CSRF_TOKEN", "/launch", "LAUNCH", "/disclaimer", "DISCLAIMER",
                "/privacy-policy", "PRIVACY_POLICY", "/accept-disclaimer", "ACCEPT_DISCLAIMER", "/menu-list", "menu_list",
                "/article-list", "GET_ARTICLE_LIST", "/article-detail", "GET_ARTICLE_DETAIL",
                "/article-detail-without-statics", "GET_ARTICLE_DETAIL_WITHOUT_STATICS", "/action-perform", "ACTION_PERFORM",
                "/author-list", "AUTHOR_LIST", "/all-authors", "fetchAllAuthors", "/author-details", "AUTHOR_DETAILS",
                "/preference-list", "GET_PREFERENCE_LIST", "/set-preference-list", "SET_PREFERENCE_LIST",
                "/notification-action", "NOTIFICATION_ACTION", "/read-notification", "read_notification",
                "/feedback", "feedback", "/store-feedback-new", "STORE_FEEDBACK_NEW", "/analytics-usage", "analytics_usage",
                "/customsearch", "customsearch"};
        for (int i = 0; i < pairs.length; i += 2) {
            CALLS.put(pairs[i], pairs[i + 1]);
        }
    }

    /** One device's account. */
    private static final class User {
        final int uid;
        final String deviceId;
        String notificationToken, version, model;
        boolean notify = true, accepted, feedbackGiven;
        final Set<Integer> preferences = new TreeSet<>();
        final List<String> bookmarks = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>(), read = new LinkedHashSet<>();

        User(int uid, String deviceId) {
            this.uid = uid;
            this.deviceId = deviceId;
        }
    }

    private final int port;
    private final String base;
    private final JSONObject data;
    private final Map<String, JSONObject> articles = new LinkedHashMap<>(), authors = new LinkedHashMap<>();
    private final Map<Integer, String> tagNames = new HashMap<>();
    /** Per article: likes, views, shares, downloads. */
    private final Map<String, int[]> counts = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, User> byDevice = new HashMap<>();
    private final Map<Integer, User> byUid = new LinkedHashMap<>();
    private final List<JSONObject> npsFeedback = new ArrayList<>(), contactMessages = new ArrayList<>(),
            analyticsRows = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> lastBodies = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 101;
    private boolean down, tokensRefused;
    private final Map<String, List<String>> spoiled = new HashMap<>();
    private final Map<String, Integer> failing = new HashMap<>();
    private final Map<String, List<Integer>> failingNext = new HashMap<>();
    private String latestVersion, minVersion;
    private HttpServer server;
    private ExecutorService executor;

    public PrcpStubServer() {
        this(PORT);
    }

    public PrcpStubServer(int port) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port + PREFIX;
        try {
            data = new JSONObject(new String(resource("/prcp-data.json"), StandardCharsets.UTF_8).replace("{base}", base));
            JSONArray list = data.getJSONArray("articles");
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                articles.put(a.getString("articleId"), a);
                counts.put(a.getString("articleId"), new int[]{a.optInt("likes"), a.optInt("views"), 0, 0});
            }
            list = data.getJSONArray("authors");
            for (int i = 0; i < list.length(); i++) {
                authors.put(list.getJSONObject(i).getString("authorId"), list.getJSONObject(i));
            }
            list = data.getJSONArray("menu");
            for (int i = 0; i < list.length(); i++) {
                JSONArray tags = list.getJSONObject(i).optJSONArray("submenu");
                for (int j = 0; tags != null && j < tags.length(); j++) {
                    tagNames.put(tags.getJSONObject(j).getInt("tagid"), tags.getJSONObject(j).getString("menu"));
                }
            }
            latestVersion = data.getJSONObject("app").getString("latestVersion");
            minVersion = data.getJSONObject("app").getString("minVersion");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/data/prcp-data.json: " + e, e);
        }
    }

    public static void main(String[] args) throws IOException {
        PrcpStubServer stub = new PrcpStubServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
        System.out.println("Stand-in server at " + stub.baseUrl() + " (Ctrl-C stops it)");
    }

    public synchronized PrcpStubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return base;
    }

    // ---- switches and state, for tests ----

    /** Downtime: every API reply (the token GET and all POSTs) becomes {"exceptionCode":"-11"}. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public synchronized boolean isDown() {
        return down;
    }

    /**
     * Spoils the next reply to a path such as "/token": its "success" becomes the given value, or
     * goes missing for null (a malformed reply). Each call spoils one more reply.
     */
    public synchronized void spoilNext(String path, String success) {
        spoiled.computeIfAbsent(path, p -> new ArrayList<>()).add(success);
    }

    /**
     * Fails the next reply to a path such as "/launch" with this HTTP status. Each call fails one
     * more reply.
     */
    public synchronized void failNext(String path, int status) {
        failingNext.computeIfAbsent(path, p -> new ArrayList<>()).add(status);
    }

    /** Answers every POST to a path such as "/store-feedback-new" with this HTTP error status; 0 ends it. */
    public synchronized void failPosts(String path, int status) {
        if (status == 0) {
            failing.remove(path);
        } else {
            failing.put(path, status);
        }
    }

    /** Adds an option to a menu group such as "3" (Industries): the drawer and the preference group offer it from then on. */
    public synchronized void addTag(String menuId, int tagId, String name) throws JSONException {
        menuGroup(menuId).getJSONArray("submenu").put(new JSONObject().put("tagid", String.valueOf(tagId)).put("menu", name));
        tagNames.put(tagId, name);
    }

    /** Refuses the token GET (401, as for wrong credentials) until called again with false. */
    public synchronized void refuseTokens(boolean refuse) {
        tokensRefused = refuse;
    }

    /** Forgets every issued CSRF token, so the next POST gets 403 and the app must fetch a new one. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The versions LAUNCH compares `ver` with: below min is a "force" upgrade, below latest a "soft" one. */
    public synchronized void setAppVersions(String latest, String min) {
        latestVersion = latest;
        minVersion = min;
    }

    /** Publishes an article given in the data file's form; every list it matches shows it from then on. */
    public synchronized void addArticle(JSONObject article) throws JSONException {
        articles.put(article.getString("articleId"), article);
        counts.put(article.getString("articleId"), new int[]{article.optInt("likes"), article.optInt("views"), 0, 0});
    }

    /** Withdraws an article from every list. */
    public synchronized void removeArticle(String articleId) {
        articles.remove(articleId);
    }

    /** Withdraws an author from the author lists. */
    public synchronized void removeAuthor(String authorId) {
        authors.remove(authorId);
    }

    /** Sends a notification given in the data file's form {unID, articleId, date}; the list and the unread count show it from then on. */
    public synchronized void addNotification(JSONObject notification) throws JSONException {
        data.getJSONArray("notifications").put(notification);
    }

    /** The uid assigned to a device at LAUNCH, or null. */
    public synchronized Integer uidOf(String deviceId) {
        User u = byDevice.get(deviceId);
        return u == null ? null : u.uid;
    }

    /** Bookmarked article ids of a uid, oldest first. */
    public synchronized List<String> bookmarks(int uid) {
        return byUid.containsKey(uid) ? new ArrayList<>(byUid.get(uid).bookmarks) : new ArrayList<>();
    }

    public synchronized Set<String> likes(int uid) {
        return byUid.containsKey(uid) ? new LinkedHashSet<>(byUid.get(uid).likes) : new LinkedHashSet<>();
    }

    /** Selected preference option ids of a uid. */
    public synchronized Set<Integer> preferences(int uid) {
        return byUid.containsKey(uid) ? new TreeSet<>(byUid.get(uid).preferences) : new TreeSet<>();
    }

    public synchronized boolean termsAccepted(int uid) {
        return byUid.containsKey(uid) && byUid.get(uid).accepted;
    }

    public synchronized boolean notificationsOn(int uid) {
        return byUid.containsKey(uid) && byUid.get(uid).notify;
    }

    /** unIDs of the notifications a uid has read. */
    public synchronized Set<String> readNotifications(int uid) {
        return byUid.containsKey(uid) ? new LinkedHashSet<>(byUid.get(uid).read) : new LinkedHashSet<>();
    }

    /** An article's counter: "likes", "views", "shares" or "downloads". */
    public synchronized int count(String articleId, String what) {
        int[] c = counts.get(articleId);
        return c == null ? 0 : c[List.of("likes", "views", "shares", "downloads").indexOf(what)];
    }

    /** NPS feedback received: {uid, rating, category, comment}. */
    public synchronized List<JSONObject> npsFeedback() {
        return new ArrayList<>(npsFeedback);
    }

    /** Contact-form messages, decrypted: {uid, username, emailId, feedback, consent}. */
    public synchronized List<JSONObject> contactMessages() {
        return new ArrayList<>(contactMessages);
    }

    /** Analytics rows: {uid, assetId, startTime, duration} or {uid, action, startTime}. */
    public synchronized List<JSONObject> analyticsRows() {
        return new ArrayList<>(analyticsRows);
    }

    /** Every request received, as "METHOD /path" (path after /prcp). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The last body POSTed to a path such as "/article-list", or null. */
    public synchronized String lastBody(String path) {
        return lastBodies.get(path);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String sub = path.startsWith(PREFIX + "/") ? path.substring(PREFIX.length()) : "";
            String call = CALLS.get(sub);
            boolean get = "GET".equals(ex.getRequestMethod());
            if (sub.startsWith("/media/") && get) {
                media(ex, sub.substring(7));
            } else if (sub.startsWith("/share/") && get) {
                sharePage(ex, sub.substring(7));
            } else if (call == null) {
                send(ex, 404, "text/plain", "Not found");
            } else if (get != call.equals("GET_CSRF_TOKEN")) {
                send(ex, 405, "text/plain", "Method not allowed");
            } else {
                byte[] body = readAll(ex.getRequestBody());
                api(ex, sub, call, new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain", "Stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    private synchronized void api(HttpExchange ex, String sub, String call, String body) throws IOException, JSONException {
        requests.add(ex.getRequestMethod() + " " + sub);
        if (!body.isEmpty()) {
            lastBodies.put(sub, body);
        }
        if (failingNext.containsKey(sub) && !failingNext.get(sub).isEmpty()) {
            send(ex, failingNext.get(sub).remove(0), "application/json; charset=utf-8", fail("Stand-in failure").toString());
        } else if (down) {
            send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("exceptionCode", "-11").toString());
        } else if (call.equals("GET_CSRF_TOKEN")) {
            token(ex);
        } else if (failing.containsKey(sub)) {
            send(ex, failing.get(sub), "application/json; charset=utf-8", fail("Stand-in failure").toString());
        } else if (!tokens.contains(ex.getRequestHeaders().getFirst("X-CSRF-TOKEN")) && !body.contains("\"p_id\"")) {
            send(ex, 403, "application/json; charset=utf-8", fail("Invalid or missing CSRF token").toString());
        } else {
            JSONObject req;
            try {
                req = new JSONObject(body.isEmpty() ? "{}" : body);
            } catch (JSONException e) {
                send(ex, 400, "application/json; charset=utf-8", fail("Body is not a JSON object").toString());
                return;
            }
            reply(ex, sub, answer(call, req));
        }
    }

    private void token(HttpExchange ex) throws IOException, JSONException {
        JSONObject c = data.getJSONObject("credentials");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (c.getString("user") + ":" + c.getString("password")).getBytes(StandardCharsets.UTF_8));
        if (tokensRefused || !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"prcp\"");
            send(ex, 401, "application/json; charset=utf-8", fail("Wrong credentials").toString());
            return;
        }
        String tok = hex(16);
        tokens.add(tok);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + hex(12).toUpperCase(Locale.ROOT) + "; Path=" + PREFIX + "; HttpOnly");
        ex.getResponseHeaders().add("Set-Cookie", "ROUTEID=.node1; Path=/");
        reply(ex, "/token", new JSONObject().put("success", "true").put("tok", tok));
    }

    private void reply(HttpExchange ex, String sub, JSONObject body) throws IOException, JSONException {
        List<String> spoil = spoiled.get(sub);
        if (spoil != null && !spoil.isEmpty()) {
            body.remove("success");
            body.putOpt("success", spoil.remove(0));
        }
        send(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    private void media(HttpExchange ex, String name) throws IOException {
        byte[] file = name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".") ? optResource("/prcp-media/" + name) : null;
        if (file == null) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("pdf") ? "application/pdf"
                : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, 200, type, file);
    }

    /** The page a share link opens in a browser. */
    private void sharePage(HttpExchange ex, String id) throws IOException, JSONException {
        JSONObject a;
        synchronized (this) {
            a = articles.get(id);
        }
        if (a == null) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body><p>This page is not available.</p></body></html>");
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + a.getString("title") + "</title></head><body><h1>"
                + a.getString("title") + "</h1><img src=\"" + a.getString("assetThumbnail") + "\"/>" + a.getString("description")
                + "</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    // ---- the calls ----

    private JSONObject answer(String call, JSONObject req) throws JSONException {
        switch (call) {
            case "LAUNCH":
                return launch(req);
            case "DISCLAIMER":
                return ok().put("data", data.getString("terms"));
            case "PRIVACY_POLICY":
                return ok().put("data", data.getString("privacy"));
            case "ACCEPT_DISCLAIMER":
                return acceptTerms(req);
            case "menu_list":
                return ok().put("menu", data.getJSONArray("menu"));
            case "GET_ARTICLE_LIST":
                return articleList(req);
            case "GET_ARTICLE_DETAIL":
                return req.has("p_id") ? postDetail(req) : detail(req, true);
            case "GET_ARTICLE_DETAIL_WITHOUT_STATICS":
                return detail(req, false);
            case "ACTION_PERFORM":
                return req.has("p_id") ? postAction(req) : action(req);
            case "AUTHOR_LIST":
            case "fetchAllAuthors":
                return authorList(req, call.equals("AUTHOR_LIST"));
            case "AUTHOR_DETAILS":
                return authorDetails(req);
            case "GET_PREFERENCE_LIST":
                return preferenceList(req);
            case "SET_PREFERENCE_LIST":
                return savePreferences(req);
            case "NOTIFICATION_ACTION":
                return notificationSwitch(req);
            case "read_notification":
                return readNotification(req);
            case "feedback":
                return nps(req);
            case "STORE_FEEDBACK_NEW":
                return contact(req);
            case "analytics_usage":
                return analytics(req);
            case "customsearch":
                return shareUrlLookup(req);
            default:
                return fail("Unknown call");
        }
    }

    /** Registers the device (a new uid the first time, the same uid after) and answers its account. */
    private JSONObject launch(JSONObject req) throws JSONException {
        String deviceId = req.optString("device_id");
        if (deviceId.isEmpty()) {
            return fail("device_id is missing");
        }
        User u = device(deviceId);
        u.notificationToken = req.optString("notification_token", u.notificationToken);
        u.version = req.optString("ver", u.version);
        u.model = req.optString("device_type", u.model);
        JSONObject app = data.getJSONObject("app");
        JSONObject d = new JSONObject().put("uid", u.uid).put("n_enabled", yn(u.notify)).put("d_accepted", yn(u.accepted))
                .put("pp_accepted", yn(u.accepted)).put("c_accepted", yn(u.accepted)).put("n_count", unread(u))
                .put("categoriesForFeedback", data.getJSONArray("feedbackCategories")).put("feedbackExists", u.feedbackGiven)
                .put("preferences_set", yn(!u.preferences.isEmpty()));
        String ver = req.optString("ver");
        if (!ver.isEmpty() && compareVersions(ver, minVersion) < 0) {
            d.put("upgrade_type", "force").put("upgrade_message", app.getString("forceMessage"));
        } else if (!ver.isEmpty() && compareVersions(ver, latestVersion) < 0) {
            d.put("upgrade_type", "soft").put("upgrade_message", app.getString("softMessage"));
        } else {
            d.put("upgrade_type", "none");
        }
        return ok().put("data", d);
    }

    private JSONObject acceptTerms(JSONObject req) throws JSONException {
        User u = user(req);
        if (u == null) {
            return fail("Unknown user");
        }
        u.accepted = true;
        return ok().put("message", "Terms accepted");
    }

    /** The lists, told apart by filterBy; pages of 10 from offset. */
    private JSONObject articleList(JSONObject req) throws JSONException {
        String by = req.optString("filterBy");
        String value = req.optString("filterValue");
        User u = user(req);
        List<JSONObject> found = new ArrayList<>();
        switch (by) {
            case "infocus":
                found.addAll(sortedByDate());
                break;
            case "videos":
            case "infographics":
                String category = by.equals("videos") ? "video" : "infographics";
                for (JSONObject a : sortedByDate()) {
                    if (a.getString("category").equals(category)) {
                        found.add(a);
                    }
                }
                break;
            case "mostpopular":
                found.addAll(sortedByDate());
                found.sort((x, y) -> counts.get(y.optString("articleId"))[1] - counts.get(x.optString("articleId"))[1]);
                break;
            case "readinglist":
                for (int i = u == null ? -1 : u.bookmarks.size() - 1; i >= 0; i--) {
                    found.add(articles.get(u.bookmarks.get(i)));
                }
                break;
            case "notifications":
                return page(notificationCards(), req.optInt("offset"));
            case "authorArticles":
                for (JSONObject a : sortedByDate()) {
                    if (strings(a.getJSONArray("authors")).contains(value)) {
                        found.add(a);
                    }
                }
                break;
            case "search":
                found.addAll(search(value));
                break;
            case "recommended":
                for (JSONObject a : sortedByDate()) {
                    if (u != null && tags(a).stream().anyMatch(u.preferences::contains)) {
                        found.add(a);
                    }
                }
                break;
            default:
                // A drawer tag: filterBy is the menu group's id, filterValue the tag id.
                JSONObject group = menuGroup(by);
                if (group == null || !hasTag(group, value)) {
                    return page(new ArrayList<>(), 0).put("success", "false").put("message", "Unknown filter " + by + "/" + value);
                }
                for (JSONObject a : sortedByDate()) {
                    if (tags(a).contains(Integer.parseInt(value))) {
                        found.add(a);
                    }
                }
        }
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject a : found) {
            cards.add(card(a));
        }
        return page(cards, req.optInt("offset"));
    }

    /** totalMatch: the cards on this page (a full page of 10 means "ask for the next"); totalArticles: all of them. */
    private JSONObject page(List<JSONObject> cards, int offset) throws JSONException {
        int from = Math.min(Math.max(offset, 0), cards.size());
        int to = Math.min(from + PAGE, cards.size());
        return ok().put("search_result", new JSONObject().put("totalMatch", String.valueOf(to - from))
                .put("totalArticles", String.valueOf(cards.size())).put("cards", new JSONArray(cards.subList(from, to))));
    }

    private List<JSONObject> notificationCards() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            list.add(all.getJSONObject(i));
        }
        list.sort((x, y) -> y.optString("date").compareTo(x.optString("date")));
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject n : list) {
            cards.add(card(articles.get(n.getString("articleId"))).put("unID", n.getString("unID")));
        }
        return cards;
    }

    private List<JSONObject> search(String query) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (words[0].isEmpty()) {
            return found;
        }
        for (JSONObject a : sortedByDate()) {
            StringBuilder text = new StringBuilder(a.getString("title") + " " + a.getString("description").replaceAll("<[^>]*>", " ")
                    + " " + a.getString("category"));
            for (int tag : tags(a)) {
                text.append(' ').append(tagNames.get(tag));
            }
            for (String id : strings(a.getJSONArray("authors"))) {
                text.append(' ').append(authors.get(id).getString("authorName"));
            }
            String hay = text.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                all &= hay.contains(w);
            }
            if (all) {
                found.add(a);
            }
        }
        return found;
    }

    /** One article with its authors, related articles, counters and this uid's like and bookmark. */
    private JSONObject detail(JSONObject req, boolean counted) throws JSONException {
        JSONObject a = articles.get(req.optString("filterValue"));
        User u = user(req);
        if (a == null) {
            return fail("No such asset").put("search_result", new JSONObject().put("totalMatch", "0").put("cards", new JSONArray()));
        }
        String id = a.getString("articleId");
        int[] c = counts.get(id);
        if (counted) {
            c[1]++;
        }
        if (u != null && req.has("unId")) {
            markRead(u, req.optString("unId"));
        }
        JSONObject d = card(a).put("description", a.getString("description")).put("likes", String.valueOf(c[0]))
                .put("views", String.valueOf(c[1])).put("isLiked", yn(u != null && u.likes.contains(id)))
                .put("isBookmarked", yn(u != null && u.bookmarks.contains(id))).put("assetShareLink", base + "/share/" + id)
                .put("shareable", true).put("downloadable", a.has("assetDownloadLink") && !a.getString("category").equals("video"));
        JSONArray people = new JSONArray();
        for (String authorId : strings(a.getJSONArray("authors"))) {
            people.put(authorCard(authors.get(authorId)));
        }
        JSONArray related = new JSONArray();
        for (String relatedId : strings(a.optJSONArray("related"))) {
            related.put(card(articles.get(relatedId)));
        }
        d.put("author", people).put("relatedAssets", related);
        return ok().put("search_result", new JSONObject().put("totalMatch", "1").put("cards", new JSONArray().put(d)));
    }

    /** The older post screen's detail: {p_id, d_id} in, p_* fields out. */
    private JSONObject postDetail(JSONObject req) throws JSONException {
        JSONObject a = articles.get(req.optString("p_id"));
        if (a == null || req.optString("d_id").isEmpty()) {
            return fail("No such post");
        }
        User u = device(req.getString("d_id"));
        String id = a.getString("articleId");
        counts.get(id)[1]++;
        return ok().put("p_id", id).put("p_title", a.getString("title")).put("p_image", a.getString("assetLink"))
                .put("p_content", a.getString("description")).put("p_like_status", u.likes.contains(id) ? "Yes" : "No")
                .put("p_bookmark_status", u.bookmarks.contains(id) ? "Yes" : "No")
                .put("pdf_url", a.optString("assetDownloadLink"));
    }

    private JSONObject action(JSONObject req) throws JSONException {
        User u = user(req);
        JSONObject a = articles.get(req.optString("asset_Id"));
        if (u == null || a == null) {
            return fail(u == null ? "Unknown user" : "No such asset");
        }
        String id = a.getString("articleId");
        String what = req.optString("action");
        if (!perform(u, id, what)) {
            return fail("Unknown action " + what);
        }
        return ok().put("message", what + " done");
    }

    /** The older post screen's actions: {p_id, d_id, bflag "Yes"/"No"} or {p_id, d_id, lflag}. */
    private JSONObject postAction(JSONObject req) throws JSONException {
        JSONObject a = articles.get(req.optString("p_id"));
        if (a == null || req.optString("d_id").isEmpty()) {
            return fail("No such post").put("statusMsg", "Failed");
        }
        User u = device(req.getString("d_id"));
        String id = a.getString("articleId");
        if (req.has("bflag")) {
            perform(u, id, req.getString("bflag").equalsIgnoreCase("Yes") ? "bookmark" : "unbookmark");
        } else if (req.optString("lflag").equalsIgnoreCase("Yes")) {
            perform(u, id, "like");
        } else if (req.has("lflag")) {
            if (u.likes.remove(id)) {
                counts.get(id)[0]--;
            }
        } else {
            return fail("No flag").put("statusMsg", "Failed");
        }
        return ok().put("statusMsg", "Successful");
    }

    private boolean perform(User u, String id, String what) {
        int[] c = counts.get(id);
        switch (what) {
            case "like":
                if (u.likes.add(id)) {
                    c[0]++;
                }
                return true;
            case "bookmark":
                if (!u.bookmarks.contains(id)) {
                    u.bookmarks.add(id);
                }
                return true;
            case "unbookmark":
                u.bookmarks.remove(id);
                return true;
            case "share":
                c[2]++;
                return true;
            case "download":
                c[3]++;
                return true;
            default:
                return false;
        }
    }

    /** AUTHOR_LIST pages by 10; fetchAllAuthors (tablets) answers all from the offset. */
    private JSONObject authorList(JSONObject req, boolean paged) throws JSONException {
        List<JSONObject> all = new ArrayList<>(authors.values());
        all.sort((x, y) -> x.optString("authorName").compareToIgnoreCase(y.optString("authorName")));
        int from = Math.min(Math.max(req.optInt("offset"), 0), all.size());
        int to = paged ? Math.min(from + PAGE, all.size()) : all.size();
        JSONArray cards = new JSONArray();
        for (JSONObject a : all.subList(from, to)) {
            cards.put(authorCard(a));
        }
        return ok().put("search_result", new JSONObject().put("totalMatch", String.valueOf(to - from))
                .put("totalAuthors", String.valueOf(all.size())).put("cards", cards));
    }

    private JSONObject authorDetails(JSONObject req) throws JSONException {
        JSONObject a = authors.get(req.optString("authorId"));
        if (a == null) {
            return fail("No such author");
        }
        return ok().put("data", authorCard(a).put("authorBio", a.getString("authorBio")));
    }

    /** Three groups; each option is a tag of the group's menu, selected as this uid saved it. */
    private JSONObject preferenceList(JSONObject req) throws JSONException {
        User u = user(req);
        JSONArray groups = new JSONArray();
        JSONArray prefs = data.getJSONArray("preferences");
        for (int i = 0; i < prefs.length(); i++) {
            JSONObject p = prefs.getJSONObject(i);
            JSONArray tags = menuGroup(p.getString("menuId")).getJSONArray("submenu");
            JSONArray options = new JSONArray();
            for (int j = 0; j < tags.length(); j++) {
                String id = tags.getJSONObject(j).getString("tagid");
                options.put(new JSONObject().put("optionId", id).put("preferenceId", p.getString("preferenceId"))
                        .put("optionName", tags.getJSONObject(j).getString("menu"))
                        .put("selected", String.valueOf(u != null && u.preferences.contains(Integer.parseInt(id)))));
            }
            groups.put(new JSONObject().put("preferenceId", p.getString("preferenceId"))
                    .put("preferenceType", p.getString("preferenceType")).put("optionList", options));
        }
        return ok().put("data", groups);
    }

    /** optionList holds every selected option id of the three tabs: it replaces the uid's selection. */
    private JSONObject savePreferences(JSONObject req) throws JSONException {
        User u = user(req);
        JSONArray list = req.optJSONArray("optionList");
        if (u == null || list == null) {
            return fail(u == null ? "Unknown user" : "optionList is missing");
        }
        Set<Integer> chosen = new TreeSet<>();
        for (int i = 0; i < list.length(); i++) {
            int id = list.getInt(i);
            if (!tagNames.containsKey(id)) {
                return fail("Unknown option " + id);
            }
            chosen.add(id);
        }
        u.preferences.clear();
        u.preferences.addAll(chosen);
        return ok().put("message", chosen.isEmpty() ? "Your preferences have been cleared" : "Your preferences have been saved")
                .put("preferences_set", yn(!chosen.isEmpty()));
    }

    /** Switching on needs the device's push token, from this request or from the launch. */
    private JSONObject notificationSwitch(JSONObject req) throws JSONException {
        User u = user(req);
        String notify = req.optString("notify");
        if (u == null || !(notify.equals("Y") || notify.equals("N"))) {
            return fail(u == null ? "Unknown user" : "notify must be Y or N");
        }
        String token = req.optString("notificationToken", u.notificationToken);
        if (notify.equals("Y") && token == null) {
            return fail("This device has no push token to send notifications to");
        }
        u.notify = notify.equals("Y");
        u.notificationToken = token;
        return ok().put("message", u.notify ? "Notifications are on" : "Notifications are off");
    }

    private JSONObject readNotification(JSONObject req) throws JSONException {
        User u = user(req);
        if (u == null || !markRead(u, req.optString("unId"))) {
            return fail(u == null ? "Unknown user" : "No such notification");
        }
        return ok().put("n_count", unread(u));
    }

    /** The NPS prompt: {uid, rating, category, comment}; rating 0 is "Not now". */
    private JSONObject nps(JSONObject req) throws JSONException {
        User u = user(req);
        double rating = req.optDouble("rating", -1);
        if (u == null || rating < 0 || rating > 5) {
            return fail(u == null ? "Unknown user" : "Rating must be 0 to 5");
        }
        npsFeedback.add(new JSONObject().put("uid", u.uid).put("rating", rating).put("category", req.optString("category"))
                .put("comment", req.optString("comment")));
        u.feedbackGiven |= rating > 0;
        return ok().put("message", rating > 0 ? "Thank you for your feedback" : "We will ask you later");
    }

    /** The contact form: data is Base64(12-byte IV + AES/GCM ciphertext and tag), keyed by the device id. */
    private JSONObject contact(JSONObject req) throws JSONException {
        User u = user(req);
        if (u == null) {
            return fail("Unknown user");
        }
        JSONObject form;
        try {
            form = new JSONObject(decrypt(req.optString("data"), u.deviceId));
        } catch (Exception e) {
            return fail("Your message could not be read. Please try again.");
        }
        if (form.optString("feedback").trim().isEmpty() || !form.optString("emailId").contains("@")) {
            return fail("Please give your e-mail address and your message.");
        }
        contactMessages.add(form.put("uid", u.uid));
        return ok().put("message", "Thank you, " + form.optString("username", "reader") + ". We have your message.");
    }

    static String decrypt(String data, String deviceId) throws Exception {
        StringBuilder key = new StringBuilder(deviceId);
        while (key.length() < 16) {
            key.append('0');
        }
        String doubled = key.toString() + key;
        byte[] raw = Base64.getMimeDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(doubled.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, raw, 0, 12));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }

    /** DataSyncService: {uid, assetAction: [{assetId, startTime, duration}], appAction: [{action, startTime}]}. */
    private JSONObject analytics(JSONObject req) throws JSONException {
        int before = analyticsRows.size();
        for (String key : new String[]{"assetAction", "appAction"}) {
            JSONArray rows = req.optJSONArray(key);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                analyticsRows.add(new JSONObject(rows.getJSONObject(i).toString()).put("uid", req.optInt("uid")));
            }
        }
        return ok().put("message", (analyticsRows.size() - before) + " rows stored");
    }

    /** A shared link (scheme and #fragment aside) to its asset id, or code 404 for any other link. */
    private JSONObject shareUrlLookup(JSONObject req) throws JSONException {
        String wanted = normalize(req.optString("filterValue"));
        for (String id : articles.keySet()) {
            if (!wanted.isEmpty() && normalize(base + "/share/" + id).equals(wanted)) {
                return ok().put("data", id);
            }
        }
        return fail("Not a Perspectives link").put("code", "404");
    }

    // ---- helpers ----

    /** The fields the list parsers read (ArticleSummary, ArticleBrief, ArticleStub). */
    private JSONObject card(JSONObject a) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : new String[]{"articleId", "title", "category", "publishedDate", "modifiedDate", "assetThumbnail",
                "assetLink", "assetDownloadLink"}) {
            if (a.has(k)) {
                c.put(k, a.getString(k));
            }
        }
        List<Integer> tags = tags(a);
        return c.put("isFeatured", a.optString("isFeatured", "N")).put("topicTagged", tags.isEmpty() ? "NA" : tagNames.get(tags.get(0)));
    }

    private static JSONObject authorCard(JSONObject a) throws JSONException {
        return new JSONObject().put("authorId", a.getString("authorId")).put("authorName", a.getString("authorName"))
                .put("authorImageUrl", a.getString("authorImageUrl")).put("authorDesignation", a.getString("authorDesignation"));
    }

    private List<JSONObject> sortedByDate() {
        List<JSONObject> list = new ArrayList<>(articles.values());
        list.sort((x, y) -> y.optString("publishedDate").compareTo(x.optString("publishedDate")));
        return list;
    }

    private JSONObject menuGroup(String id) throws JSONException {
        JSONArray menu = data.getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            if (menu.getJSONObject(i).getString("id").equals(id)) {
                return menu.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean hasTag(JSONObject group, String tagId) throws JSONException {
        JSONArray tags = group.optJSONArray("submenu");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.getJSONObject(i).getString("tagid").equals(tagId)) {
                return true;
            }
        }
        return false;
    }

    private static List<Integer> tags(JSONObject a) throws JSONException {
        List<Integer> list = new ArrayList<>();
        JSONArray tags = a.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            list.add(tags.getInt(i));
        }
        return list;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** The account of a device, made the first time the device is seen. */
    private User device(String deviceId) {
        User u = byDevice.get(deviceId);
        if (u == null) {
            u = new User(nextUid++, deviceId);
            byDevice.put(deviceId, u);
            byUid.put(u.uid, u);
        }
        return u;
    }

    /** The account named by the body's uid, or null. */
    private User user(JSONObject req) {
        return byUid.get(req.optInt("uid"));
    }

    private boolean markRead(User u, String unId) throws JSONException {
        JSONArray all = data.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("unID").equals(unId)) {
                u.read.add(unId);
                return true;
            }
        }
        return false;
    }

    private int unread(User u) throws JSONException {
        JSONArray all = data.getJSONArray("notifications");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            n += u.read.contains(all.getJSONObject(i).getString("unID")) ? 0 : 1;
        }
        return n;
    }

    private static String normalize(String url) {
        String s = url.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        int hash = s.indexOf('#');
        s = hash >= 0 ? s.substring(0, hash) : s;
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr(x[i]) : 0, q = i < y.length ? parseIntOr(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parseIntOr(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", "true");
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", "false").put("message", message);
    }

    private static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static byte[] resource(String name) throws IOException {
        byte[] b = optResource(name);
        if (b == null) {
            throw new IOException(name + " is not on the class path");
        }
        return b;
    }

    private static byte[] optResource(String name) throws IOException {
        try (InputStream in = PrcpStubServer.class.getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
