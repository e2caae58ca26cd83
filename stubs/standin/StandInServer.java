/*
 * Stand-in for the servers the app talks to, which can't be had here: the app's own server
 * (HttpUtils.SERVER_URL and the calls built on it), the Qiniu form-upload host and the files it
 * serves back, and the live-monitoring TCP server of online/ClientSockThread. JDK only, on loopback.
 *
 * It answers from what it stored (users, SMS codes, tokens, records, uploaded files, replies, BP
 * readings, orders); what a real server learns elsewhere (the SMS code a phone receives, a doctor's
 * reply, a user's quota, role or doctor) goes through the stand-in-only calls under /standin/, which
 * StandIn wraps for tests. State lives in this process; every class loader (Robolectric sandbox)
 * reaches it over HTTP.
 *
 * Start: StandInServer.ensureRunning() (tests), or `java -cp target/classes standin.StandInServer
 * [port]` and run the app with -Dluckbaby.server=http://localhost:<port>/api.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer implements HttpHandler {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset ISO = Charset.forName("ISO-8859-1");
    static final String ACCESS_KEY = "standin";
    static final String BUCKET = "luckbaby";
    /** The calls of the app's server, matched at the end of the request path (any base path). */
    static final String[] CALLS = {"user/login.do", "user/getDnc.do", "user/pregnanReg.do",
            "user/updateUserPassword.do", "user/updateUser.do", "user/logout.do", "user/getUserDetail.do",
            "qiniu/getQiNiuToken.do", "record/saveRecord.do", "record/updateRecord.do", "record/getRecord.do",
            "record/getRecordList.do", "interation/getInterationByMid.do", "appVersion/getAppVersion.do",
            "appVersion/getRealIp.do", "appVersion/getPfServiceIp.do", "bp/bpList.do", "bp/addBPInfo.do",
            "exceptionLog/addExceptionLog.do", "uniorderali", "uniorderwe", "orderqueryali",
            "pages/share/share.html", "pages/autoscore/autoScore.html"};

    private static StandInServer running;

    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, byte[]> blocks = new HashMap<>();
    final List<Map<String, Object>> bpReadings = new ArrayList<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    final List<Object> exceptionLogs = new ArrayList<>();
    final Map<String, Map<String, Object>> appVersions = new HashMap<>();
    final Map<String, Map<String, Object>> liveSessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final byte[] secret = new byte[20];
    int nextMid = 1;
    int nextOrder = 1;
    int nextBlock = 1;
    int nextRequest = 1;
    HttpServer http;
    ServerSocket live;

    /** The port: system property standin.port, else the port of luckbaby.server, else 8080. */
    public static int port() {
        String port = System.getProperty("standin.port");
        if (port != null && !port.isEmpty()) {
            return Integer.parseInt(port);
        }
        String url = System.getProperty("luckbaby.server");
        if (url != null && URI.create(url).getPort() > 0) {
            return URI.create(url).getPort();
        }
        return 8080;
    }

    /**
     * Starts the server on port() unless it already runs there (started by another class loader's
     * copy of this class, or by a person); idempotent.
     */
    public static synchronized void ensureRunning() {
        if (running != null) {
            return;
        }
        try {
            running = start(port());
        } catch (BindException e) {
            if (StandIn.fetch("/standin/ping") == null) {
                throw new IllegalStateException("port " + port() + " is taken by something else", e);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : port();
        start(port);
        System.out.println("Stand-in server on http://localhost:" + port
                + "/ ; run the app with -Dluckbaby.server=http://localhost:" + port + "/api");
    }

    static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        InetAddress loopback = InetAddress.getByName("localhost");
        s.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        // The signing key is fresh random bytes on every start, unlike a Qiniu account's fixed
        // secret key, so an upload token or order signature from an earlier run fails the sign
        // check in tokenRefused after a restart.
        s.random.nextBytes(s.secret);
        s.live = new ServerSocket(0, 50, loopback);
        s.http.createContext("/", s);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, false)));
        daemon(s::acceptLive, true);
        s.http.start();
        return s;
    }

    static Thread daemon(Runnable r, boolean start) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        if (start) {
            t.start();
        }
        return t;
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: query, form, JSON and multipart fields merged into p (scalars as text). */
    static class Call {
        HttpExchange ex;
        String method;
        String path;
        Map<String, String> p = new HashMap<>();
        Map<String, Object> json = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body;

        String p(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        /** The host name the app used to reach this server (localhost). */
        String host() {
            String h = header("Host");
            return h.isEmpty() ? "localhost" : h.replaceAll(":\\d+$", "");
        }

        String fileUrl(Object key) {
            return "http://" + header("Host") + "/files/" + encode(String.valueOf(key));
        }
    }

    static class Answer {
        int status;
        String type;
        byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Call c = read(ex);
            synchronized (this) {
                a = route(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            a = json(500, map("error", String.valueOf(e)));
        }
        if (a == null) {
            a = new Answer(404, "text/plain; charset=utf-8", "not found".getBytes(UTF8));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        synchronized (this) {
            ex.getResponseHeaders().set("X-Reqid", "standin" + nextRequest++);
        }
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body);
        }
    }

    @SuppressWarnings("unchecked")
    static Call read(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.ex = ex;
        c.method = ex.getRequestMethod();
        c.path = ex.getRequestURI().getPath();
        form(ex.getRequestURI().getRawQuery(), c.p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                body.write(b, 0, n);
            }
        }
        String type = c.header("Content-Type");
        c.body = body.toByteArray();
        if (type.contains("json") && body.size() > 0) {
            c.json = (Map<String, Object>) parse(new String(body.toByteArray(), UTF8));
            for (Map.Entry<String, Object> e : c.json.entrySet()) {
                if (!(e.getValue() instanceof Map || e.getValue() instanceof List) && e.getValue() != null) {
                    c.p.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        } else if (type.contains("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                multipart(body.toByteArray(), m.group(1), c);
            }
        } else if (type.contains("x-www-form-urlencoded")) {
            form(new String(body.toByteArray(), UTF8), c.p);
        }
        return c;
    }

    static void form(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    static void multipart(byte[] body, String boundary, Call c) {
        byte[] delim = ("--" + boundary).getBytes(ISO);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(ISO), pos);
            int next = indexOf(body, delim, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, pos, headersEnd - pos, UTF8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher m = name.matcher(headers);
            if (m.find()) {
                if (headers.contains("filename=")) {
                    c.parts.put(m.group(1), data);
                } else {
                    c.p.put(m.group(1), new String(data, UTF8));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    Answer route(Call c) {
        if (c.path.startsWith("/standin/")) {
            return standin(c.path.substring("/standin/".length()), c);
        }
        if (c.path.startsWith("/files/")) {
            byte[] f = files.get(c.path.substring("/files/".length()));
            return f == null ? null : new Answer(200, "application/octet-stream", f);
        }
        if (c.path.equals("/") && c.method.equals("POST")) {
            return upload(c);
        }
        if (c.path.matches("/(mkblk|bput|mkfile)/.*")) {
            return resumable(c, c.path.split("/"));
        }
        for (String call : CALLS) {
            if (c.path.endsWith("/" + call)) {
                Object reply = answer(call, c);
                if (reply instanceof String) {
                    String text = (String) reply;
                    return new Answer(200, (text.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8",
                            text.getBytes(UTF8));
                }
                return reply == null ? null : json(200, reply);
            }
        }
        return null;
    }

    static Answer json(int status, Object o) {
        return new Answer(status, "application/json; charset=utf-8", write(o).getBytes(UTF8));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> err(String code) {
        return map("errcode", code);
    }

    // ---------------------------------------------------------------- the app's calls

    Object answer(String call, Call c) {
        Map<String, Object> user = users.get(c.p("uid"));
        switch (call) {
            case "user/getDnc.do": {
                if (c.p("uid").isEmpty()) {
                    return err("1004");
                }
                // In this stub no text message is sent: the six-digit code, from 000000 to 999999,
                // only goes to standard output and to /standin/sms, where StandIn.smsCode reads it
                // for a test.
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(c.p("uid"), code);
                System.out.println("[standin] SMS to " + c.p("uid") + ": code " + code);
                return err("1000");
            }
            case "user/pregnanReg.do": {
                if (c.p("uid").isEmpty() || c.p("pwd").isEmpty()) {
                    return err("1004");
                }
                if (user != null) {
                    return err("1001");
                }
                if (!c.p("dnc").equals(smsCodes.get(c.p("uid")))) {
                    return err("2002");
                }
                smsCodes.remove(c.p("uid"));
                user = newUser(c.p("uid"));
                for (String k : new String[]{"pwd", "trueName", "userBirthday", "expectedDate", "tel", "sex",
                        "pregnantCount", "babyNum", "source", "addCount", "addr", "remark"}) {
                    user.put(k, c.p(k));
                }
                return err("1000");
            }
            case "user/updateUserPassword.do":
                if (c.p("uid").isEmpty() || c.p("newPwd").isEmpty()) {
                    return err("1004");
                }
                if (user == null) {
                    return err("1002");
                }
                if (!c.p("oldPwd").equals(smsCodes.get(c.p("uid")))) {
                    return err("2002");
                }
                smsCodes.remove(c.p("uid"));
                user.put("pwd", c.p("newPwd"));
                return err("1000");
            case "user/login.do":
                if (c.p("uid").isEmpty() || c.p("pwd").isEmpty()) {
                    return err("1004");
                }
                if (user == null) {
                    return err("1002");
                }
                if (!c.p("pwd").equals(user.get("pwd"))) {
                    return err("2008");
                }
                user.put("token", hex(16));
                user.put("cid", c.p("cid"));
                return userReply(user);
            case "user/getUserDetail.do":
                if (c.p("uid").isEmpty()) {
                    return err("1004");
                }
                if (user == null) {
                    return err("1002");
                }
                return signedIn(user, c) ? userReply(user) : err("2015");
            case "user/updateUser.do":
                if (user == null) {
                    return err("1002");
                }
                if (!signedIn(user, c)) {
                    return err("2015");
                }
                if (!c.p("expectedDate").isEmpty() && parseDate("yyyy-MM-dd", c.p("expectedDate")) == null) {
                    return err("2000");
                }
                for (String k : new String[]{"trueName", "tel", "expectedDate", "userBirthday"}) {
                    if (c.p.containsKey(k)) {
                        user.put(k, c.p(k));
                    }
                }
                return err("1000");
            case "user/logout.do":
                if (user == null) {
                    return err("1002");
                }
                if (signedIn(user, c)) {
                    user.put("token", null);
                }
                return err("1000");
            case "qiniu/getQiNiuToken.do": {
                String policy = base64(write(map("scope", BUCKET,
                        "deadline", System.currentTimeMillis() / 1000 + 3600)).getBytes(UTF8));
                // The token's policy holds only scope and a deadline one hour ahead, and it is
                // signed with this run's random key, so only this server's tokenRefused accepts
                // it; Qiniu itself would check the signature against an account's key.
                return map("errcode", "1000", "token", ACCESS_KEY + ":" + sign(policy) + ":" + policy);
            }
            case "record/saveRecord.do":
                return saveRecord(user, c);
            case "record/updateRecord.do":
                return updateRecord(user, c);
            case "record/getRecord.do": {
                Map<String, Object> r = records.get(c.p("mid"));
                if (r == null) {
                    return err(c.p("mid").isEmpty() ? "1004" : "2000");
                }
                return map("errcode", "1000", "data", map("mid", r.get("mid"), "beginDate", r.get("beginDate"),
                        "uploadTime", r.get("uploadTime"), "timeLong", r.get("timeLong"),
                        "fhrpath", c.fileUrl(r.get("fhrpath")), "audioPath", c.fileUrl(r.get("audioPath")),
                        "uid", r.get("uid"), "isShow", "1".equals(r.get("save")) ? "1" : "0",
                        "blueNum", r.get("deviceModel"), "save", r.get("save")));
            }
            case "record/getRecordList.do":
                return recordList(user, c);
            case "interation/getInterationByMid.do": {
                Map<String, Object> r = records.get(c.p("mid"));
                if (r == null) {
                    return err(c.p("mid").isEmpty() ? "1004" : "2000");
                }
                return map("errcode", "1000", "data", r.get("interactions"));
            }
            case "appVersion/getAppVersion.do": {
                Map<String, Object> v = appVersions.get(c.p("app"));
                return v == null ? err("1002") : map("errcode", "1000", "data", v);
            }
            case "appVersion/getRealIp.do":
                return map("errcode", "1000", "data",
                        map("realIp", c.host(), "realPort", String.valueOf(live.getLocalPort())));
            case "appVersion/getPfServiceIp.do":
                // the scoring service is this server too; it asks no account of its own
                return map("errcode", "1000", "data", map("scoreIp", "http://" + c.host(),
                        "scorePort", String.valueOf(http.getAddress().getPort()), "scoreUid", "", "scorePass", ""));
            case "bp/addBPInfo.do":
                if (user == null) {
                    return err("1002");
                }
                if (!signedIn(user, c)) {
                    return err("2015");
                }
                if (c.p("sbp").isEmpty() || c.p("dbp").isEmpty() || c.p("pulse").isEmpty()) {
                    return err("1004");
                }
                bpReadings.add(map("uid", c.p("uid"), "uploadTm", c.p("uploadTm").isEmpty() ? now() : c.p("uploadTm"),
                        "sbp", c.p("sbp"), "dbp", c.p("dbp"), "pulse", c.p("pulse")));
                return err("1000");
            case "bp/bpList.do":
                return bpList(user, c);
            case "exceptionLog/addExceptionLog.do":
                exceptionLogs.add(c.json);
                return err("1000");
            case "uniorderali":
            case "uniorderwe":
                return order(call, c);
            case "orderqueryali": {
                // billing: an order can be made, but a query always answers unpaid
                Map<String, Object> o = orders.get(c.p("out_trade_no"));
                return map("errmsg", o == null ? 2 : 1, "trade_status", o == null ? "TRADE_NOT_EXIST" : "WAIT_BUYER_PAY");
            }
            case "pages/share/share.html":
            case "pages/autoscore/autoScore.html":
                return page(call, c);
            default:
                return null;
        }
    }

    Map<String, Object> newUser(String uid) {
        Map<String, Object> u = map("uid", uid, "pwd", "", "trueName", "", "tel", uid.contains("@") ? "" : uid,
                "expectedDate", null, "userBirthday", "", "hospitalName", "", "role", 3, "parent", new ArrayList<>(),
                "usableCount", 0, "usableDay", null, "usedCount", 0, "proxyUid", null, "token", null);
        users.put(uid, u);
        return u;
    }

    boolean signedIn(Map<String, Object> user, Call c) {
        return user.get("token") != null && user.get("token").equals(c.header("token"));
    }

    Map<String, Object> userReply(Map<String, Object> u) {
        int replies = 0;
        for (Map<String, Object> r : records.values()) {
            if (u.get("uid").equals(r.get("uid"))) {
                replies += replyCount(r);
            }
        }
        Map<String, Object> user = map("uid", u.get("uid"), "trueName", u.get("trueName"), "tel", u.get("tel"),
                "expectedDate", u.get("expectedDate"), "userBirthday", u.get("userBirthday"),
                "hospitalName", u.get("hospitalName"), "role", u.get("role"), "parent", u.get("parent"),
                "usableCount", u.get("usableCount"), "usableDay", u.get("usableDay"), "usedCount", u.get("usedCount"),
                "replyCount", replies, "proxyUid", u.get("proxyUid"));
        return map("errcode", "1000", "token", u.get("token"), "user", user);
    }

    @SuppressWarnings("unchecked")
    static int replyCount(Map<String, Object> record) {
        int n = 0;
        for (Map<String, Object> i : (List<Map<String, Object>>) record.get("interactions")) {
            n += record.get("uid").equals(i.get("speakerid")) ? 0 : 1;
        }
        return n;
    }

    /** The password check of the record calls: null when the user may upload, else the errcode. */
    static String uploadRefused(Map<String, Object> user, Call c) {
        if (c.p("uid").isEmpty() || c.p("pwd").isEmpty()) {
            return "1004";
        }
        if (user == null) {
            return "1002";
        }
        if (!c.p("pwd").equals(user.get("pwd"))) {
            return "2008";
        }
        int role = num(user.get("role"));
        return role == 2 || role == 4 ? "2019" : null;
    }

    /** Takes one consult from the user's quota (usableCount, and usableDay when set): false when used up. */
    static boolean useQuota(Map<String, Object> user) {
        Object day = user.get("usableDay");
        if (num(user.get("usableCount")) <= 0 || (day != null && num(day) <= 0)) {
            return false;
        }
        user.put("usableCount", num(user.get("usableCount")) - 1);
        user.put("usedCount", num(user.get("usedCount")) + 1);
        return true;
    }

    Object saveRecord(Map<String, Object> user, Call c) {
        String refused = uploadRefused(user, c);
        if (refused != null) {
            return err(refused);
        }
        for (Map<String, Object> r : records.values()) {
            if (c.p("uid").equals(r.get("uid")) && c.p("fhrpath").equals(r.get("fhrpath"))) {
                return err("2016");
            }
        }
        // "0" asks a doctor and "2" asks for an interpretation: both use a consult; "1" only shares
        if (!c.p("save").equals("1") && !useQuota(user)) {
            return err("2014");
        }
        String mid = String.valueOf(nextMid++);
        Map<String, Object> r = map("mid", mid, "uploadTime", now(), "interactions", new ArrayList<>(),
                "recordScore", new ArrayList<>());
        for (String k : new String[]{"uid", "enquire", "beginDate", "save", "fhr", "phoneModel", "deviceModel",
                "source", "fhrpath", "audioPath", "language"}) {
            r.put(k, c.p(k));
        }
        r.put("timeLong", num(c.p("timeLong")));
        ask(r, user, c.p("enquire"));
        records.put(mid, r);
        return map("errcode", "1000", "mid", mid, "replyFlag", "0");
    }

    Object updateRecord(Map<String, Object> user, Call c) {
        String refused = uploadRefused(user, c);
        if (refused != null) {
            return err(refused);
        }
        Map<String, Object> r = records.get(c.p("mid"));
        if (r == null || !c.p("uid").equals(r.get("uid"))) {
            return err("2000");
        }
        // stat "1" turns a shared record into a consult, which uses one from the quota
        if (c.p("stat").equals("1") && "1".equals(r.get("save"))) {
            if (!useQuota(user)) {
                return err("2014");
            }
            r.put("save", "0");
        }
        if (!c.p("timeLong").isEmpty()) {
            r.put("timeLong", num(c.p("timeLong")));
        }
        if (!c.p("enquire").isEmpty()) {
            r.put("enquire", c.p("enquire"));
        }
        ask(r, user, c.p("enquire"));
        return map("errcode", "1000", "replyFlag", replyCount(r) > 0 ? "1" : "0");
    }

    /** The mother's question is the first message of the record's conversation. */
    @SuppressWarnings("unchecked")
    void ask(Map<String, Object> record, Map<String, Object> user, String question) {
        if (!question.isEmpty()) {
            ((List<Object>) record.get("interactions")).add(map("content", question, "speakerid", user.get("uid"),
                    "roleId", String.valueOf(user.get("role")), "createTm", now()));
        }
    }

    Object recordList(Map<String, Object> user, Call c) {
        int size = Math.max(num(c.p("pageSize")), 1);
        int page = Math.max(num(c.p("pageNum")), 1);
        List<Object> mine = new ArrayList<>();
        if (user != null && signedIn(user, c)) {
            for (Map<String, Object> r : records.values()) {
                if (c.p("uid").equals(r.get("uid"))) {
                    // newest first; fhrpath is the key the app uploaded, its local file name
                    mine.add(0, map("mid", r.get("mid"), "beginDate", r.get("beginDate"),
                            "uploadTime", r.get("uploadTime"), "enquire", r.get("enquire"),
                            "fhrpath", r.get("fhrpath"), "audioPath", r.get("audioPath"),
                            "timeLong", r.get("timeLong"), "replyCount", replyCount(r),
                            "recordScore", r.get("recordScore")));
                }
            }
        }
        List<Object> list = mine.subList(Math.min((page - 1) * size, mine.size()), Math.min(page * size, mine.size()));
        return map("errcode", user == null ? "1002" : signedIn(user, c) ? "1000" : "2015",
                "pages", (mine.size() + size - 1) / size, "total", mine.size(), "list", list);
    }

    Object bpList(Map<String, Object> user, Call c) {
        List<Object> list = new ArrayList<>();
        if (user == null || !signedIn(user, c)) {
            return map("errcode", user == null ? "1002" : "2015", "list", list);
        }
        Calendar from = Calendar.getInstance();
        from.add(c.p("queryType").equals("w") ? Calendar.DAY_OF_MONTH : Calendar.MONTH,
                c.p("queryType").equals("w") ? -7 : -1);
        String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
        for (Map<String, Object> b : bpReadings) {
            String tm = (String) b.get("uploadTm");
            boolean in;
            if (c.p("queryType").equals("w") || c.p("queryType").equals("m")) {
                in = tm.compareTo(since) >= 0;
            } else {
                in = (c.p("startDate").isEmpty() || tm.compareTo(c.p("startDate")) >= 0)
                        && (c.p("endDate").isEmpty() || tm.substring(0, 10).compareTo(c.p("endDate")) <= 0);
            }
            if (in && c.p("uid").equals(b.get("uid"))) {
                list.add(map("uploadTm", tm, "sbp", b.get("sbp"), "dbp", b.get("dbp"), "pulse", b.get("pulse")));
            }
        }
        list.sort((a, b) -> ((String) ((Map<?, ?>) a).get("uploadTm")).compareTo((String) ((Map<?, ?>) b).get("uploadTm")));
        return map("errcode", "1000", "list", list);
    }

    Object order(String call, Call c) {
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextOrder++;
        orders.put(no, map("out_trade_no", no, "uid", c.p("uid"), "totalfee", c.p("totalfee"),
                "channel", call, "paid", false));
        if (call.equals("uniorderwe")) {
            // In this stub the prepay reply is signed as HMAC-SHA1 over only the order number,
            // nonce and timestamp under this run's random key, so a payment client that verifies
            // the signature would not accept it.
            String nonce = hex(8);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            return map("errmsg", 0, "partnerid", ACCESS_KEY, "prepayid", no, "noncestr", nonce,
                    "timestamp", timestamp, "sign", sign(no + nonce + timestamp));
        }
        // The order string carries no sign_type, and its sign is HMAC-SHA1 under this run's random
        // key, whereas the platform named by method signs app-pay orders with the merchant's RSA
        // key; the string only has the shape the app passes on.
        String order = "app_id=" + ACCESS_KEY + "&biz_content=" + encode(write(map("out_trade_no", no,
                "total_amount", c.p("totalfee"), "subject", BUCKET))) + "&charset=utf-8&method=alipay.trade.app.pay"
                + "&timestamp=" + encode(now());
        return order + "&sign=" + encode(sign(order));
    }

    @SuppressWarnings("unchecked")
    Object page(String call, Call c) {
        Map<String, Object> r = records.get(c.p("mid"));
        if (r == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<html><body><h3>").append(call.contains("share") ? "Record " : "Score ")
                .append(html(r.get("mid"))).append("</h3><p>").append(html(r.get("beginDate"))).append(" ")
                .append(html(r.get("timeLong"))).append(" s</p>");
        for (Map<String, Object> i : (List<Map<String, Object>>) r.get("interactions")) {
            b.append("<p>").append(html(i.get("speakerid"))).append(": ").append(html(i.get("content"))).append("</p>");
        }
        return b.append("</body></html>").toString();
    }

    static String html(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;");
    }

    /** Qiniu form upload: fields key, token, crc32 and the file part "file". */
    Answer upload(Call c) {
        byte[] data = c.parts.get("file");
        String refused = tokenRefused(c.p("token"));
        if (refused != null) {
            return json(401, map("error", refused));
        }
        if (data == null) {
            return json(400, map("error", "file not specified"));
        }
        if (!c.p("crc32").isEmpty() && !c.p("crc32").equals(String.valueOf(crc32(data)))) {
            return json(406, map("error", "crc32 not match"));
        }
        // Without a key field the file is stored under the URL-safe Base64 of its plain SHA-1
        // digest; Qiniu's default key and hash field are its etag, which adds a leading marker
        // byte and, past 4 MiB, hashes per block, so these values differ from Qiniu's.
        return store(c.p.containsKey("key") ? c.p("key") : hash(data), data);
    }

    /**
     * Qiniu resumable upload (files over 4 MiB): mkblk/<size> and bput/<ctx>/<offset> collect a block,
     * mkfile/<size>/.../key/<base64url key> joins the blocks named in the body.
     */
    Answer resumable(Call c, String[] seg) {
        String refused = tokenRefused(c.header("Authorization").replaceFirst("^UpToken ", ""));
        if (refused != null) {
            return json(401, map("error", refused));
        }
        if (seg[1].equals("mkfile")) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (String ctx : new String(c.body, UTF8).split(",")) {
                byte[] block = blocks.remove(ctx);
                if (block == null) {
                    return json(701, map("error", "no such block"));
                }
                file.write(block, 0, block.length);
            }
            String key = null;
            for (int i = 3; i + 1 < seg.length; i += 2) {
                key = seg[i].equals("key") ? new String(Base64.getUrlDecoder().decode(seg[i + 1]), UTF8) : key;
            }
            return store(key == null ? hash(file.toByteArray()) : key, file.toByteArray());
        }
        String ctx = seg[1].equals("mkblk") ? "block" + nextBlock++ : seg[2];
        byte[] old = seg[1].equals("mkblk") ? new byte[0] : blocks.get(ctx);
        if (old == null) {
            return json(701, map("error", "no such block"));
        }
        byte[] block = Arrays.copyOf(old, seg[1].equals("mkblk") ? 0 : num(seg[3]));
        block = Arrays.copyOf(block, block.length + c.body.length);
        System.arraycopy(c.body, 0, block, block.length - c.body.length, c.body.length);
        blocks.put(ctx, block);
        // The checksum and the key are the same plain SHA-1 digest that hash gives, taken over
        // only this request's body, and crc32 also covers only that chunk, not the whole block
        // gathered so far.
        return json(200, map("ctx", ctx, "checksum", hash(c.body), "crc32", crc32(c.body), "offset", block.length,
                "host", "http://" + c.header("Host")));
    }

    /** Why a Qiniu upload token (ak:sign:base64url(policy)) is refused, or null. */
    String tokenRefused(String token) {
        String[] t = token.split(":");
        if (t.length != 3 || !t[0].equals(ACCESS_KEY) || !t[1].equals(sign(t[2]))) {
            return "bad token";
        }
        Map<?, ?> policy = (Map<?, ?>) parse(new String(Base64.getUrlDecoder().decode(t[2]), UTF8));
        // Only the signature and the deadline are checked; the policy's scope is never compared
        // with BUCKET or with the key, whereas Qiniu uploads into the bucket that the scope names
        // and refuses a key that a bucket:key scope does not allow.
        return num(policy.get("deadline")) < System.currentTimeMillis() / 1000 ? "token out of date" : null;
    }

    /** Stores an uploaded file under its key; a key holding other bytes answers 614 (file exists). */
    Answer store(String key, byte[] data) {
        byte[] old = files.get(key);
        if (old != null && !Arrays.equals(old, data)) {
            return json(614, map("error", "file exists"));
        }
        files.put(key, data);
        return json(200, map("hash", hash(data), "key", key));
    }

    static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    // ---------------------------------------------------------------- stand-in-only calls

    @SuppressWarnings("unchecked")
    Answer standin(String name, Call c) {
        switch (name) {
            case "ping":
                return json(200, map("ok", true, "livePort", live.getLocalPort()));
            case "sms":
                return json(200, map("uid", c.p("uid"), "code", smsCodes.get(c.p("uid"))));
            case "user": {
                Map<String, Object> u = users.get(c.p("uid"));
                if (c.method.equals("POST") && !c.p("uid").isEmpty()) {
                    u = u == null ? newUser(c.p("uid")) : u;
                    for (Map.Entry<String, String> e : c.p.entrySet()) {
                        String k = e.getKey();
                        String v = e.getValue();
                        u.put(k, k.equals("parent") ? parse(v) : k.equals("usableDay") && (v.isEmpty() || v.equals("null"))
                                ? null : k.matches("role|usableCount|usableDay|usedCount") ? (Object) num(v) : v);
                    }
                }
                return json(200, u);
            }
            case "reply": {
                Map<String, Object> r = records.get(c.p("mid"));
                if (r == null) {
                    return null;
                }
                List<Map<String, Object>> parents = (List<Map<String, Object>>) users.get(r.get("uid")).get("parent");
                String doctor = parents.isEmpty() ? "doctor" : String.valueOf(parents.get(parents.size() - 1).get("pid"));
                ((List<Object>) r.get("interactions")).add(map("content", c.p("content"),
                        "speakerid", c.p.containsKey("speakerid") ? c.p("speakerid") : doctor,
                        "roleId", c.p.containsKey("roleId") ? c.p("roleId") : "1", "createTm", now()));
                if (!c.p("remark").isEmpty()) {
                    ((List<Object>) r.get("recordScore")).add(map("remark", c.p("remark")));
                }
                return json(200, r);
            }
            case "record":
                return records.containsKey(c.p("mid")) ? json(200, records.get(c.p("mid"))) : null;
            case "live": {
                Map<String, Object> s = liveSessions.get(c.p("mid"));
                if (s == null) {
                    return null;
                }
                Map<String, Object> copy = new LinkedHashMap<>(s);
                copy.put("packets", new ArrayList<>(((TreeMap<Long, Object>) s.get("packets")).values()));
                return json(200, copy);
            }
            case "appversion":
                appVersions.put(c.p("app"), new LinkedHashMap<String, Object>(c.p));
                return json(200, c.p);
            case "orders":
                return json(200, new ArrayList<>(orders.values()));
            case "exceptionlogs":
                return json(200, exceptionLogs);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- live monitoring (TCP)

    void acceptLive() {
        while (true) {
            try {
                final Socket s = live.accept();
                daemon(() -> serveLive(s), true);
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Frames are "@L$<cmd> <json>*$&#"; the connection's user is the one its login named. */
    @SuppressWarnings("unchecked")
    void serveLive(Socket socket) {
        String[] who = {null};
        StringBuilder buf = new StringBuilder();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.append(new String(b, 0, n, ISO));
                for (int end; (end = buf.indexOf("*$&#")) >= 0; buf.delete(0, end + 4)) {
                    String frame = new String(buf.substring(0, end).getBytes(ISO), UTF8);
                    int head = frame.indexOf("@L$");
                    int space = frame.indexOf(' ', head);
                    if (head < 0 || space < 0) {
                        continue;
                    }
                    String reply;
                    synchronized (this) {
                        reply = live(frame.substring(head + 3, space), (Map<String, Object>) parse(frame.substring(space + 1)), who);
                    }
                    if (reply != null) {
                        out.write(("@L$" + reply + "*$&#").getBytes(UTF8));
                        out.flush();
                    }
                }
            }
        } catch (Exception e) {
            // the app closed or dropped the connection
        }
    }

    @SuppressWarnings("unchecked")
    String live(String cmd, Map<String, Object> j, String[] who) {
        String mid = String.valueOf(j.get("mid"));
        Map<String, Object> record = records.get(mid);
        Map<String, Object> session = liveSessions.get(mid);
        switch (cmd) {
            case "login": {
                Map<String, Object> u = users.get(String.valueOf(j.get("uid")));
                who[0] = u != null && String.valueOf(j.get("pwd")).equals(u.get("pwd")) ? (String) u.get("uid") : null;
                return "login " + write(map("errmsg", who[0] != null ? "0" : "1"));
            }
            case "start_":
                if (who[0] == null || record == null || !who[0].equals(record.get("uid"))) {
                    return null;
                }
                if (session == null) {
                    session = map("mid", mid, "uid", who[0], "to", j.get("to"), "stopped", false, "packets", new TreeMap<Long, Object>());
                    liveSessions.put(mid, session);
                }
                return "start_ " + write(map("errmsg", "0"));
            case "fhrdat": {
                if (who[0] == null || session == null || !who[0].equals(session.get("uid"))) {
                    return "fhrdat " + write(map("errmsg", "-2"));
                }
                TreeMap<Long, Object> packets = (TreeMap<Long, Object>) session.get("packets");
                long index = num(j.get("index"));
                boolean gap = index > (packets.isEmpty() ? 0 : packets.lastKey()) + 1;
                packets.put(index, j);
                // a gap in the indexes is reported as loss "0", and the app sends its cache again
                return gap ? "fhrdat " + write(map("errmsg", "0")) : null;
            }
            case "stoop_":
                if (session != null && who[0] != null && who[0].equals(session.get("uid"))) {
                    session.put("stopped", true);
                }
                return null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    static int num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static Date parseDate(String pattern, String text) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String hash(byte[] data) {
        try {
            return base64(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return base64(mac.doFinal(text.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- JSON (maps, lists, text, numbers)

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof Collection) {
            String sep = "[";
            for (Object e : (Collection<?>) o) {
                b.append(sep);
                write(b, e);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    b.append('\\').append(ch);
                } else if (ch < 0x20) {
                    b.append(String.format("\\u%04x", (int) ch));
                } else {
                    b.append(ch);
                }
            }
            b.append('"');
        }
    }

    static Object parse(String text) {
        int[] at = {0};
        return value(text, at);
    }

    private static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        char ch = s.charAt(at[0]);
        if (ch == '{' || ch == '[') {
            boolean object = ch == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') {
                    at[0]++;
                }
                if (s.charAt(at[0]) == (object ? '}' : ']')) {
                    at[0]++;
                    return object ? m : l;
                }
                if (object) {
                    String key = (String) value(s, at);
                    at[0] = s.indexOf(':', at[0]) + 1;
                    m.put(key, value(s, at));
                } else {
                    l.add(value(s, at));
                }
            }
        }
        if (ch == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char c = s.charAt(at[0]);
                if (c == '\\') {
                    c = s.charAt(++at[0]);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                b.append(c);
            }
            at[0]++;
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        if (word.equals("null") || word.equals("true") || word.equals("false")) {
            return word.equals("null") ? null : Boolean.valueOf(word);
        }
        return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
    }
}
