/*
 * Client side of the stand-in server (StandInServer, which stands in for the app's own server, the
 * Qiniu upload host and the live-monitoring TCP server): what tests call to start it and to do what a
 * real server learns elsewhere. Every method goes over HTTP, so any Robolectric sandbox reaches the
 * same server state. Replies are the server's JSON text (org.json reads them in tests).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class StandIn {

    private StandIn() {
    }

    /** Starts the server on the configured port unless it already runs; call it first in each test. */
    public static void ensureRunning() {
        StandInServer.ensureRunning();
    }

    /** The SMS code the server last "sent" to uid (by user/getDnc.do), or null. */
    public static String smsCode(String uid) {
        Object code = ((Map<?, ?>) StandInServer.parse(text(fetch("/standin/sms?uid=" + StandInServer.encode(uid))))).get("code");
        return code == null ? null : code.toString();
    }

    /**
     * Creates or updates a user, as the hospital side of a real server would: field, value pairs
     * such as "pwd", "123456", "expectedDate", "2026-03-01", "usableCount", "3", "usableDay", "30"
     * (or "null"), "role", "3", "parent", "[{\"pid\":\"lcdoctor01\",\"trueName\":\"B\"}]",
     * "hospitalName", "H", "proxyUid", "p1". A new user starts as role 3 with no quota. Returns the
     * stored user.
     */
    public static String setUser(String uid, String... pairs) {
        return text(post("/standin/user", null, null, join(new String[]{"uid", uid}, pairs)));
    }

    /** The stored user (with pwd and token), or "null". */
    public static String user(String uid) {
        return text(fetch("/standin/user?uid=" + StandInServer.encode(uid)));
    }

    /** Logs in through the app's own call (user/login.do) and returns the session token, or null. */
    public static String login(String uid, String pwd) {
        Object token = ((Map<?, ?>) StandInServer.parse(call("user/login.do", null, null, "uid", uid, "pwd", pwd)))
                .get("token");
        return token == null ? null : token.toString();
    }

    /**
     * Adds a reply to a record's conversation: "content" and optionally "speakerid" (default the
     * user's last doctor pid), "roleId" (default "1", a doctor; "5" an agent; speakerid "LCAS" is
     * the auto-score), "remark" (also listed in the record's recordScore). Returns the record.
     */
    public static String addReply(String mid, String... pairs) {
        return text(post("/standin/reply", null, null, join(new String[]{"mid", mid}, pairs)));
    }

    /** The stored record (everything saveRecord got, its replies), or null. */
    public static String record(String mid) {
        return text(fetch("/standin/record?mid=" + StandInServer.encode(mid)));
    }

    /** What the live-monitoring socket got for mid (started, stopped, packets by index), or null. */
    public static String live(String mid) {
        return text(fetch("/standin/live?mid=" + StandInServer.encode(mid)));
    }

    /**
     * Calls one of the app's server calls (e.g. "bp/addBPInfo.do") under the luckbaby.server base,
     * as a form POST with the account/token headers the app sends. Returns the reply text.
     */
    public static String call(String call, String account, String token, String... pairs) {
        String base = System.getProperty("luckbaby.server", "http://localhost:" + StandInServer.port() + "/api");
        return text(post(base + "/" + call, account, token, pairs));
    }

    /** GET of a path under the server root (e.g. "/files/<key>", "/standin/orders"); null when absent. */
    public static byte[] fetch(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(root() + path).openConnection();
            return c.getResponseCode() == 200 ? readAll(c.getInputStream()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String root() {
        return "http://localhost:" + StandInServer.port();
    }

    private static String[] join(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static String text(byte[] body) {
        return body == null ? null : new String(body, StandInServer.UTF8);
    }

    private static byte[] post(String url, String account, String token, String... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(StandInServer.encode(pairs[i])).append('=')
                    .append(StandInServer.encode(pairs[i + 1]));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? root() + url : url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (account != null) {
                c.setRequestProperty("account", account);
                c.setRequestProperty("token", token);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandInServer.UTF8));
            }
            return c.getResponseCode() == 200 ? readAll(c.getInputStream()) : null;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server not reachable at " + url, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }
}
