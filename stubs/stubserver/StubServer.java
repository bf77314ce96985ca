/*
 * Stand-in for the app's web service (slambook.example/niche_ws/v2/*.php, the photo upload and the
 * image folders), which cannot be had here, and for Facebook's graph (see FacebookGraph). A small
 * working server on the JDK's HTTP server: data in memory, seeded from the files of stub.data
 * (default stubs/stubserver/data). All host names of stubs/hosts point at 127.0.0.1:80; requests
 * are routed by path, graph requests by their Host header graph.example.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {

    static final String SECURE_KEY = "YOUR_SECURE_KEY";
    private static final String PING = "stubserver";

    // hkey fields of each endpoint, in the order RestApi hashes them
    private static final Map<String, String[]> HKEY_FIELDS = new HashMap<String, String[]>();
    static {
        HKEY_FIELDS.put("registration.php", new String[]{"fname", "lname", "fbid", "gid", "uemail", "device_type"});
        HKEY_FIELDS.put("normal_registration.php", new String[]{"fname", "lname", "uemail", "upass", "device_type"});
        HKEY_FIELDS.put("check_email_phone.php", new String[]{"phone", "uemail"});
        HKEY_FIELDS.put("forgotpass.php", new String[]{"uemail"});
        HKEY_FIELDS.put("login.php", new String[]{"uemail", "upass", "device_type"});
        HKEY_FIELDS.put("social_login.php", new String[]{"uid", "uemail", "upass", "fbid", "gid"});
        HKEY_FIELDS.put("pushnotification.php", new String[]{"pkey"});
        HKEY_FIELDS.put("getquestions.php", new String[]{});
        HKEY_FIELDS.put("getQuestionsForUser.php", new String[]{"uid"});
        HKEY_FIELDS.put("submitquestion.php", new String[]{"uid", "qtext", "qtype", "ans"});
        HKEY_FIELDS.put("user_ques_update.php", new String[]{"uid", "uques"});
        HKEY_FIELDS.put("getMySlambookUsers.php", new String[]{"uid"});
        HKEY_FIELDS.put("getMySlambookDetail.php", new String[]{"uid", "sid"});
        HKEY_FIELDS.put("getSlamsFilledByMeUsers.php", new String[]{"uid"});
        HKEY_FIELDS.put("getSlamsFilledByMeDetail.php", new String[]{"uid", "sid"});
        HKEY_FIELDS.put("userquestions.php", new String[]{"sid", "uid"});
        HKEY_FIELDS.put("useranswers.php", new String[]{"uans"});
        HKEY_FIELDS.put("sendemail.php", new String[]{"uid", "uname", "uemail"});
        HKEY_FIELDS.put("send_join_notification.php", new String[]{"uid", "uname", "fbids"});
        HKEY_FIELDS.put("getFeedList.php", new String[]{"uid"});
        HKEY_FIELDS.put("getFeedDetail.php", new String[]{"fid"});
        HKEY_FIELDS.put("deleteNotification.php", new String[]{"nid"});
        HKEY_FIELDS.put("getEmailRequests.php", new String[]{"uemail"});
        HKEY_FIELDS.put("delete_email_request.php", new String[]{"uemail", "uid"});
        HKEY_FIELDS.put("wow_notification.php", new String[]{"uid", "sid"});
    }

    static class User {
        int id;
        String firstName = "", lastName = "", email = "", password = "", fbId = "", googleId = "";
        String pushKey = "", deviceType = "", appVer = "";
        List<Integer> questions = new ArrayList<Integer>();

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    static class Question {
        int id, owner;
        String text, type, options;
        boolean isDefault;
    }

    static class Answer {
        int id, owner, answerer, questionId;
        String text;
    }

    static class Notification {
        int id, recipient, friendId;
        String type, text, friendFirstName, friendLastName, friendFbId;
    }

    static class EmailRequest {
        int sender;
        String email;
    }

    private static HttpServer server;
    private static ExecutorService executor;

    // the data, all guarded by the class lock
    static File dataDir;
    static Map<Integer, User> users;
    static Map<Integer, Question> questions;
    static List<Answer> answers;
    static Set<String> thanks;
    static List<Notification> notifications;
    static List<EmailRequest> emailRequests;
    static List<JSONObject> feeds;
    static Map<String, byte[]> feedImages;
    static Map<String, byte[]> uploads;
    static int nextUserId, nextQuestionId, nextAnswerId, nextNotificationId;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        load();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            executor = Executors.newCachedThreadPool();
            s.setExecutor(executor);
            s.createContext("/", new StubServer());
            s.start();
            server = s;
            System.out.println("stubserver: listening on 127.0.0.1:80, data from " + dataDir);
        } catch (BindException e) {
            // bound already: fine when it is this server (started by another class loader of this JVM, or by hand)
            if (!PING.equals(control("ping"))) {
                throw new IllegalStateException("port 80 is taken by something else", e);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) {
            control("stop");
            return;
        }
        server.stop(0);
        executor.shutdown();
        server = null;
    }

    public static synchronized void reset() {
        if (server == null) {
            control("reset");
            return;
        }
        load();
    }

    public static void main(String[] args) {
        start();
    }

    /** Asks the server on port 80 (started elsewhere) to do one of its control actions. */
    private static String control(String action) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/stubserver/" + action).openConnection();
            return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------------------- seed data

    private static void load() {
        dataDir = new File(System.getProperty("stub.data", "stubs/stubserver/data"));
        users = new LinkedHashMap<Integer, User>();
        questions = new LinkedHashMap<Integer, Question>();
        answers = new ArrayList<Answer>();
        thanks = new HashSet<String>();
        notifications = new ArrayList<Notification>();
        emailRequests = new ArrayList<EmailRequest>();
        feeds = new ArrayList<JSONObject>();
        feedImages = new HashMap<String, byte[]>();
        uploads = new HashMap<String, byte[]>();
        nextUserId = nextQuestionId = nextAnswerId = nextNotificationId = 1;
        try {
            JSONArray list = readJson("questions.json").getJSONArray("questions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Question q = new Question();
                q.id = o.getInt("ques_id");
                q.text = o.getString("ques_text");
                q.type = o.getString("ques_type");
                q.options = o.optString("answer");
                q.isDefault = o.optBoolean("default");
                questions.put(q.id, q);
                nextQuestionId = Math.max(nextQuestionId, q.id + 1);
            }
            list = readJson("users.json").getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                User u = new User();
                u.id = o.getInt("user_id");
                u.firstName = o.optString("first_name");
                u.lastName = o.optString("last_name");
                u.email = o.optString("email");
                u.password = o.optString("password");
                u.fbId = o.optString("fb_id");
                JSONArray ids = o.optJSONArray("user_questions");
                for (int j = 0; ids != null && j < ids.length(); j++) {
                    u.questions.add(ids.getInt(j));
                }
                users.put(u.id, u);
                nextUserId = Math.max(nextUserId, u.id + 1);
            }
            list = readJson("feeds.json").getJSONArray("feeds");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                feeds.add(o);
                File img = new File(dataDir, "feeds/" + o.getString("feeds_img"));
                if (img.isFile()) {
                    feedImages.put(img.getName(), Files.readAllBytes(img.toPath()));
                }
            }
            FacebookGraph.load(readJson("fb_users.json").getJSONArray("users"),
                    Files.readAllBytes(new File(dataDir, "picture.png").toPath()));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubserver: cannot read seed data in " + dataDir, e);
        }
    }

    private static JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------- routing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // read off the request line as sent: a target such as //me/friends is a path here, not an authority
            String target = ex.getRequestURI().toString();
            String rawPath = target.indexOf('?') < 0 ? target : target.substring(0, target.indexOf('?'));
            String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8").replaceAll("/+", "/");
            Map<String, String> params = params(ex, target.indexOf('?') < 0 ? null : target.substring(target.indexOf('?') + 1));
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":.*", "").toLowerCase();
            if (host.equals("graph.example")) {
                byte[] picture;
                JSONObject res;
                synchronized (StubServer.class) {
                    picture = FacebookGraph.picture(path);
                    res = picture != null ? null : FacebookGraph.handle(ex.getRequestMethod(), path, params);
                }
                if (picture != null) {
                    send(ex, 200, "image/png", picture);
                } else {
                    sendJson(ex, res);
                }
            } else if (path.startsWith("/niche_ws/v2/") && path.endsWith(".php")) {
                JSONObject res;
                synchronized (StubServer.class) {
                    res = api(path.substring("/niche_ws/v2/".length()), params);
                }
                if (res == null) {
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(ex, res);
                }
            } else if (path.equals("/ws/upload_image2.php")) {
                boolean ok;
                synchronized (StubServer.class) {
                    ok = upload(params.get("file_name"), params.get("image"));
                }
                send(ex, 200, "text/plain", (ok ? "Success" : "Failed").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ws/uploadedimages/") || path.startsWith("/niche_ws/uploadedimages/")) {
                byte[] img;
                synchronized (StubServer.class) {
                    img = uploads.get(path.substring(path.lastIndexOf('/') + 1));
                }
                sendImage(ex, path, img);
            } else if (path.startsWith("/ws/v2/feeds/")) {
                byte[] img;
                synchronized (StubServer.class) {
                    img = feedImages.get(path.substring(path.lastIndexOf('/') + 1));
                }
                sendImage(ex, path, img);
            } else if (path.startsWith("/stubserver/")) {
                control(ex, path.substring("/stubserver/".length()));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void control(HttpExchange ex, String action) throws IOException {
        if (action.equals("reset")) {
            reset();
        }
        send(ex, 200, "text/plain", (action.equals("ping") ? PING : "ok").getBytes(StandardCharsets.UTF_8));
        if (action.equals("stop")) {
            new Thread(new Runnable() {
                public void run() {
                    stop();
                }
            }).start();
        }
    }

    /** Query parameters and, for a form POST, the body's fields. */
    private static Map<String, String> params(HttpExchange ex, String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(query, params);
        if (!ex.getRequestMethod().equals("GET")) {
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String s, Map<String, String> params) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JSONObject res) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendImage(HttpExchange ex, String path, byte[] img) throws IOException {
        if (img == null) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", img);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------- web service

    private static JSONObject api(String file, Map<String, String> p) throws JSONException {
        String[] fields = HKEY_FIELDS.get(file);
        if (fields == null) {
            return null;
        }
        for (String f : fields) {
            if (!p.containsKey(f)) {
                p.put(f, "");
            }
        }
        StringBuilder hash = new StringBuilder();
        for (String f : fields) {
            hash.append(p.get(f)).append('|');
        }
        if (!md5(hash + SECURE_KEY).equals(p.get("hkey"))) {
            JSONObject res = code(100);
            if (file.equals("normal_registration.php")) {
                res.put("data", new JSONObject().put("user_id", 0));
            }
            return res;
        }
        if (file.equals("registration.php")) {
            return registerSocial(p);
        } else if (file.equals("normal_registration.php")) {
            return registerEmail(p);
        } else if (file.equals("check_email_phone.php")) {
            return code(userByEmail(p.get("uemail")) == null ? 0 : 102);
        } else if (file.equals("forgotpass.php")) {
            return forgotPassword(p);
        } else if (file.equals("login.php")) {
            return login(p);
        } else if (file.equals("social_login.php")) {
            return linkAccount(p);
        } else if (file.equals("pushnotification.php")) {
            return code(0);
        } else if (file.equals("getquestions.php") || file.equals("getQuestionsForUser.php")) {
            return questionsForUser(p);
        } else if (file.equals("submitquestion.php")) {
            return addQuestion(p);
        } else if (file.equals("user_ques_update.php")) {
            return saveQuestions(p);
        } else if (file.equals("getMySlambookUsers.php")) {
            return slamUsers(id(p, "uid"), true);
        } else if (file.equals("getSlamsFilledByMeUsers.php")) {
            return slamUsers(id(p, "uid"), false);
        } else if (file.equals("getMySlambookDetail.php")) {
            return slamDetail(id(p, "sid"), id(p, "uid"));
        } else if (file.equals("getSlamsFilledByMeDetail.php")) {
            return slamDetail(id(p, "uid"), id(p, "sid"));
        } else if (file.equals("userquestions.php")) {
            return questionsToAnswer(id(p, "sid"), id(p, "uid"));
        } else if (file.equals("useranswers.php")) {
            return submitAnswers(p.get("uans"));
        } else if (file.equals("sendemail.php")) {
            return sendEmail(p);
        } else if (file.equals("send_join_notification.php")) {
            return joinNotification(p);
        } else if (file.equals("getFeedList.php")) {
            return feedList(id(p, "uid"));
        } else if (file.equals("getFeedDetail.php")) {
            return feedDetail(p.get("fid"));
        } else if (file.equals("deleteNotification.php")) {
            return deleteNotification(id(p, "nid"));
        } else if (file.equals("getEmailRequests.php")) {
            return emailRequestsFor(p.get("uemail"));
        } else if (file.equals("delete_email_request.php")) {
            return deleteEmailRequest(id(p, "uid"), p.get("uemail"));
        } else {
            return wow(id(p, "uid"), id(p, "sid"));
        }
    }

    private static JSONObject code(int errorCode) throws JSONException {
        return new JSONObject().put("errorcode", errorCode);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return code(0).put("data", data);
    }

    private static int id(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static User userByEmail(String email) {
        email = email.trim();
        for (User u : users.values()) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    static User userByFbId(String fbId) {
        for (User u : users.values()) {
            if (!fbId.isEmpty() && u.fbId.equals(fbId)) {
                return u;
            }
        }
        return null;
    }

    private static User newUser(Map<String, String> p) {
        User u = new User();
        u.id = nextUserId++;
        u.firstName = p.get("fname").trim();
        u.lastName = p.get("lname").trim();
        u.email = p.get("uemail").trim();
        for (Question q : questions.values()) {
            if (q.isDefault) {
                u.questions.add(q.id);
            }
        }
        users.put(u.id, u);
        return u;
    }

    private static void device(User u, Map<String, String> p) {
        u.pushKey = p.containsKey("pkey") ? p.get("pkey") : u.pushKey;
        u.deviceType = p.containsKey("device_type") ? p.get("device_type") : u.deviceType;
        u.appVer = p.containsKey("appver") ? p.get("appver") : u.appVer;
    }

    private static String joinIds(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer i : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(i);
        }
        return sb.toString();
    }

    /** registration.php: sign-in with a Facebook (or Google) id, creating the user the first time. */
    private static JSONObject registerSocial(Map<String, String> p) throws JSONException {
        String fbId = p.get("fbid").trim(), email = p.get("uemail").trim();
        if (fbId.isEmpty()) {
            return code(110);
        }
        User u = userByFbId(fbId);
        User byEmail = userByEmail(email);
        boolean created = false;
        if (u != null) {
            if (u.email.isEmpty()) {
                if (email.isEmpty()) {
                    return code(116);
                }
                if (byEmail != null) {
                    return code(115);
                }
                u.email = email;
            }
        } else if (email.isEmpty()) {
            return code(110);
        } else if (byEmail != null) {
            if (!byEmail.fbId.isEmpty()) {
                return code(115);
            }
            // an email account exists: the app asks for its password and links it (social_login.php)
            return code(102).put("data", new JSONObject().put("user_id", byEmail.id).put("email", byEmail.email));
        } else {
            u = newUser(p);
            u.fbId = fbId;
            u.googleId = p.get("gid").trim();
            created = true;
        }
        device(u, p);
        return ok(new JSONObject().put("user_id", u.id).put("user_questions", joinIds(u.questions))
                .put("first_time", created));
    }

    /** normal_registration.php: sign-up with email and password. */
    private static JSONObject registerEmail(Map<String, String> p) throws JSONException {
        User u = userByEmail(p.get("uemail"));
        if (u != null) {
            return code(102).put("data", new JSONObject().put("user_id", u.id)
                    .put("user_questions", joinIds(u.questions)).put("fb_id", u.fbId).put("google_id", u.googleId));
        }
        if (p.get("uemail").trim().isEmpty() || p.get("upass").isEmpty()) {
            return code(110).put("data", new JSONObject().put("user_id", 0));
        }
        u = newUser(p);
        u.password = p.get("upass");
        device(u, p);
        return ok(new JSONObject().put("user_id", u.id).put("user_questions", joinIds(u.questions)));
    }

    private static JSONObject forgotPassword(Map<String, String> p) throws JSONException {
        User u = userByEmail(p.get("uemail"));
        if (u == null || u.password.isEmpty()) {
            return code(106);
        }
        System.out.println("stubserver: mail to " + u.email + ": how to reset your Slambook password");
        return code(0);
    }

    private static JSONObject login(Map<String, String> p) throws JSONException {
        User u = userByEmail(p.get("uemail"));
        if (u == null || u.password.isEmpty() || !u.password.equals(p.get("upass"))) {
            return code(103);
        }
        device(u, p);
        return ok(new JSONObject().put("user_id", u.id).put("first_name", u.firstName).put("last_name", u.lastName)
                .put("email", u.email).put("user_questions", joinIds(u.questions)).put("fb_id", u.fbId));
    }

    /** social_login.php: ties a Facebook (or Google) id to the email account whose password is given. */
    private static JSONObject linkAccount(Map<String, String> p) throws JSONException {
        User u = users.get(id(p, "uid"));
        if (u == null || !u.email.equalsIgnoreCase(p.get("uemail").trim())) {
            return code(111);
        }
        if (u.password.isEmpty() || !u.password.equals(p.get("upass"))) {
            return code(109);
        }
        User other = userByFbId(p.get("fbid").trim());
        if (other != null && other != u) {
            return code(115);
        }
        if (!p.get("fbid").trim().isEmpty()) {
            u.fbId = p.get("fbid").trim();
        }
        if (!p.get("gid").trim().isEmpty()) {
            u.googleId = p.get("gid").trim();
        }
        return ok(new JSONObject().put("user_id", u.id));
    }

    private static JSONObject questionJson(Question q) throws JSONException {
        return new JSONObject().put("ques_id", q.id).put("ques_text", q.text).put("ques_type", q.type);
    }

    /** The pool (without 14, which the app adds to every slam book) and the user's own questions. */
    private static JSONObject questionsForUser(Map<String, String> p) throws JSONException {
        User u = users.get(id(p, "uid"));
        JSONArray list = new JSONArray();
        for (Question q : questions.values()) {
            if (q.id != 14 && (q.owner == 0 || u != null && q.owner == u.id)) {
                list.put(questionJson(q).put("answer", q.options).put("selected", u != null && u.questions.contains(q.id)));
            }
        }
        return list.length() == 0 ? code(101) : ok(list);
    }

    /** submitquestion.php: the user's own question, added to their slam book. */
    private static JSONObject addQuestion(Map<String, String> p) throws JSONException {
        User u = users.get(id(p, "uid"));
        String text = p.get("qtext").trim();
        if (u == null) {
            return code(111);
        }
        if (text.isEmpty()) {
            return code(113);
        }
        for (Question q : questions.values()) {
            if ((q.owner == 0 || q.owner == u.id) && q.text.equalsIgnoreCase(text)) {
                return code(112);
            }
        }
        Question q = new Question();
        q.id = nextQuestionId++;
        q.owner = u.id;
        q.text = text;
        q.type = p.get("qtype").trim().isEmpty() ? "text" : p.get("qtype").trim();
        q.options = p.get("ans");
        questions.put(q.id, q);
        int at = u.questions.indexOf(14);
        u.questions.add(at < 0 ? u.questions.size() : at, q.id);
        return ok(new JSONObject().put("ques_id", q.id));
    }

    /** user_ques_update.php: the user's slam book questions, in the order given, without repeats. */
    private static JSONObject saveQuestions(Map<String, String> p) throws JSONException {
        User u = users.get(id(p, "uid"));
        if (u == null) {
            return code(111);
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (String s : p.get("uques").split(",")) {
            Question q;
            try {
                q = questions.get(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                return code(113);
            }
            if (q == null || q.owner != 0 && q.owner != u.id) {
                return code(113);
            }
            if (!ids.contains(q.id)) {
                ids.add(q.id);
            }
        }
        u.questions = ids;
        return ok(new JSONArray().put(new JSONObject().put("user_questions", joinIds(ids))));
    }

    private static boolean thanked(int owner, int answerer) {
        return thanks.contains(owner + ":" + answerer);
    }

    /** Those who filled the user's slam book (mine), or those whose slam book the user filled. */
    private static JSONObject slamUsers(int uid, boolean mine) throws JSONException {
        JSONArray list = new JSONArray();
        Set<Integer> seen = new HashSet<Integer>();
        for (Answer a : answers) {
            if ((mine ? a.owner : a.answerer) != uid) {
                continue;
            }
            User o = users.get(mine ? a.answerer : a.owner);
            if (o != null && seen.add(o.id)) {
                list.put(new JSONObject().put("user_id", o.id).put("first_name", o.firstName)
                        .put("last_name", o.lastName).put("fb_id", o.fbId).put("email", o.email)
                        .put("user_questions", joinIds(o.questions)).put("thanks", thanked(a.owner, a.answerer)));
            }
        }
        return list.length() == 0 ? code(101) : ok(list);
    }

    private static Answer answer(int owner, int answerer, int qid) {
        for (Answer a : answers) {
            if (a.owner == owner && a.answerer == answerer && a.questionId == qid) {
                return a;
            }
        }
        return null;
    }

    /** One answerer's answers in one owner's slam book, in the order of the owner's questions. */
    private static JSONObject slamDetail(int owner, int answerer) throws JSONException {
        List<Answer> found = new ArrayList<Answer>();
        User o = users.get(owner);
        for (int qid : o == null ? new ArrayList<Integer>() : o.questions) {
            Answer a = answer(owner, answerer, qid);
            if (a != null) {
                found.add(a);
            }
        }
        for (Answer a : answers) {
            if (a.owner == owner && a.answerer == answerer && !found.contains(a)) {
                found.add(a);
            }
        }
        JSONArray list = new JSONArray();
        for (Answer a : found) {
            Question q = questions.get(a.questionId);
            list.put(questionJson(q).put("answer", a.text).put("ques_ans", q.options));
        }
        return list.length() == 0 ? code(101) : ok(list);
    }

    /** userquestions.php: the owner's questions with the answerer's earlier answers. */
    private static JSONObject questionsToAnswer(int owner, int answerer) throws JSONException {
        User o = users.get(owner);
        JSONArray list = new JSONArray();
        if (o == null || !users.containsKey(answerer)) {
            return code(111).put("data", list);
        }
        for (int qid : o.questions) {
            Question q = questions.get(qid);
            Answer a = answer(owner, answerer, qid);
            list.put(questionJson(q).put("answer", q.options).put("ans_id", a == null ? "" : String.valueOf(a.id))
                    .put("uans", a == null ? "" : a.text));
        }
        return ok(list);
    }

    /** useranswers.php: stores each answer, updating the earlier answer to the same question. */
    private static JSONObject submitAnswers(String uans) throws JSONException {
        JSONArray list;
        try {
            list = new JSONArray(uans);
        } catch (JSONException e) {
            return code(113);
        }
        int owner = 0, answerer = 0;
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null || o.optString("qid").isEmpty()) {
                continue; // radio/checkbox pages send {}
            }
            int s, u, q;
            try {
                s = Integer.parseInt(o.optString("sid"));
                u = Integer.parseInt(o.optString("uid"));
                q = Integer.parseInt(o.optString("qid"));
            } catch (NumberFormatException e) {
                return code(113);
            }
            if (items.isEmpty()) {
                owner = s;
                answerer = u;
            }
            if (s != owner || u != answerer || !questions.containsKey(q)) {
                return code(113);
            }
            items.add(o);
        }
        if (items.isEmpty() || owner == answerer || !users.containsKey(owner) || !users.containsKey(answerer)) {
            return code(113);
        }
        boolean updated = false;
        for (JSONObject o : items) {
            int qid = Integer.parseInt(o.optString("qid"));
            Answer a = answer(owner, answerer, qid);
            if (a == null) {
                a = new Answer();
                a.id = nextAnswerId++;
                a.owner = owner;
                a.answerer = answerer;
                a.questionId = qid;
                answers.add(a);
            } else {
                updated = true;
            }
            a.text = o.optString("ans");
        }
        // one "s" notification per answerer for the owner: the newest replaces the older
        for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
            Notification n = it.next();
            if (n.type.equals("s") && n.recipient == owner && n.friendId == answerer) {
                it.remove();
            }
        }
        User from = users.get(answerer);
        notify(owner, "s", from, from.fbId, "<b>" + html(from.name()) + "</b> "
                + (updated ? "updated the answers in your slambook" : "filled your slambook"));
        return code(0);
    }

    private static void notify(int recipient, String type, User from, String fbId, String text) {
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.recipient = recipient;
        n.type = type;
        n.friendId = from.id;
        n.friendFirstName = from.firstName;
        n.friendLastName = from.lastName;
        n.friendFbId = fbId;
        n.text = text;
        notifications.add(n);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** sendemail.php: one email request from the user to each address. */
    private static JSONObject sendEmail(Map<String, String> p) throws JSONException {
        User u = users.get(id(p, "uid"));
        if (u == null) {
            return code(111);
        }
        int count = 0;
        for (String email : p.get("uemail").split(",")) {
            email = email.trim().toLowerCase();
            if (!email.contains("@") || email.equalsIgnoreCase(u.email)) {
                continue;
            }
            count++;
            boolean pending = false;
            for (EmailRequest r : emailRequests) {
                pending |= r.sender == u.id && r.email.equals(email);
            }
            if (!pending) {
                EmailRequest r = new EmailRequest();
                r.sender = u.id;
                r.email = email;
                emailRequests.add(r);
                System.out.println("stubserver: mail to " + email + ": " + p.get("uname") + " invites you to fill a slambook");
            }
        }
        return code(count == 0 ? 113 : 0);
    }

    /** send_join_notification.php: a "j" notification for each app user among the given Facebook ids. */
    private static JSONObject joinNotification(Map<String, String> p) throws JSONException {
        User u = users.get(id(p, "uid"));
        if (u == null) {
            return code(111);
        }
        String fbId = p.containsKey("fbid") && !p.get("fbid").trim().isEmpty() ? p.get("fbid").trim() : u.fbId;
        for (String id : p.get("fbids").split(",")) {
            User friend = userByFbId(id.trim());
            if (friend != null && friend != u) {
                notify(friend.id, "j", u, fbId, "<b>" + html(u.name()) + "</b> joined Slambook, send a slam request");
            }
        }
        return code(0);
    }

    private static JSONObject feedList(int uid) throws JSONException {
        JSONArray feedData = new JSONArray();
        for (int i = feeds.size() - 1; i >= 0; i--) {
            feedData.put(feeds.get(i));
        }
        JSONArray notifData = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.recipient == uid) {
                notifData.put(new JSONObject().put("nid", n.id).put("noti_text", n.text).put("noti_type", n.type)
                        .put("user_id", n.recipient).put("frnd_id", n.friendId).put("frnd_first_name", n.friendFirstName)
                        .put("frnd_last_name", n.friendLastName).put("fb_id", n.friendFbId)
                        .put("thanks", n.type.equals("s") && thanked(uid, n.friendId)));
            }
        }
        return ok(new JSONObject().put("feed_data", feedData).put("notif_data", notifData));
    }

    private static JSONObject feedDetail(String fid) throws JSONException {
        for (JSONObject f : feeds) {
            if (f.optString("feeds_id").equals(fid.trim())) {
                return ok(new JSONArray().put(f));
            }
        }
        return code(101);
    }

    private static JSONObject deleteNotification(int nid) throws JSONException {
        for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
            if (it.next().id == nid) {
                it.remove();
                return code(0);
            }
        }
        return code(107);
    }

    /** getEmailRequests.php: one row per sender of the requests pending for this address. */
    private static JSONObject emailRequestsFor(String email) throws JSONException {
        JSONArray list = new JSONArray();
        Set<Integer> seen = new HashSet<Integer>();
        for (EmailRequest r : emailRequests) {
            User s = users.get(r.sender);
            if (r.email.equalsIgnoreCase(email.trim()) && s != null && seen.add(s.id)) {
                list.put(new JSONObject().put("user_id", s.id).put("first_name", s.firstName).put("last_name", s.lastName));
            }
        }
        return list.length() == 0 ? code(101) : ok(list);
    }

    private static JSONObject deleteEmailRequest(int sender, String email) throws JSONException {
        boolean found = false;
        for (Iterator<EmailRequest> it = emailRequests.iterator(); it.hasNext(); ) {
            EmailRequest r = it.next();
            if (r.sender == sender && r.email.equalsIgnoreCase(email.trim())) {
                it.remove();
                found = true;
            }
        }
        return code(found ? 0 : 107);
    }

    /** wow_notification.php: the owner (sid) thanks the answerer (uid), who gets a "w" notification. */
    private static JSONObject wow(int answerer, int owner) throws JSONException {
        User o = users.get(owner);
        boolean filled = false;
        for (Answer a : answers) {
            filled |= a.owner == owner && a.answerer == answerer;
        }
        if (o == null || !filled) {
            return code(101);
        }
        if (!thanks.add(owner + ":" + answerer)) {
            return code(112);
        }
        notify(answerer, "w", o, o.fbId, "<b>" + html(o.name()) + "</b> says Wow! thanks for filling the slambook");
        return code(0);
    }

    // ---------------------------------------------------------------------------------- photos

    /** upload_image2.php: the Base64 picture stored under its file name. */
    private static boolean upload(String fileName, String image) {
        if (fileName == null || image == null) {
            return false;
        }
        String name = new File(fileName.trim()).getName();
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(image);
            if (name.isEmpty() || bytes.length == 0) {
                return false;
            }
            uploads.put(name, bytes);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
