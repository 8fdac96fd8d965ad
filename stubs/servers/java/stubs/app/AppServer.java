/*
 * Stand-in for the app's own backend, which torvito.backend.* (NoticeBackend, ProfileBackend,
 * GamesBackend, GigsBackend, Link.resolveRedirect) reach through moo.locker.core.Http, and for the
 * web pages the app's WebView pages load (Link.PAGE_URL, CASHBACK, GIGS_LIST_URL, GIGS_TASK_URL).
 * JDK HttpServer on 127.0.0.1, state in memory: the notice and its flags, a profile per device
 * with its coins and gems, pages to visit and videos to watch that it hands out as gigs and
 * verifies against the watch time elapsed on its own clock, redirects, and offers (apps to install)
 * that it lists until a device completes them, then lists in that device's history. Every answer is
 * computed from the request. A test sets the notice flags, adds pages, videos, offers and redirects,
 * completes offers, moves the clock on and reads back what the server received.
 */
package stubs.app;

import com.sun.net.httpserver.HttpExchange;
import stubs.LoopbackHttp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class AppServer extends LoopbackHttp<AppServer.Request> {

    /** The settings every device's notice carries; a test changes them before the app fetches it. */
    public static final class Notice {
        public volatile boolean police;
        public volatile boolean staff;
        public volatile boolean allowInvite = true;
        public volatile boolean allowDailyGem = true;
        public volatile int passiveVideoInterval = 5;
        public final List<String> forceNotificationScreenshot = new CopyOnWriteArrayList<>();
        public volatile boolean videoEnable = true;
        public volatile int videoLimit = 10;
        public volatile int videoPerGem = 2;
    }

    public static final class Profile {
        public final int id;
        public final String deviceId;
        public volatile long coins;
        public volatile long gems;
        /** version and lang of the device's last notice call. */
        public volatile String version;
        public volatile String lang;
        /** The offers this device completed, latest first. */
        public final List<Offer> completed = new CopyOnWriteArrayList<>();

        Profile(int id, String deviceId) {
            this.id = id;
            this.deviceId = deviceId;
        }
    }

    /** An app to install for coins and gems; its link is a page of this server. */
    public static final class Offer {
        public final int id;
        public final String title;
        public final int coins;
        public final Integer gems;

        Offer(int id, String title, int coins, Integer gems) {
            this.id = id;
            this.title = title;
            this.coins = coins;
            this.gems = gems;
        }
    }

    /** A page to visit for coins (auto redirect gigs). */
    public static final class Page {
        public final int id;
        public final String url;
        public final int minWatchTime;
        public final int coin;
        public final boolean featured;

        Page(int id, String url, int minWatchTime, int coin, boolean featured) {
            this.id = id;
            this.url = url;
            this.minWatchTime = minWatchTime;
            this.coin = coin;
            this.featured = featured;
        }
    }

    /** A video to watch for coins. With html, the app plays video_html; else the player loads id. */
    public static final class Video {
        public final String id;
        public final String type;
        public final String url;
        public final int minWatchTime;
        public final int coin;
        public final int category;
        public volatile boolean featured;
        public volatile boolean html;
        /** Live videos: each verify credits the coin again and the same gig goes on. */
        public volatile boolean continuous;
        public volatile boolean enableTouch;
        public volatile int maxErrorTime = 20;

        Video(String id, String type, String url, int minWatchTime, int coin, int category) {
            this.id = id;
            this.type = type;
            this.url = url;
            this.minWatchTime = minWatchTime;
            this.coin = coin;
            this.category = category;
        }
    }

    /** One page or video handed to a profile; gid and ts identify it in verify, report and skip. */
    public static final class Gig {
        public final String gid;
        public final int ts;
        public final Profile profile;
        public final Page page;
        public final Video video;
        /** Server second from which the watch time counts (the hand-out, then each continuous verify). */
        volatile long counted;
        public volatile int earned;
        public volatile boolean done;
        public volatile boolean skipped;
        /** The error code of a report (sid). */
        public volatile String reported;

        Gig(String gid, int ts, Profile profile, Page page, Video video) {
            this.gid = gid;
            this.ts = ts;
            this.profile = profile;
            this.page = page;
            this.video = video;
            this.counted = ts;
        }
    }

    /** One request as received; form holds the query and the form-encoded body. */
    public static final class Request extends LoopbackHttp.Request {
        Request(HttpExchange exchange, byte[] body) {
            super(exchange, body);
        }
    }

    /**
     * Signs the app keys. Fixed, so that a key the app cached (it keeps the first one it gets for
     * the life of the process) stays valid on every instance of this server.
     */
    private static final String KEY_SECRET = "app-server-stand-in";
    private static final Pattern GAME_VALUE = Pattern.compile("[\\w:.\\-]{1,64}");

    public final Notice notice = new Notice();

    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final List<Page> pages = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private final List<Offer> offers = new ArrayList<>();
    private final Map<String, Gig> gigs = new LinkedHashMap<>();
    private final List<String> redirects = new ArrayList<>();
    private int nextId = 1;
    private long clockOffset;

    public AppServer() {
        super(Request::new);
    }

    // ---- lifecycle ----

    /** Starts on a free loopback port. */
    public AppServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0: a free one), e.g. the port of the app_backend_url resource. */
    public synchronized AppServer start(int port) throws IOException {
        open(port, "app-stand-in");
        return this;
    }

    // ---- test set-up ----

    public synchronized Page addPage(String url, int minWatchTime, int coin, boolean featured) {
        Page page = new Page(nextId++, url, minWatchTime, coin, featured);
        pages.add(page);
        return page;
    }

    public synchronized Video addVideo(String id, String type, String url, int minWatchTime, int coin, int category) {
        Video video = new Video(id, type, url, minWatchTime, coin, category);
        videos.add(video);
        return video;
    }

    public synchronized Offer addOffer(String title, int coins, Integer gems) {
        Offer offer = new Offer(nextId++, title, coins, gems);
        offers.add(offer);
        return offer;
    }

    /** The device installed the offer's app: it moves to the device's history, with its reward. */
    public synchronized void complete(String deviceId, Offer offer) {
        Profile profile = profileOf(deviceId);
        profile.completed.add(0, offer);
        profile.coins += offer.coins;
        profile.gems += offer.gems == null ? 0 : offer.gems;
    }

    /** The address an offer's link opens. */
    public String offerLink(Offer offer) {
        return baseUrl() + "visit/offer" + offer.id;
    }

    /** Registers a redirect to target and returns the address that answers with it. */
    public synchronized String addRedirect(String target) {
        redirects.add(target);
        return baseUrl() + "go/" + redirects.size();
    }

    /** Moves the server's clock on, so a watch time elapses without waiting for it. */
    public synchronized void advance(int seconds) {
        clockOffset += seconds;
    }

    // ---- what the server holds and received ----

    public synchronized Profile profile(String deviceId) {
        return profiles.get(deviceId);
    }

    public synchronized List<Gig> gigs() {
        return new ArrayList<>(gigs.values());
    }

    // ---- requests ----

    @Override
    protected Object error(HttpError error) {
        return Map.of("success", false, "error", error.getMessage());
    }

    @Override
    protected void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        if (answer instanceof Redirect) {
            exchange.getResponseHeaders().set("Location", ((Redirect) answer).location);
            exchange.sendResponseHeaders(302, -1);
        } else {
            super.reply(exchange, status, answer);
        }
    }

    private static final class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }
    }

    @Override
    protected Object route(Request request, byte[] body) {
        String path = request.path;
        if (path.startsWith("/go/")) return redirect(path.substring(4));
        if (path.startsWith("/games/")) return game(request);
        switch (path) {
            case "/api/notice":
                return notice(request);
            case "/api/profile":
                return profileJson(profileByDevice(request));
            case "/api/offers":
            case "/api/history":
                return offerList(profileByDevice(request), path.endsWith("history"));
            case "/api/gigs/redirect":
                return nextPage(keyProfile(request), isTrue(request.form.get("is_featured")));
            case "/api/gigs/redirect/verify":
                return verifyPage(request);
            case "/api/gigs/video":
                return nextVideo(keyProfile(request), request);
            case "/api/gigs/video/verify":
                return verifyVideo(request);
            case "/api/gigs/video/report":
            case "/api/gigs/video/skip":
                return endVideo(request, path.endsWith("report"));
            case "/page/":
                return html(title(request.form.get("ty")), pageText(request));
            case "/cashback/":
                return html("Cashback", request.form.containsKey("kw")
                        ? "Stores for \"" + escape(request.form.get("kw")) + "\"" : "Stores");
            case "/gigs/list/":
                return html("Gigs", gigList(request));
            case "/gigs/task/":
                return html("Gig task", "Task " + escape(String.valueOf(request.form.get("tid"))));
            default:
                if (path.startsWith("/visit/")) return html("Visit", "Page " + escape(path.substring(7)));
                throw new HttpError(404, "No route " + request.method + " " + path);
        }
    }

    private Map<String, Object> notice(Request request) {
        Profile profile = profileByDevice(request);
        profile.version = request.form.get("version");
        profile.lang = request.form.get("lang");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("app_key", appKey(profile.deviceId));
        answer.put("is_police", notice.police);
        answer.put("is_staff", notice.staff);
        answer.put("allow_invite", notice.allowInvite);
        answer.put("allow_daily_gem", notice.allowDailyGem);
        answer.put("passive_video_interval", notice.passiveVideoInterval);
        answer.put("force_notification_screenshot", new ArrayList<>(notice.forceNotificationScreenshot));
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("enable", notice.videoEnable);
        video.put("limit", notice.videoLimit);
        video.put("per_gem", notice.videoPerGem);
        answer.put("video", video);
        return answer;
    }

    private Map<String, Object> profileJson(Profile profile) {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("id", String.valueOf(profile.id));
        inner.put("coin", NumberFormat.getNumberInstance(Locale.US).format(profile.coins));
        inner.put("gems", NumberFormat.getNumberInstance(Locale.US).format(profile.gems));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("profile", inner);
        answer.put("tos", baseUrl() + "page/?ty=tos");
        return answer;
    }

    /** The offers the device has yet to complete, or (history) those it completed. */
    private List<Map<String, Object>> offerList(Profile profile, boolean history) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Offer offer : history ? profile.completed : offers) {
            if (!history && profile.completed.contains(offer)) continue;
            Map<String, Object> ad = new LinkedHashMap<>();
            ad.put("title", offer.title);
            ad.put("link", offerLink(offer));
            ad.put("coins", offer.coins);
            ad.put("gems", offer.gems);
            list.add(ad);
        }
        return list;
    }

    private Profile profileByDevice(Request request) {
        String deviceId = request.form.get("device_id");
        if (deviceId == null || deviceId.isEmpty()) throw new HttpError(400, "device_id is missing");
        return profileOf(deviceId);
    }

    /** The device's profile, made on its first call. */
    private Profile profileOf(String deviceId) {
        return profiles.computeIfAbsent(deviceId, id -> new Profile(profiles.size() + 1, id));
    }

    /** The profile whose app key (from its notice) the request carries. */
    private Profile keyProfile(Request request) {
        Profile profile = profileOfKey(request.headers.get("App-Key"));
        if (profile == null) throw new HttpError(401, "No valid App-Key");
        return profile;
    }

    private Profile profileOfKey(String key) {
        int dot = key == null ? -1 : key.indexOf('.');
        if (dot < 0) return null;
        String deviceId;
        try {
            deviceId = new String(Base64.getUrlDecoder().decode(key.substring(0, dot)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!appKey(deviceId).equals(key)) return null;
        return profileOf(deviceId);
    }

    private static String appKey(String deviceId) {
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(deviceId.getBytes(StandardCharsets.UTF_8));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((KEY_SECRET + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sign = new StringBuilder();
            for (int i = 0; i < 8; i++) sign.append(String.format("%02x", hash[i]));
            return id + "." + sign;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- gigs ----

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private Gig handOut(Profile profile, Page page, Video video) {
        Gig gig = new Gig("g" + nextId++, (int) now(), profile, page, video);
        gigs.put(gig.gid, gig);
        return gig;
    }

    /** The gig a verify, report or skip names: the profile's own, not yet finished. */
    private Gig openGig(Request request, Profile profile) {
        Gig gig = gigs.get(request.form.get("tid"));
        return gig != null && gig.profile == profile && !gig.done ? gig : null;
    }

    private boolean finished(Profile profile, Page page, Video video) {
        for (Gig gig : gigs.values()) {
            if (gig.profile == profile && gig.done && gig.page == page && gig.video == video) return true;
        }
        return false;
    }

    /** A verify passes for the gig's own ts once its watch time has elapsed on this server's clock. */
    private boolean watched(Gig gig, String ts, int minWatchTime) {
        return String.valueOf(gig.ts).equals(ts) && now() - gig.counted >= minWatchTime;
    }

    private Map<String, Object> failure(Gig gig) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        if (gig != null) {
            answer.put("gid", gig.gid);
            answer.put("ts", gig.ts);
        }
        return answer;
    }

    private Map<String, Object> nextPage(Profile profile, boolean featured) {
        for (Page page : pages) {
            if ((!featured || page.featured) && !finished(profile, page, null)) {
                Gig gig = handOut(profile, page, null);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("id", String.valueOf(page.id));
                info.put("url", page.url != null ? page.url : baseUrl() + "visit/" + page.id);
                info.put("min_watch_time", page.minWatchTime);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("success", true);
                answer.put("gid", gig.gid);
                answer.put("ts", gig.ts);
                answer.put("coin", page.coin);
                answer.put("page_info", info);
                return answer;
            }
        }
        return failure(null);
    }

    private Map<String, Object> verifyPage(Request request) {
        Profile profile = keyProfile(request);
        Gig gig = openGig(request, profile);
        if (gig == null || gig.page == null || !watched(gig, request.form.get("ts"), gig.page.minWatchTime)) {
            return failure(gig);
        }
        gig.done = true;
        gig.earned = gig.page.coin;
        profile.coins += gig.page.coin;
        return nextPage(profile, isTrue(request.form.get("is_featured")));
    }

    private Map<String, Object> nextVideo(Profile profile, Request request) {
        Set<Video> excluded = new HashSet<>();
        String excludes = request.form.get("exclude_gid");
        if (excludes != null) {
            for (String gid : excludes.split(",")) {
                Gig gig = gigs.get(gid.trim());
                if (gig != null) excluded.add(gig.video);
            }
        }
        boolean featured = isTrue(request.form.get("is_featured"));
        int category = toInt(request.form.get("video_category"));
        for (Video video : videos) {
            if ((!featured || video.featured) && (category == 0 || video.category == category)
                    && !excluded.contains(video) && !finished(profile, null, video)) {
                return videoJson(handOut(profile, null, video));
            }
        }
        return failure(null);
    }

    private Map<String, Object> videoJson(Gig gig) {
        Video video = gig.video;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", video.id);
        info.put("url", video.url);
        info.put("ourl", video.url);
        info.put("min_watch_time", video.minWatchTime);
        info.put("max_error_time", video.maxErrorTime);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("gid", gig.gid);
        answer.put("ts", gig.ts);
        answer.put("coin", video.coin);
        answer.put("continuous", video.continuous);
        answer.put("enable_touch", video.enableTouch);
        answer.put("video_type", video.type);
        answer.put("video_html", video.html ? "<!DOCTYPE html><html><body style=\"margin:0\"><video src=\""
                + escape(video.url) + "\" autoplay playsinline style=\"width:100%\"></video><script>"
                + "var v=document.querySelector('video');function pauseVideo(){v.pause()}function playVideo(){v.play()}"
                + "v.onended=function(){if(window.PlayerBridge)PlayerBridge.onFinish()}</script></body></html>" : null);
        answer.put("video_info", info);
        return answer;
    }

    private Map<String, Object> verifyVideo(Request request) {
        Profile profile = keyProfile(request);
        Gig gig = openGig(request, profile);
        if (gig == null || gig.video == null || !watched(gig, request.form.get("ts"), gig.video.minWatchTime)) {
            return failure(gig);
        }
        gig.earned += gig.video.coin;
        profile.coins += gig.video.coin;
        if (gig.video.continuous) {
            gig.counted = now();
            Map<String, Object> answer = failure(gig);
            answer.put("success", true);
            answer.put("coin", gig.video.coin);
            answer.put("continuous", true);
            return answer;
        }
        gig.done = true;
        return nextVideo(profile, request);
    }

    /** Report (an error code in sid) or skip: the gig ends unpaid and the next video follows. */
    private Map<String, Object> endVideo(Request request, boolean report) {
        Profile profile = keyProfile(request);
        Gig gig = openGig(request, profile);
        if (gig == null || gig.video == null) return failure(gig);
        gig.done = true;
        if (report) {
            gig.reported = request.form.get("sid");
        } else {
            gig.skipped = true;
        }
        return nextVideo(profile, request);
    }

    // ---- games, redirects and pages ----

    /** The game page's encoded play parameters (Base64 of {"t": seconds, "v": time}) give its callback. */
    private Map<String, Object> game(Request request) {
        keyProfile(request);
        Map<?, ?> params;
        try {
            String code = request.form.get("code");
            params = gson.fromJson(new String(Base64.getDecoder().decode(code == null ? "" : code),
                    StandardCharsets.UTF_8), Map.class);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Unreadable code");
        }
        Object t = params == null ? null : params.get("t");
        Object v = params == null ? null : params.get("v");
        if (!(t instanceof Number) || Math.abs(now() - ((Number) t).longValue()) > 300
                || v == null || !GAME_VALUE.matcher(String.valueOf(v)).matches()) {
            return failure(null);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("callback", "play('" + v + "'," + ((Number) t).longValue() + ")");
        return answer;
    }

    private Redirect redirect(String number) {
        int index = toInt(number) - 1;
        if (index < 0 || index >= redirects.size()) throw new HttpError(404, "No redirect " + number);
        return new Redirect(redirects.get(index));
    }

    private String pageText(Request request) {
        Profile profile = profileOfKey(request.headers.get("App-Key"));
        if (profile == null) return "Sign in with the app to see this page.";
        return "Coins: " + NumberFormat.getNumberInstance(Locale.US).format(profile.coins)
                + " &middot; Gems: " + NumberFormat.getNumberInstance(Locale.US).format(profile.gems);
    }

    private String gigList(Request request) {
        StringBuilder list = new StringBuilder("<ul>");
        Profile profile = profileOfKey(request.headers.get("App-Key"));
        for (Gig gig : gigs.values()) {
            if (gig.profile == profile && (!"3".equals(request.form.get("ty")) || gig.done)) {
                list.append("<li>").append(gig.gid).append(gig.done ? " (done, " + gig.earned + " coins)" : "")
                        .append("</li>");
            }
        }
        return list.append("</ul>").toString();
    }

    private static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>"
                + "<body><h1>" + escape(title) + "</h1><p>" + text + "</p></body></html>";
    }

    private static String title(String type) {
        if (type == null || type.isEmpty()) return "Page";
        String words = type.replace('_', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equals(value);
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
