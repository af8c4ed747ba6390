package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the app's backend, which cannot be had: the PHP scripts under
 * /app/android/&lt;version&gt;/ on the app's servers (server.example, the mirrors S1..S5 that
 * AppUrls.php names, app-server.example, melodix.example), the two scripts of developer.example
 * (/Projects/App/app/android/&lt;version&gt;/AppUrls.php and App_Statistics_Consuming.php), the
 * content server's files (/files/...) and the subtitle site (sub.example, path /).
 * <p>
 * It listens on port 80 of the address that stubs/hosts gives server.example (it maps every host
 * name to this machine) and computes every
 * answer from the request and its data, stubs/server/data.json (or the file named by the system
 * property server.data), which it loads at start and keeps in memory: what the app posts
 * (comments, lyrics, contact messages, votes, clicks, first-run reports) changes that copy only.
 * Answers carry "charset=utf-8" and no cache headers, as Volley needs.
 * <p>
 * Run it in the foreground with {@link #main}; tests call {@link #start()} and the static
 * accessors below.
 */
public class Server {

    static final String END = "there is no more data .";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Pattern SCRIPT = Pattern.compile("(?:/Projects/App)?/app/android/[^/]+/(\\w+)\\.php");
    private static final Pattern CATEGORY = Pattern.compile("(persian|turkish|foreign)?(music|album|video|movie)");

    private static Server instance;
    private final HttpServer http;

    private static JSONObject data;
    private static JSONObject app;
    private static List<JSONObject> posts;
    private static List<JSONObject> comments;
    private static boolean failing;
    private static final Map<String, List<JSONObject>> records = new HashMap<>();
    private static final Map<String, Integer> votes = new HashMap<>();
    private static final Map<String, Set<String>> sent = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();

    private Server(HttpServer http) {
        this.http = http;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("server listening on port 80 of the address that stubs/hosts gives (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- API for the tests

    /** Starts the server once and returns it; later calls return the same one. */
    public static synchronized Server start() {
        if (instance == null) {
            if (data == null)
                load();
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("server.example"), 80), 0);
                http.createContext("/", Server::handle);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "server");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                instance = new Server(http);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    /** Stops the server that start() started; a later start() starts a new one. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance = null;
        }
    }

    /** Back to the data file's state: reloads it, forgets what was recorded, clears every scenario. */
    public static synchronized void reset() {
        load();
        records.clear();
        votes.clear();
        sent.clear();
        files.clear();
        failing = false;
    }

    /**
     * What the server recorded, oldest first: "requests" (every request: method, url, form),
     * "statistics" (first-run reports: source, Device1, Device2, report), "comments" (posted through
     * comment.php), "lyrics" (sent through lyrics.php?action=add), "messages" (the contact form),
     * "bannerClicks" and "notificationClicks" (id, Device1, Device2).
     */
    public static synchronized List<JSONObject> recorded(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    /**
     * The live "app" object of the data (version, links, ms_user_* message, mirrors, release
     * text): a test may change any key; index.php and AppUrls.php read it on every request.
     */
    public static synchronized JSONObject settings() {
        if (data == null)
            load();
        return app;
    }

    /** A newer version on the server: index.php offers it (forced or not) with its APK and hash. */
    public static synchronized void setNewVersion(String version, boolean forced) throws JSONException {
        settings().put("version_app", version).put("ForceUpdate", forced);
    }

    /** The maintenance message of index.php (shown on a first run); null removes it. */
    public static synchronized void setMaintenance(String message) throws JSONException {
        settings().put("maintenanceError", message == null ? JSONObject.NULL : message);
    }

    /** While failing, every request is answered with HTTP 500. */
    public static synchronized void setFailing(boolean fail) {
        failing = fail;
    }

    /** The ms_user_code of index.php; Main shows the data's message once per distinct code, "" for none. */
    public static synchronized void setMessageCode(String code) throws JSONException {
        settings().put("ms_user_code", code);
    }

    // ---------------------------------------------------------------- data

    private static void load() {
        String path = System.getProperty("server.data", "stubs/server/data.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            app = data.getJSONObject("app");
            posts = list(data.getJSONArray("posts"));
            comments = list(data.getJSONArray("comments"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the server data " + new File(path).getAbsolutePath(), e);
        }
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            out.add(array.getJSONObject(i));
        return out;
    }

    private static void record(String kind, JSONObject entry) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    private static Set<String> sentTo(String what, String device) {
        return sent.computeIfAbsent(what + "/" + device, k -> new HashSet<>());
    }

    private static JSONObject post(String id) {
        for (JSONObject p : posts)
            if (p.optString("id").equals(id))
                return p;
        return null;
    }

    /** A URL on the content server for a name in data.json; absolute URLs and "-" stay. */
    private static String url(String name) {
        if (name.startsWith("http://") || name.startsWith("https://") || name.equals("-"))
            return name;
        return app.optString("files") + name;
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: its method, host, path, query and form fields (form wins over query). */
    static class Req {
        final String method, host, path, range;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getPath();
            range = ex.getRequestHeaders().getFirst("Range");
            parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, query);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0)
                parse(new String(body, StandardCharsets.ISO_8859_1), charset(ex.getRequestHeaders().getFirst("Content-Type")), form);
        }

        /** The form body's charset: Splash sends ISO-8859-1, the rest UTF-8. */
        private static Charset charset(String contentType) {
            if (contentType != null)
                for (String part : contentType.split(";"))
                    if (part.trim().startsWith("charset="))
                        return Charset.forName(part.trim().substring(8));
            return StandardCharsets.UTF_8;
        }

        private static void parse(String s, Charset cs, Map<String, String> into) {
            if (s == null)
                return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : decode(pair.substring(eq + 1), cs));
            }
        }

        private static String decode(String s, Charset cs) {
            try {
                return URLDecoder.decode(s, cs);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        /** The field, or "" when the request has none. */
        String get(String key) {
            return form.containsKey(key) ? form.get(key) : query.getOrDefault(key, "");
        }

        int number(String key, int otherwise) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** An answer: status, Content-Type and body. */
    static class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Answer json(Object o) {
        return new Answer(200, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer text(String s) {
        return new Answer(200, TEXT, s.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer end() {
        return text(END);
    }

    private static Answer notFound() {
        return new Answer(404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Answer a;
        String range = null;
        try {
            Req r = new Req(ex);
            range = r.range;
            synchronized (Server.class) {
                record("requests", new JSONObject().put("method", r.method)
                        .put("url", "http://" + r.host + ex.getRequestURI()).put("form", new JSONObject(r.form)));
                a = failing ? new Answer(500, TEXT, "server failure".getBytes(StandardCharsets.UTF_8)) : route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            a = new Answer(500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = a.body;
        int code = a.code;
        ex.getResponseHeaders().set("Content-Type", a.type);
        Matcher m = range == null || code != 200 ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            // a byte range, for players that seek
            int from, to;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
                to = body.length - 1;
            } else {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
            }
            if (from <= to) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(body, from, part, 0, part.length);
                body = part;
                code = 206;
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        } catch (IOException ignored) {
            // the app opens some downloads only to read their length
        }
    }

    private static Answer route(Req r) throws Exception {
        if (r.path.startsWith("/files/"))
            return file(r.path.substring(7));
        if (r.path.equals("/"))
            return subtitleSite();
        Matcher m = SCRIPT.matcher(r.path);
        if (!m.matches())
            return notFound();
        switch (m.group(1)) {
            case "AppUrls":
                return appUrls();
            case "App_Statistics_Consuming":
                return statistics(r);
            case "index":
                return index(r);
            case "npage":
                return npage(r);
            case "search":
                return search(r);
            case "category":
                return category(r);
            case "loadcomment":
                return loadComment(r);
            case "comment":
                return comment(r);
            case "cm_like":
                return vote(r, 1);
            case "cm_dislike":
                return vote(r, -1);
            case "lyrics":
                return lyrics(r);
            case "GetFollowedPosts":
                return followedPosts(r);
            case "subtitle":
                return subtitles(r);
            case "status":
                return json(new JSONArray().put(new JSONObject().put("check_status",
                        app.getJSONObject("mirror_status").optString(r.host, "ok"))));
            case "ReleaseYours":
                return json(new JSONArray().put(app.getJSONObject("release")));
            case "communication":
                return communication(r);
            case "CheckDownloadManagerConnection":
                return text("ok");
            case "NotificationAds":
                return notificationAds(r);
            case "SubmitBannerClick":
                return click(r, "bannerClicks");
            case "SubmitNotClick":
                return click(r, "notificationClicks");
            case "post":
                return postDetails(r);
            case "movie":
                return movieDetails(r);
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- developer.example

    /** The mirrors S1..S5 (base URLs, "" = none) and FT, the "report this as a first run" flag. */
    private static Answer appUrls() throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : new String[]{"S1", "S2", "S3", "S4", "S5"})
            o.put(key, app.getString(key));
        o.put("FT", app.getBoolean("FT"));
        return json(new JSONArray().put(o));
    }

    /** The first-run report: "a" once it is unpacked and recorded. */
    private static Answer statistics(Req r) throws JSONException {
        return text(report("App_Statistics_Consuming", r) ? "a" : "error");
    }

    /**
     * Records a first-run report. CompressContent holds the GZIP of the device text
     * (key=value&&&&key=value...), each byte sent as one ISO-8859-1 character.
     */
    private static boolean report(String source, Req r) throws JSONException {
        String packed = r.get("CompressContent");
        if (packed.isEmpty())
            return false;
        String text;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed.getBytes(StandardCharsets.ISO_8859_1)))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        JSONObject fields = new JSONObject();
        for (String pair : text.split("&&&&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        record("statistics", new JSONObject().put("source", source).put("Device1", r.get("Device1"))
                .put("Device2", r.get("Device2")).put("report", fields));
        return true;
    }

    // ---------------------------------------------------------------- lists

    /** The posts of a section of index.php/npage.php, newest first. */
    private static List<JSONObject> section(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray followed = data.getJSONArray("followed");
        for (JSONObject p : posts) {
            String type = p.getString("type");
            boolean in;
            switch (name) {
                case "all":
                    in = !type.equals("movie");
                    break;
                case "featured":
                    in = p.optBoolean("featured");
                    break;
                case "video":
                    in = type.equals("video");
                    break;
                case "albums":
                    in = type.equals("album");
                    break;
                case "mp3s":
                    in = type.equals("mp3");
                    break;
                default: // FollowedPosts
                    in = false;
                    for (int i = 0; i < followed.length(); i++)
                        in |= !type.equals("movie") && followed.getString(i).equals(p.getString("artist"));
            }
            if (in)
                out.add(p);
        }
        out.sort(newest());
        return out;
    }

    private static Comparator<JSONObject> newest() {
        return Comparator.comparing((JSONObject p) -> p.optString("date"))
                .thenComparing(p -> Integer.parseInt(p.optString("id"))).reversed();
    }

    private static <T> List<T> page(List<T> items, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
    }

    /** Special's page size follows fnum (its posts per row): 3 → 12, 4 → 20, 5 → 30, else 10. */
    private static int featuredPageSize(int fnum) {
        return fnum == 3 ? 12 : fnum == 4 ? 20 : fnum == 5 ? 30 : 10;
    }

    private static int commentCount(String postId) {
        int n = 0;
        for (JSONObject c : comments)
            if (c.optString("postid").equals(postId))
                n++;
        return n;
    }

    /** A post as the lists carry it: every key that any list reader takes, all strings. */
    private static JSONObject item(JSONObject p) throws JSONException {
        String id = p.getString("id");
        JSONObject o = new JSONObject();
        o.put("postid", id);
        o.put("posttype", p.getString("type"));
        o.put("postdate", p.getString("date"));
        o.put("postimage", url("img/" + id + ".png"));
        o.put("postthumbimage", url("img/" + id + "-thumb.png"));
        o.put("posturl", app.getString("site_url") + "post/" + id);
        o.put("postcount", String.valueOf(p.getInt("views")));
        o.put("likecount", String.valueOf(p.getInt("likes")));
        o.put("cmcount", String.valueOf(commentCount(id)));
        if (p.getString("type").equals("movie")) {
            o.put("postpid", id);
            o.put("postname", p.getString("title"));
            o.put("postrateimdb", p.getString("rating"));
            o.put("postdescription", p.getString("description"));
            // MovieAdapter shows "0" as yes
            o.put("dubbed", p.getBoolean("dubbed") ? "0" : "1");
            o.put("subtitle", p.has("subtitles") ? "0" : "1");
        } else {
            o.put("artistfa", p.getString("artist"));
            o.put("trackfa", p.getString("title"));
        }
        return o;
    }

    /**
     * The banner of a list page: the banners of data.json whose "sections" name the list, taken in
     * turn page by page; JSON null when the list has none.
     */
    private static Object banner(String section, int page) throws JSONException {
        List<JSONObject> fit = new ArrayList<>();
        for (JSONObject b : list(data.getJSONObject("ads").getJSONArray("banner"))) {
            JSONArray sections = b.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++)
                if (sections.getString(i).equals(section))
                    fit.add(b);
        }
        if (fit.isEmpty())
            return JSONObject.NULL;
        JSONObject b = fit.get((page - 1) % fit.size());
        return new JSONObject().put("ID", b.getString("ID")).put("BannerLink", url(b.getString("BannerLink")))
                .put("adLink", b.getString("adLink")).put("OpenWith", b.getString("OpenWith"))
                .put("ActionClickOnAds", b.getString("ActionClickOnAds")).put("CanClose", b.getBoolean("CanClose"))
                .put("TimeShowAds", b.getString("TimeShowAds"));
    }

    /** One page of a list: {"MainData": [...], "Ads_Banner": ad|null}. */
    private static JSONObject block(String section, List<JSONObject> items, int page) throws JSONException {
        JSONArray main = new JSONArray();
        for (JSONObject p : items)
            main.put(item(p));
        return new JSONObject().put("MainData", main).put("Ads_Banner", banner(section, page));
    }

    /**
     * index.php: the one structure that Splash, Main and all six tabs read (and cache): a
     * one-element array holding the first page of every section and "updatestatus". On a first
     * run (fisrtrun=true) the CompressContent report is recorded too.
     */
    private static Answer index(Req r) throws JSONException {
        if (r.get("fisrtrun").equals("true"))
            report("index", r);
        JSONObject o = new JSONObject();
        if (!app.isNull("maintenanceError"))
            o.put("maintenanceError", app.getString("maintenanceError"));
        for (String name : new String[]{"featured", "all", "video", "albums", "mp3s", "FollowedPosts"}) {
            if (name.equals("FollowedPosts") && data.getJSONArray("followed").length() == 0) {
                o.put(name, JSONObject.NULL);
                continue;
            }
            int size = name.equals("featured") ? featuredPageSize(r.number("fnum", 0)) : 10;
            o.put(name, new JSONArray().put(block(name, page(section(name), 1, size), 1)));
        }
        o.put("updatestatus", new JSONArray().put(updateStatus()));
        return json(new JSONArray().put(o));
    }

    /** The version and link fields of Splash and the ms_user_* message of Main. */
    private static JSONObject updateStatus() throws JSONException {
        JSONObject u = new JSONObject();
        String version = app.getString("version_app");
        String apk = "apk/app-" + version + ".apk";
        u.put("version_app", version);
        u.put("changes_app", app.getString("changes_app"));
        u.put("ForceUpdate", app.getBoolean("ForceUpdate"));
        u.put("url_app", url(apk));
        u.put("LastAppSha256", Media.sha256(fileBytes(apk)));
        for (String key : new String[]{"LastADMproVersion", "site_url", "site_urlshare", "shareapp_url", "telegram_url", "instagram_url"})
            u.put(key, app.getString(key));
        u.put("ms_user_code", app.getString("ms_user_code"));
        u.put("ms_user_image", url(app.getString("ms_user_image")));
        u.put("ms_user_button_count", app.getString("ms_user_button_count"));
        // Main URL-decodes these; one that a test removed from settings() is left out
        for (String key : new String[]{"ms_user_title", "ms_user_message", "ms_user_hidden_message", "ms_user_button1",
                "ms_user_button2", "ms_user_text_button1", "ms_user_text_button2"})
            if (app.has(key))
                u.put(key, URLEncoder.encode(app.getString(key), StandardCharsets.UTF_8));
        return u;
    }

    /** npage.php: page page_number of a tab's list, 10 a page (special: by fnum), then the end text. */
    private static Answer npage(Req r) throws JSONException {
        String section;
        switch (r.get("load_type")) {
            case "special":
                section = "featured";
                break;
            case "all":
                section = "all";
                break;
            case "video":
                section = "video";
                break;
            case "album":
                section = "albums";
                break;
            case "mp3":
                section = "mp3s";
                break;
            case "FollowedPosts":
                section = "FollowedPosts";
                break;
            default:
                return end();
        }
        int page = r.number("page_number", 1);
        int size = section.equals("featured") ? featuredPageSize(r.number("fnum", 0)) : 10;
        List<JSONObject> items = page(section(section), page, size);
        if (items.isEmpty())
            return end();
        return json(new JSONArray().put(block(section, items, page)));
    }

    private static String normal(String s) {
        return s.toLowerCase().replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace('\u200c', ' ')
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * search.php: the posts whose artist or title (a movie: its Persian or English name) holds the
     * text; music first, then movies, each group under a "subject" row. No match: []; a text of
     * less than 2 letters (spaces do not count): the end text.
     */
    private static Answer search(Req r) throws JSONException {
        String text = normal(r.get("text"));
        List<JSONObject> music = new ArrayList<>(), movies = new ArrayList<>();
        if (text.length() < 2)
            return end();
        for (JSONObject p : posts) {
            boolean movie = p.getString("type").equals("movie");
            String where = movie ? p.getString("title") + " " + p.getString("title_en")
                    : p.getString("artist") + " " + p.getString("title");
            if (normal(where).contains(text))
                (movie ? movies : music).add(p);
        }
        if (music.isEmpty() && movies.isEmpty())
            return json(new JSONArray());
        music.sort(newest());
        movies.sort(newest());
        JSONArray main = new JSONArray();
        if (!music.isEmpty())
            main.put(subject("آهنگ و ویدئو"));
        for (JSONObject p : music)
            main.put(item(p));
        if (!movies.isEmpty())
            main.put(subject("فیلم"));
        for (JSONObject p : movies)
            main.put(item(p));
        return json(new JSONArray().put(new JSONObject().put("MainData", main).put("Ads_Banner", banner("search", 1))));
    }

    private static JSONObject subject(String title) throws JSONException {
        return new JSONObject().put("posttype", "subject").put("title", URLEncoder.encode(title, StandardCharsets.UTF_8));
    }

    /**
     * category.php: catname [persian|turkish|foreign] + music|album|video, or movie, sorted by SortBy
     * (date_|view_|cm_ + DESC|ASC), 20 a page; an empty first page is [], a page past the end the
     * end text.
     */
    private static Answer category(Req r) throws JSONException {
        Matcher m = CATEGORY.matcher(r.get("catname").toLowerCase());
        if (!m.matches())
            return json(new JSONArray());
        String type = m.group(2).equals("music") ? "mp3" : m.group(2);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject p : posts)
            if (p.getString("type").equals(type) && (m.group(1) == null || m.group(1).equals(p.optString("region"))))
                items.add(p);
        String sortBy = r.get("SortBy");
        Comparator<JSONObject> order;
        if (sortBy.startsWith("view_"))
            order = Comparator.comparing((JSONObject p) -> p.optInt("views"));
        else if (sortBy.startsWith("cm_"))
            order = Comparator.comparing((JSONObject p) -> commentCount(p.optString("id")));
        else
            order = Comparator.comparing((JSONObject p) -> p.optString("date"));
        order = order.thenComparing(p -> Integer.parseInt(p.optString("id")));
        items.sort(sortBy.endsWith("_ASC") ? order : order.reversed());
        int page = r.number("page_number", 1);
        List<JSONObject> shown = page(items, page, 20);
        if (shown.isEmpty())
            return page <= 1 ? json(new JSONArray()) : end();
        return json(new JSONArray().put(block("category", shown, page)));
    }

    // ---------------------------------------------------------------- comments

    /** A post's comments in the order the app lists them: newest threads first, replies under their thread. */
    private static List<JSONObject> thread(String postId) {
        List<JSONObject> top = new ArrayList<>();
        Map<String, List<JSONObject>> replies = new HashMap<>();
        for (JSONObject c : comments)
            if (c.optString("postid").equals(postId)) {
                if (c.optString("parent").equals("0"))
                    top.add(c);
                else
                    replies.computeIfAbsent(c.optString("parent"), k -> new ArrayList<>()).add(c);
            }
        top.sort(Comparator.comparing((JSONObject c) -> Integer.parseInt(c.optString("id"))).reversed());
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : top)
            addWithReplies(c, replies, out);
        return out;
    }

    private static void addWithReplies(JSONObject c, Map<String, List<JSONObject>> replies, List<JSONObject> out) {
        out.add(c);
        for (JSONObject reply : replies.getOrDefault(c.optString("id"), new ArrayList<>()))
            addWithReplies(reply, replies, out);
    }

    /**
     * loadcomment.php: page 1 is the header {"comment_count"} and 39 comments, every later page 40
     * comments (the app asks for the next page after exactly 40 elements); past the end [].
     */
    private static Answer loadComment(Req r) throws JSONException {
        List<JSONObject> all = thread(r.get("postid"));
        int page = r.number("pnum", 1);
        JSONArray out = new JSONArray();
        int from = 0, to = 39;
        if (page <= 1)
            out.put(new JSONObject().put("comment_count", String.valueOf(all.size())));
        else {
            from = 39 + (page - 2) * 40;
            to = from + 40;
        }
        for (int i = from; i < Math.min(to, all.size()); i++) {
            JSONObject c = all.get(i);
            out.put(new JSONObject().put("cm_id", c.getString("id"))
                    .put("cm_type", c.getString("parent").equals("0") ? "comment" : "reply")
                    .put("cm_name", c.getString("name")).put("cm_time", c.getString("time"))
                    .put("cm_comment", c.getString("text"))
                    .put("likecount", String.valueOf(c.getInt("likes")))
                    .put("dislikecount", String.valueOf(c.getInt("dislikes"))));
        }
        return json(out);
    }

    private static JSONArray status(String status, String txt) throws JSONException {
        return new JSONArray().put(new JSONObject().put("status", status).put("txt", txt));
    }

    /** comment.php (GET): stores a comment or a reply (parent = cm_id) of a post. */
    private static Answer comment(Req r) throws JSONException {
        String postId = r.get("postid"), parent = r.get("parent").isEmpty() ? "0" : r.get("parent");
        String name = r.get("name").trim(), text = r.get("comment").trim();
        if (post(postId) == null)
            return json(status("error", "پست مورد نظر پیدا نشد"));
        if (name.isEmpty())
            return json(status("error", "نام خود را وارد کنید"));
        if (text.isEmpty())
            return json(status("error", "متن نظر خالی است"));
        boolean parentFound = parent.equals("0");
        int next = 1;
        for (JSONObject c : comments) {
            next = Math.max(next, Integer.parseInt(c.getString("id")) + 1);
            parentFound |= c.getString("id").equals(parent) && c.getString("postid").equals(postId);
        }
        if (!parentFound)
            return json(status("error", "نظری که به آن پاسخ می دهید پیدا نشد"));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Tehran"));
        int[] day = Media.jalali(now.getYear(), now.getMonthValue(), now.getDayOfMonth());
        JSONObject c = new JSONObject().put("id", String.valueOf(next)).put("postid", postId).put("parent", parent)
                .put("name", name).put("email", r.get("email"))
                .put("time", String.format("%d/%02d/%02d %02d:%02d", day[0], day[1], day[2], now.getHour(), now.getMinute()))
                .put("text", text).put("likes", 0).put("dislikes", 0);
        comments.add(c);
        record("comments", new JSONObject(c.toString()).put("posttype", r.get("posttype")));
        return json(status("ok", "نظر شما ثبت شد"));
    }

    /**
     * cm_like.php / cm_dislike.php: one vote per device and comment; a changed vote moves one count
     * to the other. The answer carries the changes (the app adds them to the shown counts).
     */
    private static Answer vote(Req r, int vote) throws JSONException {
        JSONObject c = null;
        for (JSONObject each : comments)
            if (each.getString("id").equals(r.get("cmid")) && each.getString("postid").equals(r.get("postid")))
                c = each;
        int likes = 0, dislikes = 0;
        String status = "ok", txt;
        String key = r.get("cmid") + "/" + r.get("Device2");
        if (c == null) {
            status = "error";
            txt = "نظر مورد نظر پیدا نشد";
        } else if (votes.getOrDefault(key, 0) == vote) {
            status = "error";
            txt = "قبلا به این نظر رای داده اید";
        } else {
            int before = votes.getOrDefault(key, 0);
            likes = (vote == 1 ? 1 : 0) - (before == 1 ? 1 : 0);
            dislikes = (vote == -1 ? 1 : 0) - (before == -1 ? 1 : 0);
            c.put("likes", c.getInt("likes") + likes).put("dislikes", c.getInt("dislikes") + dislikes);
            votes.put(key, vote);
            txt = vote == 1 ? "این نظر را پسندیدید" : "این نظر را نپسندیدید";
        }
        return json(new JSONArray().put(new JSONObject().put("status", status).put("txt", txt)
                .put("likecount", String.valueOf(likes)).put("dislikecount", String.valueOf(dislikes))));
    }

    // ---------------------------------------------------------------- lyrics, followed, subtitles

    /**
     * lyrics.php?postid: the post's lyrics, or an error text and CanSendLyrics=yes when it has
     * none; with action=add the sent Lyrics (by UserPreferName) become the post's lyrics.
     */
    private static Answer lyrics(Req r) throws JSONException {
        String postId = r.get("postid");
        JSONObject all = data.getJSONObject("lyrics");
        JSONObject o = new JSONObject();
        if (post(postId) == null)
            o.put("CanSendLyrics", "no").put("status", "error").put("txt", "پست مورد نظر پیدا نشد");
        else if (r.get("action").equals("add")) {
            String text = r.get("Lyrics").trim();
            if (all.has(postId))
                o.put("CanSendLyrics", "no").put("status", "error").put("txt", "متن این ترانه قبلا ثبت شده است");
            else if (text.isEmpty())
                o.put("CanSendLyrics", "yes").put("status", "error").put("txt", "متن ترانه را بنویسید");
            else {
                all.put(postId, text);
                record("lyrics", new JSONObject().put("postid", postId).put("Lyrics", text)
                        .put("UserPreferName", r.get("UserPreferName")).put("Device1", r.get("Device1")).put("Device2", r.get("Device2")));
                o.put("CanSendLyrics", "no").put("status", "ok").put("txt", "متن ترانه ثبت شد، از همراهی شما سپاسگزاریم");
            }
        } else if (all.has(postId))
            o.put("CanSendLyrics", "no").put("status", "ok").put("txt", all.getString(postId));
        else
            o.put("CanSendLyrics", "yes").put("status", "error").put("txt", "متن این ترانه هنوز ثبت نشده است");
        return json(new JSONArray().put(o));
    }

    /**
     * GetFollowedPosts.php: the posts of the followed artists that this device (Device2) has not
     * been told of yet, with their singers; "no" when there are none.
     */
    private static Answer followedPosts(Req r) throws JSONException {
        Set<String> told = sentTo("followed", r.get("Device2"));
        JSONObject singers = new JSONObject();
        int count = 0;
        for (JSONObject p : section("FollowedPosts"))
            if (told.add(p.getString("id"))) {
                count++;
                singers.put(p.getString("artist"), singers.optInt(p.getString("artist")) + 1);
            }
        if (count == 0)
            return json(new JSONArray().put(new JSONObject().put("status", "no")));
        return json(new JSONArray().put(new JSONObject().put("status", "ok")
                .put("title", "آثار تازه از خواننده های دنبال شده")
                .put("Comment", Media.persianDigits(String.valueOf(count)) + " اثر تازه منتشر شد")
                .put("singers", singers)));
    }

    /** subtitle.php: the subtitles of release eid of a movie: [{sub_name, sub_url, sub_lang}]. */
    private static Answer subtitles(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject p = post(r.get("postid"));
        if (p != null && p.has("subtitles"))
            for (JSONObject release : list(p.getJSONArray("subtitles")))
                if (release.getString("eid").equals(r.get("eid"))) {
                    JSONArray subs = release.getJSONArray("subs");
                    for (int i = 0; i < subs.length(); i++)
                        out.put(new JSONObject().put("sub_name", subs.getJSONObject(i).getString("name"))
                                .put("sub_url", url("sub/" + p.getString("id") + "-" + release.getString("eid") + "-" + (i + 1) + ".zip"))
                                .put("sub_lang", subs.getJSONObject(i).getString("lang")));
                }
        return json(out);
    }

    /** The subtitle site that DownloadSubtitle browses: every movie's subtitle zips as links. */
    private static Answer subtitleSite() throws JSONException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>زیرنویس</title></head><body dir=\"rtl\">");
        for (JSONObject p : posts)
            if (p.has("subtitles")) {
                html.append("<h3>").append(p.getString("title")).append(" (").append(p.getString("year")).append(")</h3><ul>");
                for (JSONObject release : list(p.getJSONArray("subtitles"))) {
                    JSONArray subs = release.getJSONArray("subs");
                    for (int i = 0; i < subs.length(); i++)
                        html.append("<li><a href=\"").append(url("sub/" + p.getString("id") + "-" + release.getString("eid") + "-" + (i + 1) + ".zip"))
                                .append("\">").append(subs.getJSONObject(i).getString("name")).append("</a></li>");
                }
                html.append("</ul>");
            }
        return new Answer(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- forms, ads, clicks

    /** communication.php: the contact form, stored. */
    private static Answer communication(Req r) throws JSONException {
        if (r.get("t_name").trim().isEmpty() || r.get("t_pm").trim().isEmpty())
            return json(status("error", "نام و متن پیام را بنویسید"));
        record("messages", new JSONObject().put("t_name", r.get("t_name").trim()).put("t_email", r.get("t_email").trim())
                .put("t_phone", r.get("t_phone").trim()).put("t_pm", r.get("t_pm").trim())
                .put("SendToDeveloperToo", r.get("SendToDeveloperToo"))
                .put("Device1", r.get("Device1")).put("Device2", r.get("Device2")));
        return json(status("ok", "پیام شما ارسال شد، سپاسگزاریم"));
    }

    /** NotificationAds.php: the next notification ad this device (Device2) has not been sent; "no" after the last. */
    private static Answer notificationAds(Req r) throws JSONException {
        Set<String> told = sentTo("ads", r.get("Device2"));
        for (JSONObject ad : list(data.getJSONObject("ads").getJSONArray("notification")))
            if (told.add(ad.getString("ID"))) {
                JSONObject out = new JSONObject(ad.toString());
                if (out.has("NotImgURL"))
                    out.put("NotImgURL", url(out.getString("NotImgURL")));
                return json(new JSONArray().put(new JSONObject().put("status", "ok").put("Ads_Notification", out)));
            }
        return json(new JSONArray().put(new JSONObject().put("status", "no")));
    }

    /** SubmitBannerClick.php / SubmitNotClick.php: the click on ad ?id=, recorded. */
    private static Answer click(Req r, String kind) throws JSONException {
        record(kind, new JSONObject().put("id", r.get("id")).put("Device1", r.get("Device1")).put("Device2", r.get("Device2")));
        return text("ok");
    }

    // ---------------------------------------------------------------- the post screens

    /**
     * post.php, POST field id: a music, album or video post for SingleMusic (each call counts a
     * view). [] for an unknown id or a movie. Answer:
     * <pre>
     * [ { the list keys of the post (postid, posttype, artistfa, trackfa, postdate, postimage,
     *     postthumbimage, posturl, postcount, likecount, cmcount),
     *     "play_url": the track the post's own player plays (a video post: its video),
     *     "links": [ group, ... ],     // rows of MusicListAdapter
     *     "related": [ post, ... ] } ] // rows of RelatedItemAdapter
     * group = {"label", "url", "type", "tracks": [track, ...]}
     *   → PostDetails: setLink(url) ("title" = a header row, else the file URL),
     *     setLabel(label), setType(type) ("music" | "zip" | "video"), addEntry(each track)
     * track = {"label", "url", "type", "id", "info", "artist", "image"}
     *   → SubtitleInfo: setFileUrl(url) ("title" = a header row, else the file URL),
     *     setLabel(label), setType(type), setInfo(info) ("Artist - Track"),
     *     setTrackId(id) (unique per track), setArtist(artist), setImageUrl(image)
     * post (related) = the list keys of another post + "summary"
     *   → PostDetailsItem: setTitle(artistfa), setTrack(trackfa), setSummary(summary),
     *     setImage(postthumbimage), setPostId(postid), setPostType(posttype), setLink(posturl)
     * </pre>
     */
    private static Answer postDetails(Req r) throws JSONException {
        JSONObject p = post(r.get("id"));
        if (p == null || p.getString("type").equals("movie"))
            return json(new JSONArray());
        p.put("views", p.getInt("views") + 1);
        String id = p.getString("id"), type = p.getString("type");
        String artist = p.getString("artist"), cover = url("img/" + id + ".png");
        JSONObject o = item(p);
        JSONArray links = new JSONArray();
        String play;
        if (type.equals("mp3")) {
            play = url("music/" + id + "-128.mp3");
            links.put(group("پخش آنلاین", "title", "music")
                    .put("tracks", new JSONArray().put(track(p.getString("title"), play, id + "-1", artist, p.getString("title"), cover))));
            links.put(group("دانلود با کیفیت 320", url("music/" + id + "-320.mp3"), "music"));
            links.put(group("دانلود با کیفیت 128", play, "music"));
        } else if (type.equals("album")) {
            JSONArray names = p.getJSONArray("tracks");
            JSONArray tracks = new JSONArray().put(track("قطعه های آلبوم", "title", id + "-0", artist, "", cover));
            for (int i = 0; i < names.length(); i++)
                tracks.put(track((i + 1) + ". " + names.getString(i), url("album/" + id + "-" + (i + 1) + ".mp3"), id + "-" + (i + 1),
                        artist, names.getString(i), cover));
            play = url("album/" + id + "-1.mp3");
            links.put(group("دانلود آلبوم کامل", url("album/" + id + ".zip"), "zip").put("tracks", tracks));
        } else {
            play = url("video/" + id + "-720.mp4");
            links.put(group("دانلود ویدئو", "title", "video"));
            links.put(group("کیفیت 720p", play, "video"));
            links.put(group("کیفیت 480p", url("video/" + id + "-480.mp4"), "video"));
            links.put(group("فایل صوتی", url("music/" + id + "-128.mp3"), "music")
                    .put("tracks", new JSONArray().put(track(p.getString("title"), url("music/" + id + "-128.mp3"), id + "-1", artist,
                            p.getString("title"), cover))));
        }
        o.put("play_url", play).put("links", links);
        List<JSONObject> related = new ArrayList<>(), others = new ArrayList<>();
        for (JSONObject other : section("all"))
            if (other.getString("id").equals(id))
                continue;
            else if (other.getString("artist").equals(artist))
                related.add(other);
            else if (other.getString("type").equals(type))
                others.add(other);
        related.addAll(others);
        JSONArray rel = new JSONArray();
        for (JSONObject other : page(related, 1, 6))
            rel.put(item(other).put("summary", other.getString("date") + " | "
                    + Media.persianDigits(String.valueOf(other.getInt("views"))) + " بازدید"));
        return json(new JSONArray().put(o.put("related", rel)));
    }

    private static JSONObject group(String label, String url, String type) throws JSONException {
        return new JSONObject().put("label", label).put("url", url).put("type", type).put("tracks", new JSONArray());
    }

    private static JSONObject track(String label, String url, String id, String artist, String title, String image) throws JSONException {
        return new JSONObject().put("label", label).put("url", url).put("type", "music").put("id", id)
                .put("info", title.isEmpty() ? "" : artist + " - " + title).put("artist", artist).put("image", image);
    }

    /**
     * movie.php, POST field id: a movie post for SingleMovie (each call counts a view). [] for an
     * unknown id or a post that is not a movie. Answer:
     * <pre>
     * [ { the list keys of a movie: postpid (= postid), postname, postimage, postthumbimage,
     *     posturl, postrateimdb, postdescription, postcount, likecount, cmcount, postdate,
     *     dubbed, subtitle ("0" = yes, as MovieAdapter reads them), and "year",
     *     "links": [ row, ... ] } ]    // rows of LinkListAdapter
     * row = {"label", "url", "size", "eid"}
     *   → PostDetails: setLabel(label), setLink(url) ("title" = a header row, "subtitle" = a
     *     subtitle row, else the file URL), setUrl(size) for a file row or setUrl(eid) for a
     *     subtitle row (the release that SubTitle asks subtitle.php for), and setName(postpid)
     *     for a subtitle row
     * </pre>
     */
    private static Answer movieDetails(Req r) throws JSONException {
        JSONObject p = post(r.get("id"));
        if (p == null || !p.getString("type").equals("movie"))
            return json(new JSONArray());
        p.put("views", p.getInt("views") + 1);
        String id = p.getString("id");
        JSONObject o = item(p).put("year", p.getString("year"));
        JSONArray links = new JSONArray().put(row("لینک های دانلود", "title", "", ""));
        JSONArray qualities = p.getJSONArray("qualities");
        for (int i = 0; i < qualities.length(); i++) {
            String q = qualities.getString(i);
            String name = "movie/" + id + "-" + q + (q.equals("1080p") ? ".mkv" : ".mp4");
            links.put(row("کیفیت " + q, url(name), Media.sizeText(fileBytes(name).length), ""));
        }
        if (p.has("subtitles")) {
            links.put(row("زیرنویس", "title", "", ""));
            for (JSONObject release : list(p.getJSONArray("subtitles")))
                links.put(row("زیرنویس نسخه " + release.getString("label"), "subtitle", "", release.getString("eid")));
        }
        return json(new JSONArray().put(o.put("links", links)));
    }

    private static JSONObject row(String label, String url, String size, String eid) throws JSONException {
        return new JSONObject().put("label", label).put("url", url).put("size", size).put("eid", eid);
    }

    // ---------------------------------------------------------------- files

    /** A file of the content server, with its Content-Type; 404 for a name that names nothing. */
    private static Answer file(String name) throws JSONException {
        byte[] bytes = fileBytes(name);
        if (bytes == null)
            return notFound();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type;
        switch (ext) {
            case "png":
                type = "image/png";
                break;
            case "mp3":
                type = "audio/mpeg";
                break;
            case "wav":
                type = "audio/wav";
                break;
            case "mp4":
                type = "video/mp4";
                break;
            case "mkv":
                type = "video/x-matroska";
                break;
            case "apk":
                type = "application/vnd.android.package-archive";
                break;
            default:
                type = "application/zip";
        }
        return new Answer(200, type, bytes);
    }

    /**
     * The bytes of a file, made on first use and kept: img/*.png (banner-* wide), *.mp3, *.wav,
     * video/*.mp4 and movie/* (stand-in video bytes), album/&lt;id&gt;.zip (the album's tracks),
     * sub/&lt;id&gt;-&lt;eid&gt;-&lt;n&gt;.zip (an .srt in the subtitle's language), apk/*.apk.
     */
    private static byte[] fileBytes(String name) throws JSONException {
        if (files.containsKey(name))
            return files.get(name);
        int dot = name.lastIndexOf('.'), slash = name.lastIndexOf('/');
        if (dot < 0 || slash < 0 || name.contains(".."))
            return null;
        String folder = name.substring(0, slash), base = name.substring(slash + 1, dot), ext = name.substring(dot + 1);
        byte[] bytes = null;
        if (ext.equals("png"))
            bytes = base.startsWith("banner") ? Media.png(640, 160, base.hashCode()) : Media.png(240, 240, base.hashCode());
        else if (ext.equals("mp3"))
            bytes = Media.mp3(60 + Math.floorMod(base.hashCode(), 60));
        else if (ext.equals("wav"))
            bytes = Media.wav();
        else if ((ext.equals("mp4") || ext.equals("mkv")) && (folder.equals("video") || folder.equals("movie")))
            bytes = Media.video(24 * 1024 + Math.floorMod(base.hashCode(), 8) * 4096);
        else if (ext.equals("apk"))
            bytes = Media.apk(base + ".apk");
        else if (ext.equals("zip") && folder.equals("album") && post(base) != null && post(base).has("tracks")) {
            JSONObject p = post(base);
            JSONArray names = p.getJSONArray("tracks");
            String[] entries = new String[names.length()];
            byte[][] contents = new byte[names.length()][];
            for (int i = 0; i < names.length(); i++) {
                entries[i] = (i + 1) + " - " + p.getString("artist") + " - " + names.getString(i) + ".mp3";
                contents[i] = fileBytes("album/" + base + "-" + (i + 1) + ".mp3");
            }
            bytes = Media.zip(entries, contents);
        } else if (ext.equals("zip") && folder.equals("sub"))
            bytes = subtitleZip(base);
        if (bytes != null)
            files.put(name, bytes);
        return bytes;
    }

    /** The zip of subtitle n of release eid of movie id (base "id-eid-n"): one .srt in its language. */
    private static byte[] subtitleZip(String base) throws JSONException {
        String[] parts = base.split("-");
        JSONObject p = parts.length == 3 ? post(parts[0]) : null;
        if (p == null || !p.has("subtitles"))
            return null;
        for (JSONObject release : list(p.getJSONArray("subtitles"))) {
            JSONArray subs = release.getJSONArray("subs");
            int n = Integer.parseInt(parts[2].replaceAll("\\D", "0"));
            if (release.getString("eid").equals(parts[1]) && n >= 1 && n <= subs.length()) {
                JSONObject sub = subs.getJSONObject(n - 1);
                boolean english = sub.getString("lang").equals("English");
                String[] lines = english
                        ? new String[]{p.getString("title_en") + " (" + p.getString("year") + ")", release.getString("label") + " release", "Subtitles: " + sub.getString("name")}
                        : new String[]{p.getString("title") + " (" + p.getString("year") + ")", "زیرنویس فارسی نسخه " + release.getString("label"), "ترجمه: " + sub.getString("name")};
                StringBuilder srt = new StringBuilder();
                for (int i = 0; i < lines.length; i++)
                    srt.append(i + 1).append("\r\n00:00:").append(String.format("%02d", 1 + i * 4)).append(",000 --> 00:00:")
                            .append(String.format("%02d", 4 + i * 4)).append(",000\r\n").append(lines[i]).append("\r\n\r\n");
                return Media.zip(new String[]{sub.getString("name") + ".srt"}, new byte[][]{srt.toString().getBytes(StandardCharsets.UTF_8)});
            }
        }
        return null;
    }
}
