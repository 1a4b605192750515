package com.fenrovo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's own backend, which cannot be had: the "api/v2/<action>" JSON actions
 * (FenrovoQuery.apiV2, HttpCaller.callAPIv2), the multipart "photoupload" forms (label, diaryImage,
 * issue), PollingService's check_messages and the "fws" form login. JDK HTTP server on 127.0.0.1,
 * org.json, all state in memory; replies are computed from what was stored. Wire contract:
 * shared/gaps/server-api.md. No account is gold and no purchase verifies unless a test says so.
 */
public final class BackendServer {
    static final String AUTH_FAILED = "Authentication Failed";
    static final String BAD_LOGIN = "Invalid username or password";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Prefs only the server sets. */
    private static final List<String> SERVER_PREFS = java.util.Arrays.asList("gold", "goldType", "goldExpiry", "email", "email.validated");

    /** Ends an action with {"result":"FAIL","error":message}. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private static final class Photo {
        final int owner;
        final byte[] data;
        final String key = token();

        Photo(int owner, byte[] data) {
            this.owner = owner;
            this.data = data;
        }
    }

    private static final class Part {
        String name;
        String filename;
        byte[] data;

        String text() {
            return new String(data, UTF8);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final Catalogue catalogue;
    final DiaryBook diary;
    final Nutrition nutrition;
    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Account.Session> sessions = new LinkedHashMap<String, Account.Session>();
    private final Map<Integer, Photo> photos = new HashMap<Integer, Photo>();
    private final Map<String, Integer> validationCodes = new HashMap<String, Integer>();
    private final List<JSONObject> labels = new ArrayList<JSONObject>();
    private final List<JSONObject> issues = new ArrayList<JSONObject>();
    private int nextUserId = 1;
    private int nextId = 1000;
    private String privacyNotice;

    private BackendServer(int port) throws IOException, JSONException {
        InputStream in = BackendServer.class.getResourceAsStream("/catalogue.json");
        if (in == null)
            throw new IOException("catalogue.json is not on the class path");
        catalogue = new Catalogue(new JSONObject(new String(readAll(in), UTF8)));
        diary = new DiaryBook(this);
        nutrition = new Nutrition(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                BackendServer.this.handle(ex);
            }
        });
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in could not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- test switches

    public synchronized void setGold(String email, boolean gold) {
        Account a = require(email);
        a.prefs.put("gold", String.valueOf(gold));
        if (!gold) {
            a.prefs.remove("goldType");
            a.prefs.remove("goldExpiry");
        }
    }

    /** Lets android_subscription / verify_android_inapp_purchase of this user succeed. */
    public synchronized void setPurchaseVerified(String email, boolean verified) {
        require(email).purchaseVerified = verified;
    }

    /** A professional hides (or shows again) nutrition information for this user, from the next login on. */
    public synchronized void setHideNutrition(String email, boolean hide) {
        require(email).hideNutrition = hide;
    }

    /** A privacy notice sent at login until the user acknowledges it (pref ppv); null = none. */
    public synchronized void setPrivacyNotice(String notice) {
        privacyNotice = notice;
    }

    /** A professional asks to monitor this user (shown as a pending pro request). */
    public synchronized void addProRequest(String email, int proId, String name) {
        try {
            require(email).pros.put(proId, new JSONObject().put("name", name).put("proId", proId).put("clientVerified", false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This user becomes a client of a professional who monitors them (goldType "client", a verified pro). */
    public synchronized void setProClient(String email, int proId, String name) {
        addProRequest(email, proId, name);
        Account a = require(email);
        a.prefs.put("goldType", "client");
        try {
            a.pros.get(proId).put("clientVerified", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's study enrolments and what was sent with them (meta, dactionId), as JSON text. */
    public synchronized String enrollmentsJson(String email) {
        Account a = require(email);
        try {
            return new JSONObject().put("enrolled", new JSONObject(a.enrolled)).put("data", new JSONObject(a.enrollmentData)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An account whose targets were never set (made elsewhere): get_targets answers none until suggested. */
    public synchronized void clearTargets(String email) {
        require(email).targets.clear();
    }

    /** get_diary of that user and day, as JSON text. */
    public synchronized String diaryJson(String email, String day) {
        try {
            return diary.getDiary(require(email), dayText(parseDay(day))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last mail "sent" to the user (validation or password-reset link), or null. */
    public synchronized String lastMail(String email) {
        return require(email).lastMail;
    }

    /** The user's label uploads (foodId, barcode, superScan, source, photos), as JSON text. */
    public synchronized String labelsJson(String email) {
        int id = require(email).id;
        JSONArray r = new JSONArray();
        for (JSONObject label : labels)
            if (label.optInt("userId") == id)
                r.put(label);
        return r.toString();
    }

    private Account require(String email) {
        Account a = byEmail(email);
        if (a == null)
            throw new IllegalArgumentException("No account " + email);
        return a;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (path.startsWith("/api/v2/")) {
                    out = api(path.substring("/api/v2/".length()), body).getBytes(UTF8);
                } else if (path.equals("/photoupload")) {
                    out = upload(query, ex.getRequestHeaders().getFirst("Content-Type"), body).getBytes(UTF8);
                } else if (path.equals("/fws")) {
                    out = formLogin(new String(body, UTF8)).getBytes(UTF8);
                } else if (path.startsWith("/photo/")) {
                    Photo p = photos.get(parseInt(path.substring("/photo/".length())));
                    if (p == null || !p.key.equals(query.get("key"))) {
                        status = 403;
                        type = "text/plain; charset=utf-8";
                        out = "403 Forbidden".getBytes(UTF8);
                    } else {
                        type = "image/jpeg";
                        out = "thumb".equals(query.get("size")) ? thumbnail(p.data) : p.data;
                    }
                } else if (path.equals("/validate")) {
                    type = "text/plain; charset=utf-8";
                    out = validate(query.get("code")).getBytes(UTF8);
                } else {
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    out = "Not found".getBytes(UTF8);
                }
            }
        } catch (Exception e) {
            status = 500;
            out = fail("Server error - " + e).getBytes(UTF8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String fail(String error) {
        try {
            return new JSONObject().put("result", "FAIL").put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String api(String action, byte[] body) {
        JSONObject req;
        try {
            req = new JSONObject(new String(body, UTF8));
        } catch (JSONException e) {
            return fail("The request could not be read");
        }
        try {
            return dispatch(action, req).toString();
        } catch (Fail f) {
            return fail(f.getMessage());
        } catch (JSONException e) {
            return fail("Bad request - " + e.getMessage());
        } catch (RuntimeException e) {
            return fail("Bad request - " + e);
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null)
            return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0)
                    m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                m.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return m;
    }

    private static Map<String, List<Part>> multipart(String contentType, byte[] body) {
        Map<String, List<Part>> parts = new LinkedHashMap<String, List<Part>>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find())
            throw new Fail("Not a multipart form");
        String all = new String(body, LATIN1), delim = "--" + b.group(1);
        int pos = all.indexOf(delim);
        while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
            int start = pos + delim.length();
            int headerEnd = all.indexOf("\r\n\r\n", start);
            int next = headerEnd < 0 ? -1 : all.indexOf("\r\n" + delim, headerEnd + 4);
            if (next < 0)
                break;
            String headers = all.substring(start, headerEnd);
            Part p = new Part();
            Matcher n = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
            p.name = n.find() ? n.group(1) : "";
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            p.filename = f.find() ? f.group(1) : null;
            p.data = all.substring(headerEnd + 4, next).getBytes(LATIN1);
            if (!parts.containsKey(p.name))
                parts.put(p.name, new ArrayList<Part>());
            parts.get(p.name).add(p);
            pos = next + 2;
        }
        return parts;
    }

    private static String text(Map<String, List<Part>> form, String name) {
        List<Part> l = form.get(name);
        return l == null || l.isEmpty() ? null : l.get(0).text();
    }

    // ---------------------------------------------------------------- helpers

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    int newId() {
        return nextId++;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Accepts "2024-3-5" and "2024-03-05". */
    static LocalDate parseDay(String s) {
        try {
            String[] p = s.trim().split("-");
            return LocalDate.of(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim().split("[ T]")[0]));
        } catch (RuntimeException e) {
            throw new Fail("Invalid day " + s);
        }
    }

    /** The unpadded form Day.toString() writes. */
    static String dayText(LocalDate d) {
        return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    private static String day(JSONObject req, String key) throws JSONException {
        return dayText(parseDay(req.getString(key)));
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim()))
                return a;
        return null;
    }

    private Account.Session newSession(Account a) {
        Account.Session s = new Account.Session(token(), a.id);
        sessions.put(s.token, s);
        return s;
    }

    /** The session of a request's auth {userId, token}; anything else is an authentication failure. */
    private Account.Session session(JSONObject auth) {
        Account.Session s = auth == null ? null : sessions.get(auth.optString("token", ""));
        if (s == null || s.userId != auth.optInt("userId", -1) || !accounts.containsKey(s.userId))
            throw new Fail(AUTH_FAILED);
        return s;
    }

    private void queue(Account a, String type, String text, Account.Session except) {
        for (Account.Session s : sessions.values()) {
            if (s.userId != a.id || s == except)
                continue;
            boolean dup = false;
            for (JSONObject m : s.messages)
                dup |= type.equals(m.optString("type")) && "DATA_CHANGED".equals(type);
            try {
                if (!dup)
                    s.messages.add(new JSONObject().put("type", type).putOpt("text", text));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The diary changed through session s: the user's other sessions are told to reload. */
    private void changed(Account.Session s) {
        queue(accounts.get(s.userId), "DATA_CHANGED", null, s);
    }

    // ---------------------------------------------------------------- actions

    private JSONObject dispatch(String action, JSONObject req) throws JSONException {
        if (action.equals("signup"))
            return signup(req);
        if (action.equals("login") && req.has("email"))
            return passwordLogin(req.optString("email"), req.optString("password"));
        if (action.equals("reset_password"))
            return resetPassword(req.optString("email"));
        if (action.equals("googlelogin") || action.equals("fblogin"))
            throw new Fail("This sign-in method is not offered, please use your email and password");
        Account.Session s = session(req.optJSONObject("auth"));
        Account a = accounts.get(s.userId);
        JSONObject ok = new JSONObject().put("result", "SUCCESS");
        if (action.startsWith("add_") || action.startsWith("edit_") || action.startsWith("del_")) {
            String suffix = action.substring(action.indexOf('_') + 1);
            if (suffix.equals("serving") || suffix.equals("exercise") || suffix.equals("biometric") || suffix.equals("note")) {
                String type = DiaryBook.typeOfAction(suffix);
                JSONObject r = action.startsWith("add_") ? diary.add(a, type, req.getJSONObject(suffix))
                        : action.startsWith("edit_") ? diary.edit(a, type, req.getJSONObject(suffix)) : diary.delete(a, type, req);
                changed(s);
                return r;
            }
        }
        switch (action) {
            // accounts
            case "login":
                return loginReply(a, s);
            case "logout":
                sessions.remove(s.token);
                return ok;
            case "check_messages": {
                JSONArray list = new JSONArray();
                while (!s.messages.isEmpty())
                    list.put(s.messages.poll());
                return new JSONObject().put("messages", list);
            }
            case "get_profile":
                return profile(a);
            case "set_pref": {
                String key = req.getString("key");
                if (!SERVER_PREFS.contains(key)) {
                    if (req.has("val")) {
                        a.prefs.put(key, req.getString("val"));
                        if (key.equals("weightInKG"))
                            a.prefs.put("weightDate", dayText(LocalDate.now()));
                    } else {
                        a.prefs.remove(key);
                    }
                }
                return ok;
            }
            case "edit_gender":
                a.prefs.put("gender", req.getString("gender"));
                a.prefs.put("status", req.optString("status", "Normal"));
                return ok;
            case "edit_birthdate":
                a.prefs.put("birthdate", day(req, "birthdate"));
                return ok;
            case "change_email":
                changeEmail(a, req.getString("email"));
                return ok;
            case "resend_validation":
                if (!a.email.equalsIgnoreCase(req.optString("email", a.email).trim()))
                    changeEmail(a, req.getString("email"));
                else
                    sendValidation(a);
                return ok;
            case "chpwd": {
                String old = req.optString("old", ""), nw = req.optString("new", "");
                if (!old.equals(a.password) && !(s.reset && old.isEmpty()))
                    throw new Fail("The current password is not correct");
                if (nw.isEmpty())
                    throw new Fail("Please enter a new password");
                a.password = nw;
                s.reset = false;
                return ok;
            }
            case "get_user_share_items": {
                JSONArray enrollments = new JSONArray();
                for (Map.Entry<String, Boolean> e : a.enrolled.entrySet())
                    enrollments.put(new JSONObject().put("name", e.getKey()).put("enrolled", e.getValue()));
                return new JSONObject().put("friends", friends(a)).put("pros", pros(a)).put("enrollments", enrollments);
            }
            case "set_sharing_item":
                sharing(a, req);
                return ok;
            case "android_subscription": {
                if (!a.purchaseVerified)
                    throw new Fail("The purchase could not be verified");
                String plan = req.optString("plan", "gold");
                int months = plan.equals("gold_annual") ? 12 : plan.equals("gold_biannual") ? 6 : 1;
                a.prefs.put("gold", "true");
                a.prefs.put("goldType", "android");
                a.prefs.put("goldExpiry", String.valueOf(ZonedDateTime.now().plusMonths(months).toInstant().toEpochMilli()));
                return ok;
            }
            case "verify_android_inapp_purchase":
                if (!a.purchaseVerified)
                    throw new Fail("The purchase could not be verified");
                return ok;

            // diary
            case "get_diary":
                return diary.getDiary(a, day(req, "day"));
            case "copy":
                diary.copy(a, day(req, "from"), day(req, "to"));
                changed(s);
                return ok;
            case "set_complete":
                a.complete.put(day(req, "day"), Boolean.parseBoolean(req.optString("complete", "false")));
                changed(s);
                return ok;
            case "update_order":
                diary.updateOrder(a, req.optJSONArray("diaryEntries"));
                changed(s);
                return ok;
            case "set_dayinfo_meta": {
                JSONObject meta = DiaryBook.meta(req.opt("meta"));
                if (meta == null)
                    a.dayMeta.remove(day(req, "day"));
                else
                    a.dayMeta.put(day(req, "day"), meta);
                return ok;
            }
            case "add_diary_entries": {
                JSONObject r = diary.addOrReplace(a, req.optJSONArray("diaryEntries"));
                changed(s);
                return r;
            }
            case "delete_source_diary_entries": {
                int n = diary.deleteSource(a, day(req, "day"), req.getString("source"));
                changed(s);
                return ok.put("deleted", n);
            }
            case "get_photo_url":
            case "get_photo_thumbnail_url": {
                int id = req.optInt("photoId", -1);
                Photo p = photos.get(id);
                if (p == null || p.owner != a.id)
                    throw new Fail("403 Forbidden - the photo link is no longer valid");
                return new JSONObject().put("signed_url", baseUrl() + "photo/" + id + "?key=" + p.key
                        + (action.equals("get_photo_thumbnail_url") ? "&size=thumb" : ""));
            }

            // catalogue
            case "get_metrics":
                return new JSONObject().put("metrics", catalogue.metrics);
            case "get_nutrients":
                return new JSONObject().put("nutrients", catalogue.nutrients);
            case "get_topactivities":
                return new JSONObject().put("activities", topActivities(a));
            case "find_activity": {
                String[] words = req.optString("query", "").toLowerCase(Locale.US).trim().split("\\s+");
                JSONArray r = new JSONArray();
                for (JSONObject act : catalogue.activities) {
                    String text = (act.optString("name") + " " + act.optString("category")).toLowerCase(Locale.US);
                    boolean all = true;
                    for (String w : words)
                        all &= text.contains(w);
                    if (all)
                        r.put(act);
                }
                return new JSONObject().put("activities", r);
            }
            case "get_activity": {
                int id = req.getInt("id");
                if (id == 0)
                    return new JSONObject().put("id", 0).put("name", "Custom").put("cals", 0);
                JSONObject act = catalogue.activity(id);
                if (act == null)
                    throw new Fail("Activity " + id + " not found");
                return new JSONObject(act.toString());
            }
            case "get_topfoods":
                return new JSONObject().put("foods", topFoods(a));
            case "find_food":
                return new JSONObject().put("foods", catalogue.find(req.optString("query", ""), req.optString("tab", "ALL"), a, usage(a)));
            case "get_food":
                return catalogue.foodJson(catalogue.food(req.getInt("id")), a);
            case "get_foods": {
                JSONArray ids = req.optJSONArray("ids"), r = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++)
                    if (catalogue.foods.containsKey(ids.getInt(i)))
                        r.put(catalogue.foodJson(catalogue.foods.get(ids.getInt(i)), a));
                return new JSONObject().put("foods", r);
            }
            case "barcode": {
                JSONObject f = catalogue.byBarcode(req.optString("query", ""), a);
                return f != null ? new JSONObject().put("foodId", f.getInt("id")) : ok;
            }
            case "get_myfoods": {
                JSONArray foods = new JSONArray(), recipes = new JSONArray();
                for (JSONObject f : catalogue.foods.values())
                    if (f.optInt("owner") == a.id && !f.optBoolean("retired"))
                        (Catalogue.isRecipe(f) ? recipes : foods).put(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name")));
                return new JSONObject().put("foods", foods).put("recipes", recipes);
            }
            case "add_food":
                return ok.put("id", catalogue.save(req.getJSONObject("data"), a));
            case "del_food":
                deleteFood(a, req);
                return ok;
            case "food_stats":
                return foodStats(a, req.getInt("id"));
            case "mark_favourite": {
                int foodId = req.getInt("foodId"), translationId = req.optInt("translationId", 0);
                for (int i = a.favourites.size() - 1; i >= 0; i--)
                    if (a.favourites.get(i)[0] == foodId)
                        a.favourites.remove(i);
                if (req.optBoolean("fav"))
                    a.favourites.add(new int[]{foodId, translationId});
                return ok;
            }

            // computed
            case "get_summary":
                return new JSONObject().put("summary", nutrition.daySummary(a, day(req, "day")));
            case "get_targets":
                return new JSONObject().put("targets", Nutrition.targets(a));
            case "suggest_targets": {
                if (!req.has("id"))
                    return new JSONObject().put("targets", nutrition.suggestAll(a));
                JSONObject t = nutrition.suggestion(a, req.getInt("id"));
                return new JSONObject().put("targets", t == null ? new JSONArray() : new JSONArray().put(t));
            }
            case "edit_target": {
                JSONObject t = new JSONObject().put("id", req.getInt("id")).put("vis", req.optBoolean("vis"))
                        .put("custom", req.optBoolean("cus"));
                if (req.has("min"))
                    t.put("min", req.getDouble("min"));
                if (req.has("max"))
                    t.put("max", req.getDouble("max"));
                a.targets.put(req.getInt("id"), t);
                return ok;
            }
            case "get_report":
                return nutrition.report(a, req.getString("start"), req.getString("end"), req.optString("type", "All"),
                        req.optBoolean("supplements", true));
            case "get_macros":
                return nutrition.macroTrend(a, req.getString("start"), req.getString("end"), req.optString("type", "All"));
            case "get_nutrient":
                return nutrition.nutrientTrend(a, req.getInt("nutrientId"), req.getString("start"), req.getString("end"),
                        req.optString("type", "All"));
            case "get_biometrics":
                return nutrition.biometricTrend(a, req.getInt("metricId"), req.getInt("unitId"), req.getString("start"), req.getString("end"));
            case "suggest_foods":
                return nutrition.suggestFoods(a, req.optString("foodType", "ALL_FOOD"), day(req, "day"), req.optJSONObject("exclusions"));
            case "suggest_feedback":
                a.feedback.put(req.getInt("foodId"), Boolean.parseBoolean(req.optString("like", "false")));
                return ok;
            case "oracle_query":
                return nutrition.oracle(a, req.getInt("nutrientId"), req.optInt("rankBy", 1), req.optInt("limit", 20),
                        req.optJSONArray("categoryIds"));
            default:
                throw new Fail("Unknown action " + action);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject signup(JSONObject req) throws JSONException {
        String email = req.optString("email", "").trim(), password = req.optString("password", "");
        if (email.isEmpty() || password.isEmpty())
            throw new Fail("Please enter an email address and a password");
        if (byEmail(email) != null)
            throw new Fail("An account already exists for " + email);
        Account a = new Account(nextUserId++, System.currentTimeMillis());
        a.email = email;
        a.password = password;
        boolean pounds = "Pounds".equals(req.optString("weight-unit")), inches = "Inches".equals(req.optString("height-unit"));
        double weight = Double.parseDouble(req.optString("weight", "60").trim());
        a.prefs.put("email", email);
        a.prefs.put("email.validated", "false");
        a.prefs.put("gold", "false");
        a.prefs.put("gender", req.optString("gender", "Female"));
        a.prefs.put("status", req.optString("reproduction", "Normal"));
        a.prefs.put("birthdate", dayText(LocalDate.of(Integer.parseInt(req.getString("year").trim()),
                month(req.getString("month")), Integer.parseInt(req.getString("day").trim()))));
        a.prefs.put("weightInKG", Double.toString(pounds ? weight * 0.45359237 : weight));
        a.prefs.put("weightDate", dayText(LocalDate.now()));
        a.prefs.put("heightInCM", Double.toString(Double.parseDouble(req.optString("height-cm", "160").trim())));
        a.prefs.put("weightUnit", pounds ? "Pounds" : "Kilograms");
        a.prefs.put("heightUnit", inches ? "Inches" : "Centimeters");
        a.prefs.put("pref.weight.unit", pounds ? "2" : "1");
        a.prefs.put("pref.height.unit", inches ? "2" : "1");
        a.prefs.put("weightGoal", Double.toString(Double.parseDouble(req.optString("weightGoal", "0").trim())));
        accounts.put(a.id, a);
        nutrition.suggestAll(a);
        sendValidation(a);
        return loginReply(a, newSession(a));
    }

    private static int month(String m) {
        String t = m.trim();
        if (t.matches("\\d+"))
            return Integer.parseInt(t);
        for (Month x : Month.values())
            if (t.length() >= 3 && x.name().startsWith(t.toUpperCase(Locale.US).substring(0, 3)))
                return x.getValue();
        throw new Fail("Invalid month " + m);
    }

    private JSONObject passwordLogin(String email, String password) throws JSONException {
        Account a = byEmail(email);
        if (a == null || !a.password.equals(password))
            throw new Fail(BAD_LOGIN);
        return loginReply(a, newSession(a));
    }

    /** HttpCaller.login: form "{command}={email}&password=..&mobile_login=v2". */
    private String formLogin(String body) {
        Map<String, String> f = form(body);
        String email = null;
        for (Map.Entry<String, String> e : f.entrySet())
            if (email == null && !e.getKey().equals("password") && !e.getKey().equals("mobile_login"))
                email = e.getValue();
        try {
            return passwordLogin(email, f.get("password")).toString();
        } catch (Fail x) {
            return fail(x.getMessage());
        } catch (JSONException x) {
            return fail("Bad request - " + x.getMessage());
        }
    }

    private JSONObject resetPassword(String email) throws JSONException {
        Account a = byEmail(email);
        if (a == null)
            throw new Fail("No account was found for " + email);
        Account.Session s = newSession(a);
        s.reset = true;
        a.lastMail = "Reset your password: fenrovo://login?act=2&auth=" + s.token + "&id=" + a.id;
        return new JSONObject().put("result", "SUCCESS");
    }

    private void changeEmail(Account a, String email) {
        String e = email.trim();
        if (e.isEmpty() || !e.contains("@"))
            throw new Fail("Please enter a valid email address");
        Account other = byEmail(e);
        if (other != null && other != a)
            throw new Fail("That email address is already in use");
        a.email = e;
        a.prefs.put("email", e);
        a.prefs.put("email.validated", "false");
        sendValidation(a);
    }

    private void sendValidation(Account a) {
        String code = token();
        validationCodes.put(code, a.id);
        a.lastMail = "Please validate your email address: " + baseUrl() + "validate?code=" + code;
    }

    /** GET validate?code=: the link of a validation mail. */
    private String validate(String code) {
        Integer id = code == null ? null : validationCodes.remove(code);
        Account a = id == null ? null : accounts.get(id);
        if (a == null)
            return "This link is no longer valid";
        a.prefs.put("email.validated", "true");
        queue(a, "VALIDATED_EMAIL", a.email, null);
        return "Thank you, " + a.email + " is validated";
    }

    private JSONArray prefs(Account a) throws JSONException {
        JSONArray r = new JSONArray();
        for (Map.Entry<String, String> e : a.prefs.entrySet())
            r.put(new JSONObject().put(e.getKey(), e.getValue()));
        return r;
    }

    private JSONObject loginReply(Account a, Account.Session s) throws JSONException {
        JSONArray favs = new JSONArray();
        for (int[] f : a.favourites)
            favs.put(new JSONObject().put("foodId", f[0]).put("translationId", f[1]));
        JSONObject r = new JSONObject().put("result", "SUCCESS").put("version", 1).put("id", a.id)
                .put("created", a.created).put("sessionKey", s.token).put("age", Nutrition.age(a))
                .put("gender", a.pref("gender", "")).put("mercola", Boolean.TRUE.equals(a.enrolled.get("MERCOLA")))
                .put("prefs", prefs(a)).put("favouritesV2", favs)
                .put("sharing", new JSONObject().put("pros", pros(a)).put("friends", friends(a)));
        if (privacyNotice != null && !privacyNotice.equals(a.prefs.get("ppv")))
            r.put("privacy_notice", privacyNotice);
        if (a.hideNutrition)
            r.put("client_details", new JSONObject().put("hideNutrition", true));
        return r;
    }

    private JSONObject profile(Account a) throws JSONException {
        JSONObject r = new JSONObject().put("result", "SUCCESS").put("created", a.created)
                .put("gender", a.pref("gender", "")).put("weight", a.pref("weightInKG", "60.0")).put("id", a.id)
                .put("pref.weight.unit", a.pref("pref.weight.unit", "1")).put("version", "1").put("email", a.email)
                .put("age", Nutrition.age(a));
        for (String k : new String[]{"birthdate", "weightInKG", "weightDate"})
            if (a.prefs.containsKey(k))
                r.put(k, a.prefs.get(k));
        return r.put("prefs", prefs(a)).put("status", a.pref("status", "Normal"));
    }

    // ---------------------------------------------------------------- sharing

    private JSONArray friends(Account a) throws JSONException {
        LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>(a.friendSide.keySet());
        for (Account o : accounts.values())
            if (o.friendSide.containsKey(a.id))
                ids.add(o.id);
        JSONArray r = new JSONArray();
        for (int id : ids) {
            Account o = accounts.get(id);
            String mine = a.friendSide.get(id), theirs = o.friendSide.get(a.id);
            r.put(new JSONObject().put("id", id).put("name", o.email).put("userStatus", mine == null ? "None" : mine)
                    .put("status", theirs == null ? "None" : theirs));
        }
        return r;
    }

    private static JSONArray pros(Account a) {
        JSONArray r = new JSONArray();
        for (JSONObject p : a.pros.values())
            r.put(p);
        return r;
    }

    private void sharing(Account a, JSONObject req) throws JSONException {
        String type = req.getString("type"), action = req.optString("action", "");
        if (type.equals("FRIEND") && action.equals("REQUEST")) {
            Account o = byEmail(req.optString("friendEmail", ""));
            if (o == null)
                throw new Fail("There is no user with the email address " + req.optString("friendEmail"));
            if (o == a)
                throw new Fail("You cannot add yourself as a friend");
            a.friendSide.put(o.id, "Accepted");
            queue(o, "FRIEND_REQUEST", a.email, null);
        } else if (type.equals("FRIEND") && action.equals("SET")) {
            Account o = accounts.get(req.getInt("friendId"));
            if (o == null)
                throw new Fail("There is no such user");
            if ("Accepted".equals(req.optString("state"))) {
                a.friendSide.put(o.id, "Accepted");
                queue(o, "FRIEND_ACCEPTED", a.email, null);
            } else {
                a.friendSide.remove(o.id);
                o.friendSide.remove(a.id);
                queue(o, "FRIEND_DECLINED", a.email, null);
            }
        } else if (type.equals("PRO")) {
            JSONObject p = a.pros.get(req.getInt("proId"));
            if (p == null)
                throw new Fail("There is no such professional");
            if (action.equals("ACCEPT"))
                p.put("clientVerified", true);
            else if (action.equals("DELETE") || action.equals("STOP"))
                a.pros.remove(req.getInt("proId"));
            else
                throw new Fail("Unknown sharing action " + action);
        } else if (type.equals("ENROLLMENT")) {
            String name = req.getString("name");
            a.enrolled.put(name, req.optBoolean("enroll"));
            if (req.has("meta"))
                a.enrollmentData.put(name + ".meta", req.get("meta"));
            if (req.has("dactionId"))
                a.enrollmentData.put(name + ".dactionId", req.get("dactionId"));
        } else {
            throw new Fail("Unknown sharing item " + type + " " + action);
        }
    }

    // ---------------------------------------------------------------- foods and activities

    /** food id -> number of the user's servings of it. */
    private static Map<Integer, Integer> usage(Account a) {
        Map<Integer, Integer> m = new HashMap<Integer, Integer>();
        for (JSONObject e : a.entries)
            if ("Serving".equals(e.optString("type"))) {
                Integer n = m.get(e.optInt("foodId"));
                m.put(e.optInt("foodId"), n == null ? 1 : n + 1);
            }
        return m;
    }

    private JSONArray topFoods(Account a) throws JSONException {
        final Map<Integer, Integer> used = usage(a);
        List<Integer> ids = new ArrayList<Integer>(used.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return used.get(y) - used.get(x);
            }
        });
        JSONArray r = new JSONArray();
        for (int id : ids) {
            JSONObject f = catalogue.foods.get(id);
            if (f != null && Catalogue.visibleTo(f, a) && r.length() < 20)
                r.put(catalogue.searchHit(f, used.get(id)));
        }
        return r;
    }

    private JSONArray topActivities(Account a) {
        final Map<Integer, Integer> used = new HashMap<Integer, Integer>();
        for (JSONObject e : a.entries)
            if ("Exercise".equals(e.optString("type")) && catalogue.activity(e.optInt("activityId")) != null) {
                Integer n = used.get(e.optInt("activityId"));
                used.put(e.optInt("activityId"), n == null ? 1 : n + 1);
            }
        List<JSONObject> list = new ArrayList<JSONObject>(catalogue.activities);
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                Integer ux = used.get(x.optInt("id")), uy = used.get(y.optInt("id"));
                return (uy == null ? 0 : uy) - (ux == null ? 0 : ux);
            }
        });
        JSONArray r = new JSONArray();
        for (int i = 0; i < list.size() && i < 10; i++)
            r.put(list.get(i));
        return r;
    }

    private int[] foodUse(int foodId, Account a) {
        int servings = 0, ingredients = 0, others = 0;
        for (Account u : accounts.values())
            for (JSONObject e : u.entries)
                if ("Serving".equals(e.optString("type")) && e.optInt("foodId") == foodId) {
                    servings++;
                    others += u == a ? 0 : 1;
                }
        for (JSONObject f : catalogue.foods.values()) {
            JSONArray ings = f.optJSONArray("ingredients");
            for (int i = 0; ings != null && i < ings.length(); i++)
                if (ings.optJSONObject(i).optInt("foodId") == foodId) {
                    ingredients++;
                    others += f.optInt("owner") == a.id ? 0 : 1;
                }
        }
        return new int[]{servings, ingredients, others};
    }

    private JSONObject foodStats(Account a, int foodId) throws JSONException {
        catalogue.food(foodId);
        int[] use = foodUse(foodId, a);
        return new JSONObject().put("used_by_others", use[2] > 0).put("ingredients", use[1]).put("servings", use[0]);
    }

    /** del_food: own foods only; retire (or a food still in use) keeps it resolvable by id. */
    private void deleteFood(Account a, JSONObject req) throws JSONException {
        int id = req.getInt("id");
        JSONObject f = catalogue.food(id);
        if (f.optInt("owner") != a.id)
            throw new Fail("Invalid Rights - only your own foods can be deleted");
        int[] use = foodUse(id, a);
        if (req.optBoolean("retire") || use[0] + use[1] > 0) {
            f.put("retired", true);
            if (req.optInt("new_food", 0) != 0)
                f.put("alternateId", req.getInt("new_food"));
        } else {
            catalogue.foods.remove(id);
        }
    }

    // ---------------------------------------------------------------- uploads

    private String upload(Map<String, String> query, String contentType, byte[] body) throws JSONException {
        Map<String, List<Part>> form = multipart(contentType, body);
        Account.Session s = sessions.get(text(form, "sessionKey") == null ? "" : text(form, "sessionKey"));
        if (s == null)
            return fail(AUTH_FAILED);
        Account a = accounts.get(s.userId);
        String action = text(form, "action");
        List<Part> files = form.containsKey("file") ? form.get("file") : new ArrayList<Part>();
        try {
            if ("label".equals(action)) {
                String barcode = query.get("barcode");
                labels.add(new JSONObject().put("userId", a.id).put("foodId", parseInt(String.valueOf(query.get("foodId"))))
                        .putOpt("barcode", "null".equals(barcode) ? null : barcode).put("superScan", "true".equals(query.get("email")))
                        .put("source", query.containsKey("source") ? query.get("source") : "").put("photos", files.size()));
                return new JSONObject().put("result", "SUCCESS").put("photos", files.size()).toString();
            }
            if ("issue".equals(action)) {
                int foodId = parseInt(String.valueOf(text(form, "foodId")));
                for (JSONObject i : issues)
                    if (i.getInt("userId") == a.id && i.getInt("foodId") == foodId && i.getBoolean("pending"))
                        return "0";
                int id = newId();
                issues.add(new JSONObject().put("id", id).put("userId", a.id).put("foodId", foodId)
                        .put("comment", String.valueOf(text(form, "comment"))).putOpt("barcode", text(form, "barcode"))
                        .put("photos", files.size()).put("pending", true));
                return String.valueOf(id);
            }
            if ("diaryImage".equals(action))
                return uploadNote(a, s, form, files.isEmpty() ? null : files.get(0)).toString();
            return fail("Unknown upload action " + action);
        } catch (Fail f) {
            return fail(f.getMessage());
        }
    }

    /** The photoupload diaryImage form: create (noteId 0) or update a note, keep or drop its photo. */
    private JSONObject uploadNote(Account a, Account.Session s, Map<String, List<Part>> form, Part file) throws JSONException {
        long noteId = Long.parseLong(String.valueOf(text(form, "noteId")).trim());
        JSONObject old = noteId != 0 ? diary.find(a, "Note", noteId) : null;
        if (noteId != 0 && old == null)
            throw new Fail("Note " + noteId + " not found");
        long id = old != null ? noteId : newId();
        JSONObject meta = old != null && old.has("meta") ? new JSONObject(old.getJSONObject("meta").toString()) : new JSONObject();
        if ("true".equals(text(form, "deleteExistingPhoto")))
            meta.remove("photos");
        if (file != null && file.data.length > 0) {
            int photoId = newId();
            photos.put(photoId, new Photo(a.id, file.data));
            meta.put("photos", new JSONArray().put(new JSONObject().put("photoId", photoId).put("noteId", id)));
        }
        JSONObject in = new JSONObject().put("day", String.valueOf(text(form, "day")))
                .put("order", parseInt(String.valueOf(text(form, "order")))).put("text", String.valueOf(text(form, "noteText")))
                .put("meta", meta);
        if (text(form, "time") != null)
            in.put("time", text(form, "time"));
        JSONObject e = diary.normalize(in, "Note", a, id);
        if (old != null)
            a.entries.set(a.entries.indexOf(old), e);
        else
            a.entries.add(e);
        changed(s);
        return e;
    }

    private static byte[] thumbnail(byte[] jpeg) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (img == null)
                return jpeg;
            double f = Math.min(1, 200.0 / Math.max(img.getWidth(), img.getHeight()));
            BufferedImage t = new BufferedImage(Math.max(1, (int) (img.getWidth() * f)), Math.max(1, (int) (img.getHeight() * f)),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.drawImage(img, 0, 0, t.getWidth(), t.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(t, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return jpeg;
        }
    }
}
