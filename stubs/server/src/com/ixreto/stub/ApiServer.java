/*
 * ApiServer: a small working replacement for the vendor's REST API, for local runs and tests.
 *
 * It speaks HTTPS (HTTP/1.1, header names spelt as the app reads them) on 127.0.0.1:443 with the
 * certificate in server.p12, and keeps its state in memory, loaded at start from data.json in the
 * same folder: users, mailboxes, held, bounced and rejected mail, managed senders, archive
 * folders, smart tags, saved searches, policies, client settings, profiles and password rules.
 * Logins check the credentials and issue access and secret keys; every later call must carry the
 * HMAC-SHA1 signature the app computes with them. The app's JVM reaches it through a hosts file
 * and a trust store (see README.md).
 *
 * Start: java -cp <gson jar> stubs/server/src/com/ixreto/stub/ApiServer.java [folder] [port]
 */
package com.ixreto.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ApiServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final char[] PASS = "changeit".toCharArray();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /** A secure message's maximum and earliest new expiry, which the app reads with a numeric offset. */
    static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(ZoneOffset.UTC);
    /** Days to a secure message's expiry, and further days it may be extended, when its policy names none. */
    static final int SECURE_DAYS = 30;

    private final JsonObject db;
    private final Map<String, JsonObject> bindings = new HashMap<>();   // access key -> binding
    private final Map<String, JsonObject> samlRequests = new HashMap<>(); // idp request -> user, target
    private final Map<String, String> samlKeys = new HashMap<>();       // one-time key -> user
    private final Map<String, byte[]> files = new HashMap<>();          // md5 -> content
    private final Map<String, List<JsonObject>> searches = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;
    private SSLServerSocket socket;

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
        start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("API server on https://127.0.0.1, data from " + dir.resolve("data.json"));
        Thread.currentThread().join();
    }

    /** Loads data.json and server.p12 from dir and serves on 127.0.0.1:port in daemon threads. */
    public static ApiServer start(Path dir, int port) throws Exception {
        ApiServer s = new ApiServer(JsonParser.parseString(Files.readString(dir.resolve("data.json"))).getAsJsonObject());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            ks.load(in, PASS);
        }
        // SunJSSE by name: a test JVM may have put another provider (conscrypt) first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        s.socket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(s::accept, "api-server");
        t.setDaemon(true);
        t.start();
        return s;
    }

    ApiServer(JsonObject db) {
        this.db = db;
        for (Map.Entry<String, JsonElement> f : obj(db, "files").entrySet()) {
            byte[] b = f.getValue().getAsString().getBytes(StandardCharsets.UTF_8);
            files.put(hex("MD5", b), b);
        }
    }

    // ---------------------------------------------------------------- HTTP/1.1 over TLS

    static final class Req {
        String method, target, path;
        List<String> seg = new ArrayList<>();
        List<String> args = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        JsonObject user, binding;

        String q(String k) { return query.get(k); }
        JsonObject json() {
            return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject first() {
            JsonArray d = arr(json(), "data");
            return d.size() > 0 ? d.get(0).getAsJsonObject() : new JsonObject();
        }
        String base() { return "https://" + headers.getOrDefault("Host", "api.ixreto.com"); }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    /** Thrown by the handlers to answer at once. */
    static final class Answer extends RuntimeException {
        final Resp resp;
        Answer(Resp resp) { super(null, null, false, false); this.resp = resp; }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c), "api-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // next connection
            }
        }
    }

    private void serve(Socket c) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            Req r;
            while ((r = read(in)) != null) {
                Resp p;
                try {
                    p = handle(r);
                } catch (Answer a) {
                    p = a.resp;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    p = fail(500, "0500 " + e, "err_internal");
                }
                StringBuilder h = new StringBuilder("HTTP/1.1 " + p.status + " " + (p.status < 300 ? "OK" : p.status < 400 ? "Found" : "Error") + "\r\n");
                if (p.type != null) h.append("Content-Type: ").append(p.type).append("\r\n");
                h.append("Content-Length: ").append(p.body.length).append("\r\n");
                p.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
                out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.write(p.body);
                out.flush();
                if ("close".equalsIgnoreCase(r.headers.get("Connection"))) return;
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != '\n') {
            if (ch < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            if (ch != '\r') b.write(ch);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static Req read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        String[] parts = first.split(" ");
        Req r = new Req();
        r.method = parts[0];
        r.target = parts[1];
        for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
            int i = l.indexOf(':');
            r.headers.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
        }
        if (r.headers.containsKey("Content-Length")) {
            r.body = in.readNBytes(Integer.parseInt(r.headers.get("Content-Length")));
        } else if ("chunked".equalsIgnoreCase(r.headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
            line(in);
            r.body = b.toByteArray();
        }
        int q = r.target.indexOf('?');
        r.path = q < 0 ? r.target : r.target.substring(0, q);
        for (String s : r.path.split("/")) if (!s.isEmpty()) r.seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
        if (q >= 0) for (String kv : r.target.substring(q + 1).split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) r.query.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    /** Matches "METHOD /a/* /b" ('*' one segment, kept in r.args) against the request. */
    private static boolean is(Req r, String method, String pattern) {
        String[] p = pattern.substring(1).split("/");
        if (!r.method.equals(method) || p.length != r.seg.size()) return false;
        List<String> a = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) a.add(r.seg.get(i));
            else if (!p[i].equals(r.seg.get(i))) return false;
        }
        r.args = a;
        return true;
    }

    // ---------------------------------------------------------------- answers

    static Resp json(int status, Object body) {
        return new Resp(status, "application/json;charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Resp text(int status, String type, String body) {
        return new Resp(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject meta(int status) {
        JsonObject o = new JsonObject();
        o.add("meta", o("status", status));
        return o;
    }

    /** An API-v2 answer: meta.status and the data list. */
    static Resp v2(List<?> data) {
        JsonObject o = meta(200);
        o.add("data", GSON.toJsonTree(data));
        o.add("fail", new JsonArray());
        return json(200, o);
    }

    /** An error: HTTP status, the 4-digit subcode in x-mc-reasonphrase, and the v2 fail entry. */
    static Resp fail(int status, String reason, String code) {
        return fail(status, reason, code, null);
    }

    static Resp fail(int status, String reason, String code, JsonObject key) {
        JsonObject f = o("errors", List.of(o("code", code, "message", reason, "retryable", false)));
        if (key != null) f.add("key", key);
        JsonObject o = meta(status);
        o.add("data", new JsonArray());
        o.add("fail", GSON.toJsonTree(List.of(f)));
        Resp p = json(status, o);
        return status < 300 ? p : p.header("x-mc-reasonphrase", reason);
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject obj(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr(o, k)) l.add(e.getAsJsonObject());
        return l;
    }

    static String hex(String algorithm, byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newKey(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    // ---------------------------------------------------------------- users and keys

    private JsonObject user(String email) {
        for (JsonObject u : list(db, "users")) if (u.get("email").getAsString().equalsIgnoreCase(email)) return u;
        return null;
    }

    private String appKey(Req r) {
        return str(obj(db, "apps"), r.headers.getOrDefault("x-mc-app-id", ""));
    }

    /** Issues access and secret keys for the user; stage is the binding type the app is told. */
    private JsonObject bind(JsonObject u, String stage, String deviceId) {
        long duration = u.has("bindingDuration") ? u.get("bindingDuration").getAsLong()
                : db.has("bindingDuration") ? db.get("bindingDuration").getAsLong() : 7776000000L;
        JsonObject b = o("accessKey", newKey(24).replace('/', '_').replace('+', '-'), "secretKey", newKey(32),
                "bindingType", stage, "duration", duration, "extendOnValidate", false);
        bindings.put(str(b, "accessKey"), o("user", str(u, "email"), "secretKey", str(b, "secretKey"), "stage", stage, "deviceId", deviceId,
                "expires", System.currentTimeMillis() + duration));
        return b;
    }

    /** Checks "MC accessKey:signature" against HMAC-SHA1(secret, date:req-id:target[:app key]). */
    private void verify(Req r) {
        String auth = r.headers.getOrDefault("Authorization", "");
        int colon = auth.lastIndexOf(':');
        JsonObject b = auth.startsWith("MC ") && colon > 3 ? bindings.get(auth.substring(3, colon)) : null;
        if (b == null) throw new Answer(fail(401, "0013 binding not found", "err_xdk_binding_not_found"));
        if (b.has("refused")) throw new Answer(fail(obj(b, "refused").get("status").getAsInt(), str(obj(b, "refused"), "reason"), str(obj(b, "refused"), "code")));
        String date = r.headers.get("x-mc-date"), id = r.headers.get("x-mc-req-id");
        String signing = date + ":" + id + ":" + r.target;
        if (r.path.startsWith("/api/")) {
            if (appKey(r) == null) throw new Answer(fail(401, "0001 unknown application", "err_xdk_unknown_application"));
            signing += ":" + appKey(r);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(str(b, "secretKey")), "HmacSHA1"));
            byte[] want = mac.doFinal(signing.getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(want, Base64.getDecoder().decode(auth.substring(colon + 1)))) throw new IllegalArgumentException();
        } catch (Exception e) {
            throw new Answer(fail(401, "0001 signature does not match", "err_xdk_invalid_signature"));
        }
        try {
            if (Duration.between(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant(), Instant.now()).abs().toMinutes() > 15)
                throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            throw new Answer(fail(400, "0012 date too skewed", "err_xdk_date_too_skewed"));
        }
        // An expired binding may only be renewed (reset-binding here, or a new login with its access key).
        if (b.get("expires").getAsLong() < System.currentTimeMillis() && !r.path.equals("/api/login/reset-binding"))
            throw new Answer(fail(418, "0025 binding expired", "err_xdk_binding_expired"));
        if ("pending".equals(str(b, "stage")) && !r.path.startsWith("/api/login/"))
            throw new Answer(fail(401, "0016 verification code required", "err_xdk_submit_verification_code"));
        r.binding = b;
        r.user = user(str(b, "user"));
    }

    private boolean sees(JsonObject u, String mailbox) {
        if (mailbox == null) return false;
        if (str(u, "email").equalsIgnoreCase(mailbox)) return true;
        for (JsonElement d : arr(u, "delegates")) if (d.getAsString().equalsIgnoreCase(mailbox)) return true;
        return false;
    }

    /** The mailbox a call names (the user's own when empty); 403 when the user may not open it. */
    private String box(Req r, String named) {
        if (named == null || named.isEmpty()) return str(r.user, "email");
        if (!sees(r.user, named)) throw new Answer(fail(403, "0001 mailbox not permitted", "err_mailbox_not_permitted"));
        return named.toLowerCase(Locale.ROOT);
    }

    private boolean permitted(Req r, String permission) {
        for (JsonElement p : arr(obj(r.user, "clientSettings"), "permissions")) if (p.getAsString().equals(permission)) return true;
        return false;
    }

    // ---------------------------------------------------------------- routes

    synchronized Resp handle(Req r) {
        if (is(r, "GET", "/idp/sso")) return idp(r);
        if (is(r, "GET", "/connectivity")) return text(200, "text/plain", "");
        if (is(r, "POST", "/api/login/discover-authentication")) return discover(r);
        if (is(r, "POST", "/api/login/login")) return login(r);
        if (is(r, "POST", "/api/login/get-saml-response")) return samlResponse(r);
        // The administrator's console, for local runs and tests: refuse a user's bindings from now
        // on with an error (status, "subcode reason", code; e.g. 401, "0012 binding revoked",
        // err_xdk_binding_revoked), give or take a delegate mailbox, deliver plain messages, take a client-settings capability.
        if (is(r, "POST", "/admin/refuse-bindings")) {
            JsonObject e = o("status", Integer.parseInt(r.q("status")), "reason", r.q("reason"), "code", r.q("code"));
            for (JsonObject b : bindings.values()) if (str(b, "user").equalsIgnoreCase(r.q("user"))) b.add("refused", e);
            return json(200, meta(200));
        }
        if (is(r, "POST", "/admin/delegates")) {
            JsonArray d = arr(user(r.q("user")), "delegates");
            if (r.q("add") != null) d.add(r.q("add"));
            else d.remove(new JsonPrimitive(r.q("remove")));
            return json(200, meta(200));
        }
        if (is(r, "POST", "/admin/deliver")) {
            for (int i = 1; i <= Integer.parseInt(r.q("count")); i++)
                arr(db, "messages").add(o("id", newId("m"), "mailbox", r.q("user"), "folder", "inbox", "from", o("emailAddress", "ben@example.com"),
                        "subject", r.q("subject") + " " + i, "text", r.q("subject"), "date", r.q("date")));
            return json(200, meta(200));
        }
        if (is(r, "POST", "/admin/capabilities")) { // takes a capability from the user's client settings
            obj(obj(user(r.q("user")), "clientSettings"), "capabilities").remove(r.q("take"));
            return json(200, meta(200));
        }
        verify(r);
        String me = str(r.user, "email");
        if (is(r, "POST", "/api/login/submit-verification-code")) return verificationCode(r);
        if (is(r, "POST", "/api/login/reset-binding")) {
            bindings.remove(bindingKey(r));
            return v2(List.of(bind(r.user, str(r.binding, "stage"), str(r.binding, "deviceId"))));
        }
        if (is(r, "POST", "/api/login/logout")) {
            bindings.remove(bindingKey(r));
            return json(200, meta(200));
        }
        if (is(r, "POST", "/users/changepwd")) return changePassword(r);
        if (is(r, "GET", "/ccm/password-rules")) return json(200, obj(db, "passwordRules"));
        if (is(r, "POST", "/register-device")) {
            r.binding.add("device", r.json());
            return text(200, "text/plain", "");
        }
        if (is(r, "POST", "/api/client/client-settings/get-client-settings")) return clientSettings(r);
        if (is(r, "POST", "/api/user/get-profile")) return profile(r);
        if (is(r, "GET", "/api/user/get-avatar/*")) {
            JsonObject u = user(r.args.get(0));
            if (u == null || str(u, "avatar") == null) return fail(404, "0404 no avatar", "err_not_found");
            return new Resp(200, "image/png", Base64.getDecoder().decode(str(u, "avatar")));
        }
        if (is(r, "GET", "/users/delegates")) return json(200, o("data", arr(r.user, "delegates")));
        if (is(r, "GET", "/contacts/most-used-contacts/*")) return contacts(r);
        if (is(r, "GET", "/policies/documentconversion") || is(r, "GET", "/policies/stationary")) {
            JsonObject p = o("customerCode", str(r.user, "accountCode"));
            p.add("data", arr(obj(db, "policies"), r.seg.get(1)));
            return json(200, p);
        }
        if (is(r, "GET", "/ccm/policies")) return json(200, o("data", arr(obj(db, "policies"), "secure")));
        if (is(r, "GET", "/metadata/onlinefolders/folders")) return json(200, o("data", arr(obj(db, "folders"), box(r, r.q("user")))));
        if (is(r, "GET", "/smart-folders/user/*")) return json(200, o("data", arr(obj(db, "smartTags"), me)));
        if (is(r, "GET", "/mail/*/inbox") || is(r, "GET", "/mail/*/sent-items"))
            return summaries(r, box(r, r.args.get(0)), r.seg.get(2).equals("inbox") ? "inbox" : "sent");
        if (is(r, "GET", "/hold/on-hold/user/*")) return summaries(r, box(r, r.args.get(0)), "held");
        if (is(r, "GET", "/hold/release-requests/user/*")) return summaries(r, box(r, r.args.get(0)), "moderated");
        if (is(r, "GET", "/bounce/user/*") || is(r, "GET", "/rejection/user/*")) {
            String mailbox = box(r, r.args.get(0));
            List<JsonObject> l = list(db, r.seg.get(0).equals("bounce") ? "bounced" : "rejected").stream()
                    .filter(m -> mailbox.equalsIgnoreCase(str(m, "mailbox"))).collect(Collectors.toList());
            return page(r, l, m -> m);
        }
        if (is(r, "POST", "/messages/batch-message-fetch")) return batchFetch(r);
        if (is(r, "GET", "/messages/*/html") || is(r, "GET", "/messages/*/text")) return body(r);
        if (is(r, "GET", "/messages/*/rfc822")) return eml(message(r, r.args.get(0)));
        if (is(r, "GET", "/messages/*/metadata/delivery/*")) return delivery(r);
        if (is(r, "GET", "/metadata/onlinefolders/messages")) return folderMessages(r);
        if (is(r, "POST", "/user-profile/basic-profile")) return basicProfiles(r);
        if (is(r, "GET", "/files/*")) {
            byte[] f = files.get(r.args.get(0));
            return f == null ? fail(404, "0404 no such file", "err_not_found") : new Resp(200, "application/octet-stream", f);
        }
        if (is(r, "PUT", "/files/upload-file/*/*") || is(r, "PUT", "/log/*/*")) return upload(r);
        if (is(r, "POST", "/messages/send-message")) return send(r, r.json(), null);
        if (is(r, "POST", "/ccm/send-message")) {
            JsonObject b = r.json();
            return send(r, obj(b, "message"), str(b, "policyId") == null ? "" : str(b, "policyId"));
        }
        if (is(r, "POST", "/ccm/set-expiry/*")) {
            JsonObject b = r.json(), sent = message(r, r.args.get(0));
            if (!extendable(sent)) return fail(400, "0120 the secure message cannot be extended", "err_ccm_not_extendable");
            Instant expiry;
            try {
                expiry = Instant.parse(str(b, "expiry") != null ? str(b, "expiry") : str(b, "date"));
            } catch (RuntimeException e) {
                return fail(400, "0121 no valid expiry date", "err_ccm_invalid_expiry");
            }
            if (expiry.isBefore(Instant.now()) || expiry.isAfter(Instant.parse(str(sent, "maxExpiry"))))
                return fail(400, "0121 the expiry is past the maximum or already over", "err_ccm_invalid_expiry");
            for (JsonObject m : copies(sent)) m.addProperty("expiry", ISO.format(expiry));
            return text(200, "text/plain", "");
        }
        if (is(r, "PUT", "/ccm/recall/*")) {
            JsonObject sent = message(r, r.args.get(0));
            if (!"sent".equals(str(sent, "folder")) || !(sent.has("isCCM") && sent.get("isCCM").getAsBoolean())) return fail(400, "0122 not a sent secure message", "err_ccm_not_recallable");
            for (JsonObject m : copies(sent)) if (m != sent) arr(db, "messages").remove(m);
            sent.addProperty("recalled", true);
            return text(200, "text/plain", "");
        }
        if (is(r, "POST", "/mail/abuse/report")) {
            JsonObject b = r.json();
            b.addProperty("user", me);
            arr(db, "reports").add(b);
            return text(200, "text/plain", "");
        }
        if (is(r, "POST", "/api/archive/report-email")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : list(r.json(), "data")) out.add(o("id", str(d, "id"), "success", find(r, str(d, "id")) != null));
            return v2(out);
        }
        if (is(r, "POST", "/hold/release") || is(r, "POST", "/hold/reject-without-notification")) return decideHeld(r);
        if (r.seg.size() >= 3 && r.seg.get(0).equals("managed-senders")) return managedSenders(r);
        if (is(r, "POST", "/search") || is(r, "GET", "/search")) return search(r);
        if (is(r, "GET", "/search/saved-searches/*")) {
            String mailbox = box(r, r.args.get(0));
            return json(200, o("data", list(db, "savedSearches").stream().filter(s -> mailbox.equalsIgnoreCase(str(s, "user"))).collect(Collectors.toList())));
        }
        if (is(r, "POST", "/search/saved-searches/*")) {
            JsonObject s = r.json();
            if (str(s, "name") == null || str(s, "name").isEmpty()) return fail(400, "0112 name required", "err_validation_blank");
            s.addProperty("id", newId("ss"));
            s.addProperty("user", box(r, r.args.get(0)));
            s.addProperty("created", ISO.format(Instant.now()));
            arr(db, "savedSearches").add(s);
            return json(200, s);
        }
        if (is(r, "DELETE", "/search/saved-searches/*/*")) {
            String mailbox = box(r, r.args.get(0));
            boolean gone = list(db, "savedSearches").stream().filter(s -> mailbox.equalsIgnoreCase(str(s, "user")) && r.args.get(1).equals(str(s, "id")))
                    .map(s -> arr(db, "savedSearches").remove(s)).reduce(false, Boolean::logicalOr);
            return gone ? text(200, "text/plain", "") : fail(404, "0404 no such saved search", "err_not_found");
        }
        if (r.seg.size() >= 2 && (r.seg.get(0) + "/" + r.seg.get(1)).matches("api/(gateway|message-finder)")) return admin(r);
        return fail(404, "0404 not found", "err_not_found");
    }

    private String bindingKey(Req r) {
        String a = r.headers.get("Authorization");
        return a.substring(3, a.lastIndexOf(':'));
    }

    // ---------------------------------------------------------------- login

    private Resp discover(Req r) {
        if (appKey(r) == null) return fail(401, "0001 unknown application", "err_xdk_unknown_application");
        JsonObject u = user(str(r.first(), "emailAddress"));
        if (u == null) return fail(200, "0117 unknown e-mail address", "err_validation_invalid_email_address");
        return v2(List.of(o("region", obj(db, "region"), "emailAddress", str(u, "email"), "emailToken", newKey(12), "authenticate", arr(u, "auth"))));
    }

    private Resp login(Req r) {
        String auth = r.headers.getOrDefault("Authorization", "");
        JsonObject d = r.first();
        if (appKey(r) == null) return fail(401, "0001 unknown application", "err_xdk_unknown_application");
        if (auth.equals("SAML")) {
            JsonObject u = user(str(d, "username"));
            if (u == null || !arr(u, "auth").contains(GSON.toJsonTree("SAML"))) return fail(401, "0017 sign in with another method", "err_xdk_invalid_binding_type");
            String request = newKey(12).replace('/', '_').replace('+', '-');
            samlRequests.put(request, o("user", str(u, "email"), "target", str(d, "samlResultPostTarget")));
            JsonObject key = o("idpUrl", str(db, "idp") + "?request=" + request, "samlPostTarget", str(d, "samlResultPostTarget"));
            return fail(401, "0036 authenticate with identity provider", "err_xdk_authenticate_with_identity_provider", key);
        }
        int space = auth.indexOf(' ');
        String scheme = space < 0 ? auth : auth.substring(0, space);
        if (!scheme.startsWith("Basic-")) return fail(401, "0017 sign in with another method", "err_xdk_invalid_binding_type");
        String[] cred = new String(Base64.getDecoder().decode(auth.substring(space + 1)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject u = user(cred[0]);
        if (u == null || cred.length < 2 || !cred[1].equals(str(u, "password")) || !arr(u, "auth").contains(GSON.toJsonTree(scheme)))
            return fail(401, "0003 invalid credentials", "err_xdk_invalid_credentials");
        if (str(d, "accessKey") != null) {
            JsonObject old = bindings.remove(str(d, "accessKey"));
            if (old == null || !str(old, "user").equals(str(u, "email"))) return fail(401, "0013 binding not found", "err_xdk_binding_not_found");
        }
        if (str(u, "verificationCode") != null) {
            JsonObject key = bind(u, "pending", str(d, "deviceId"));
            key.remove("bindingType"); // a failure's key carries no stage name (the app reads a number there)
            key.addProperty("verificationCodeDeliveryMethod", 0);
            key.addProperty("verificationCodeDeliveryAddress", str(u, "email").replaceAll("(?<=.).(?=[^@]*@)", "*"));
            bindings.get(str(key, "accessKey")).addProperty("attempts", 0);
            return fail(401, "0016 verification code sent", "err_xdk_verification_code_sent", key);
        }
        return v2(List.of(bind(u, "one_step", str(d, "deviceId"))));
    }

    private Resp verificationCode(Req r) {
        if (!"pending".equals(str(r.binding, "stage"))) return fail(401, "0017 no code was asked for", "err_xdk_invalid_binding_type");
        if (str(r.user, "verificationCode").equals(str(r.first(), "code"))) {
            bindings.remove(bindingKey(r));
            return v2(List.of(bind(r.user, "two_step", str(r.binding, "deviceId"))));
        }
        int attempts = r.binding.get("attempts").getAsInt() + 1;
        r.binding.addProperty("attempts", attempts);
        if (attempts < 3) return fail(401, "0020 invalid verification code", "err_xdk_invalid_verification_code");
        bindings.remove(bindingKey(r));
        return fail(401, "0019 too many attempts", "err_xdk_too_many_attempts");
    }

    /** The stand-in identity provider: signs the user of the request in and sends the browser back. */
    private Resp idp(Req r) {
        JsonObject req = samlRequests.remove(r.q("request") == null ? "" : r.q("request"));
        if (req == null) return text(400, "text/html", "<html><body>Unknown sign-in request</body></html>");
        String key = newKey(18).replace('/', '_').replace('+', '-');
        samlKeys.put(key, str(req, "user"));
        String target = str(req, "target") != null ? str(req, "target") : str(db, "samlCallback");
        String back = target + (target.contains("?") ? "&" : "?") + "key=" + key + "&status=true";
        return text(302, "text/html", "<html><body><a href=\"" + back + "\">Continue</a></body></html>").header("Location", back);
    }

    private Resp samlResponse(Req r) {
        JsonObject d = r.first();
        String u = samlKeys.remove(str(d, "key") == null ? "" : str(d, "key"));
        if (u == null || !u.equalsIgnoreCase(str(d, "username"))) return fail(401, "0003 invalid credentials", "err_xdk_invalid_credentials");
        return v2(List.of(bind(user(u), "verified", str(d, "deviceId"))));
    }

    private Resp changePassword(Req r) {
        JsonObject b = r.json(), rules = obj(db, "passwordRules");
        String now = str(b, "newPassword");
        if (!str(r.user, "email").equalsIgnoreCase(str(b, "emailAddress")) || !str(b, "currentPassword").equals(str(r.user, "password")))
            return fail(401, "0003 invalid credentials", "err_xdk_invalid_credentials");
        boolean ok = now != null && now.length() >= rules.get("minPasswordLength").getAsLong()
                && (!rules.get("passwordLowerChar").getAsBoolean() || now.matches(".*[a-z].*"))
                && (!rules.get("passwordUpperChar").getAsBoolean() || now.matches(".*[A-Z].*"))
                && (!rules.get("passwordNumericChar").getAsBoolean() || now.matches(".*[0-9].*"))
                && (!rules.get("passwordSpecialChar").getAsBoolean() || now.matches(".*[^A-Za-z0-9].*"));
        if (!ok) return fail(400, "0163 password does not meet the rules", "err_password_policy");
        r.user.addProperty("password", now);
        return text(200, "text/plain", "");
    }

    // ---------------------------------------------------------------- account

    private Resp clientSettings(Req r) {
        JsonObject cs = obj(r.user, "clientSettings"), caps = new JsonObject();
        for (Map.Entry<String, JsonElement> c : obj(cs, "capabilities").entrySet())
            caps.add(c.getKey(), o("name", c.getKey(), "enabled", c.getValue().getAsBoolean()));
        return v2(List.of(o("capabilities", caps, "permissions", arr(cs, "permissions"), "settings", obj(cs, "settings"))));
    }

    private Resp profile(Req r) {
        JsonObject d = r.first();
        JsonObject u = user(str(d, "emailAddress") == null ? str(r.user, "email") : str(d, "emailAddress"));
        if (u == null) return fail(200, "0117 unknown e-mail address", "err_validation_invalid_email_address");
        boolean own = u == r.user;
        return v2(List.of(o("id", str(u, "id"), "name", str(u, "name"), "emailAddress", str(u, "email"),
                "base64Avatar", d.has("showAvatar") && !d.get("showAvatar").getAsBoolean() ? null : str(u, "avatar"),
                "accountCode", own ? str(u, "accountCode") : null, "changePassword", own && str(u, "password") != null)));
    }

    private Resp basicProfiles(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : list(r.json(), "profileRequests")) {
            JsonObject u = user(str(p, "emailAddress"));
            String avatar = u == null ? null : str(u, "avatar");
            boolean with = avatar != null && p.has("includeAvatar") && p.get("includeAvatar").getAsBoolean();
            out.add(o("emailAddress", str(p, "emailAddress"), "base64Avatar", with ? avatar : null,
                    "avatarSize", with ? Base64.getDecoder().decode(avatar).length : 0, "avatarMimeType", with ? "image/png" : null));
        }
        return json(200, o("profiles", out));
    }

    /** Most used contacts: the addresses the user's mail came from or went to, most frequent first. */
    private Resp contacts(Req r) {
        Map<String, Integer> count = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        for (JsonObject m : mailbox(str(r.user, "email"), "inbox", "sent")) {
            List<JsonObject> people = "sent".equals(str(m, "folder")) ? list(m, "to") : List.of(obj(m, "from"));
            for (JsonObject a : people) {
                count.merge(str(a, "emailAddress").toLowerCase(Locale.ROOT), 1, Integer::sum);
                names.put(str(a, "emailAddress").toLowerCase(Locale.ROOT), str(a, "displayableName"));
            }
        }
        List<JsonObject> out = count.keySet().stream().sorted(Comparator.comparing((String a) -> -count.get(a)).thenComparing(a -> a)).map(a -> {
            JsonObject u = user(a);
            return o("emailAddress", a, "name", names.get(a), "avatar", u == null ? null : str(u, "avatar"), "avatarMimeType", u == null || str(u, "avatar") == null ? null : "image/png");
        }).collect(Collectors.toList());
        return json(200, o("data", out));
    }

    // ---------------------------------------------------------------- mail

    private List<JsonObject> mailbox(String mailbox, String... folders) {
        Set<String> f = Set.of(folders);
        return list(db, "messages").stream().filter(m -> mailbox.equalsIgnoreCase(str(m, "mailbox")) && f.contains(str(m, "folder")))
                .sorted(newestFirst()).collect(Collectors.toList());
    }

    /** Newest first; of two messages with the same date (whole seconds), the later-stored first. */
    private Comparator<JsonObject> newestFirst() {
        return Comparator.comparing((JsonObject m) -> str(m, "date")).thenComparingInt(arr(db, "messages").asList()::indexOf).reversed();
    }

    private JsonObject find(Req r, String id) {
        for (JsonObject m : list(db, "messages")) if (m.get("id").getAsString().equals(id) && sees(r.user, str(m, "mailbox"))) return m;
        return null;
    }

    private JsonObject message(Req r, String id) {
        JsonObject m = find(r, id);
        if (m == null) throw new Answer(fail(404, "0404 no such message", "err_not_found"));
        return m;
    }

    /** The sent copy and every delivered copy of one message. */
    private List<JsonObject> copies(JsonObject m) {
        String group = str(m, "group") == null ? str(m, "id") : str(m, "group");
        return list(db, "messages").stream().filter(x -> group.equals(str(x, "group") == null ? str(x, "id") : str(x, "group"))).collect(Collectors.toList());
    }

    /** One page of a list, with a next link while more remain. */
    private Resp page(Req r, List<JsonObject> all, Function<JsonObject, JsonObject> view) {
        String ps = r.q("pageSize") != null ? r.q("pageSize") : r.q("pagesize") != null ? r.q("pagesize") : "25";
        int size = Integer.parseInt(ps), start = r.q("startrow") == null ? 0 : Integer.parseInt(r.q("startrow"));
        JsonObject out = o("totalCount", all.size(), "data", all.stream().skip(start).limit(size).map(view).collect(Collectors.toList()));
        List<JsonObject> paging = new ArrayList<>();
        if (start + size < all.size()) paging.add(o("method", "GET", "name", "next", "uri", r.base() + r.path + "?pagesize=" + size + "&startrow=" + (start + size)));
        out.add("paging", GSON.toJsonTree(paging));
        return json(200, out);
    }

    private Resp summaries(Req r, String mailbox, String folder) {
        return page(r, mailbox(mailbox, folder), this::summary);
    }

    private static String display(JsonObject a) {
        return str(a, "displayableName") != null && !str(a, "displayableName").isEmpty() ? str(a, "displayableName") : str(a, "emailAddress");
    }

    private static int size(JsonObject m) {
        return (String.valueOf(str(m, "text")) + str(m, "html")).length() + list(m, "attachments").stream().mapToInt(a -> a.has("size") ? a.get("size").getAsInt() : 0).sum();
    }

    private static String preview(JsonObject m) {
        String t = str(m, "text") != null ? str(m, "text") : String.valueOf(str(m, "html")).replaceAll("(?is)<script.*?</script>|<[^>]*>", "");
        return t.length() > 100 ? t.substring(0, 100) : t;
    }

    private JsonObject summary(JsonObject m) {
        List<JsonObject> to = list(m, "to");
        return o("id", str(m, "id"), "smash", hex("MD5", str(m, "id").getBytes(StandardCharsets.UTF_8)), "subject", str(m, "subject"),
                "from", obj(m, "from"), "to", to.isEmpty() ? null : to.get(0), "dateReceived", str(m, "date"), "receiveddate", str(m, "date"),
                "size", size(m), "messageBodyPreview", preview(m), "displayfrom", display(obj(m, "from")),
                "displayto", to.stream().map(ApiServer::display).collect(Collectors.joining(", ")), "reason", str(m, "reason"),
                "isCCM", m.has("isCCM") && m.get("isCCM").getAsBoolean(), "attachmentCount", arr(m, "attachments").size());
    }

    private JsonObject attachment(Req r, JsonObject a) {
        String name = str(a, "fileName");
        return o("id", str(a, "md5"), "fileName", name, "contentType", str(a, "contentType"), "contentId", str(a, "contentId"),
                "extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "", "md5", str(a, "md5"),
                "sha256", hex("SHA-256", files.getOrDefault(str(a, "md5"), new byte[0])), "size", files.getOrDefault(str(a, "md5"), new byte[0]).length,
                "isEmbedded", str(a, "contentId") != null, "links", List.of(o("method", "GET", "name", "download", "uri", r.base() + "/files/" + str(a, "md5"))));
    }

    private JsonObject detail(Req r, JsonObject m) {
        String id = str(m, "id");
        boolean ccm = m.has("isCCM") && m.get("isCCM").getAsBoolean();
        List<JsonObject> links = new ArrayList<>();
        if (str(m, "html") != null) links.add(o("method", "GET", "name", "htmlBody", "uri", r.base() + "/messages/" + id + "/html"));
        if (str(m, "text") != null) links.add(o("method", "GET", "name", "textBody", "uri", r.base() + "/messages/" + id + "/text"));
        JsonObject d = o("id", id, "smash", hex("MD5", id.getBytes(StandardCharsets.UTF_8)), "subject", str(m, "subject"),
                "from", obj(m, "from"), "headerFromAddress", obj(m, "from"), "envelopeFromAddress", obj(m, "from"), "to", arr(m, "to"),
                "cc", arr(m, "cc"), "bcc", "sent".equals(str(m, "folder")) ? arr(m, "bcc") : null, "dateHeader", str(m, "date"),
                "dateReceived", str(m, "date"), "dateProcessed", str(m, "date"), "hasHtmlBody", str(m, "html") != null,
                "hasTextBody", str(m, "text") != null, "isFullMessage", true, "isCCM", ccm, "status", str(m, "folder"),
                "size", size(m), "messageBodyPreview", preview(m), "mimeMessageId", "<" + id + "@ixreto.stub>", "links", links,
                "attachments", list(m, "attachments").stream().map(a -> attachment(r, a)).collect(Collectors.toList()),
                "hasAttachments", arr(m, "attachments").size() > 0, "reason", str(m, "reason"),
                "route", "sent".equals(str(m, "folder")) ? "outbound" : "inbound");
        if (ccm) {
            boolean recalled = m.has("recalled") && m.get("recalled").getAsBoolean(), expired = expired(m), extend = extendable(m);
            String expiry = str(m, "expiry");
            // the next new expiry is a day after the current one, at most the maximum
            Instant max = extend ? Instant.parse(str(m, "maxExpiry")) : null, next = extend ? Instant.parse(expiry).plus(1, ChronoUnit.DAYS) : null;
            d.add("allowedActions", o("canExtend", extend, "canForward", true, "canPrint", true, "canRecall", "sent".equals(str(m, "folder")) && !recalled && !expired,
                    "canDownload", true, "canReplyAll", true, "canReply", true, "maxExpiryDate", extend ? OFFSET.format(max) : null,
                    "earliestNewExpiryDatePossible", extend ? OFFSET.format(next.isAfter(max) ? max : next) : null));
            d.add("userStatus", o("emailAddress", str(m, "mailbox"), "expiryDate", expiry, "isRecalled", recalled, "isExpired", expired));
            if ("sent".equals(str(m, "folder"))) { // each recipient's status (the stub keeps no read receipts)
                List<JsonObject> rcpts = new ArrayList<>();
                for (String k : List.of("to", "cc", "bcc")) for (JsonObject a : list(m, k))
                    rcpts.add(o("emailAddress", str(a, "emailAddress"), "displayName", str(a, "displayableName"), "expiryDate", expiry,
                            "isRecalled", recalled, "isExpired", expired, "isUnread", true));
                d.add("recipientsStatus", GSON.toJsonTree(rcpts));
            }
        }
        return d;
    }

    private static boolean expired(JsonObject m) {
        return str(m, "expiry") != null && Instant.parse(str(m, "expiry")).isBefore(Instant.now());
    }

    /** A sent secure message, neither recalled nor expired, whose expiry is before its maximum. */
    private static boolean extendable(JsonObject m) {
        return "sent".equals(str(m, "folder")) && !(m.has("recalled") && m.get("recalled").getAsBoolean()) && !expired(m)
                && str(m, "maxExpiry") != null && Instant.parse(str(m, "expiry")).isBefore(Instant.parse(str(m, "maxExpiry")));
    }

    /**
     * A secure message expires after its policy's expiry days and may be extended by its permitted
     * extension days (no further when the policy cannot extend); SECURE_DAYS each when the policy
     * sent is none of the data file's (the composer's default policy, id 0) or names no number.
     */
    private void expiry(JsonObject sent, String policyId, Instant now) {
        JsonObject p = list(obj(db, "policies"), "secure").stream().filter(x -> policyId.equals(str(x, "id"))).findFirst().orElse(new JsonObject());
        Instant expiry = now.plus(p.has("expiry") ? p.get("expiry").getAsLong() : SECURE_DAYS, ChronoUnit.DAYS);
        long more = p.has("canExtend") && !p.get("canExtend").getAsBoolean() ? 0 : p.has("permittedExtension") ? p.get("permittedExtension").getAsLong() : SECURE_DAYS;
        sent.addProperty("expiry", ISO.format(expiry));
        sent.addProperty("maxExpiry", ISO.format(expiry.plus(more, ChronoUnit.DAYS)));
    }

    private Resp batchFetch(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : arr(r.json(), "messageIds")) {
            JsonObject m = find(r, id.getAsString());
            out.add(m == null ? o("id", id.getAsString(), "exception", "message not found") : o("id", id.getAsString(), "message", detail(r, m)));
        }
        return json(200, o("data", out));
    }

    private Resp body(Req r) {
        JsonObject m = message(r, r.args.get(0));
        boolean html = r.seg.get(2).equals("html");
        String b = String.valueOf(str(m, html ? "html" : "text"));
        if (html && "true".equals(r.q("stripDangerous")))
            b = b.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?i)\\son\\w+=(\"[^\"]*\"|'[^']*')", "");
        return text(200, html ? "text/html;charset=utf-8" : "text/plain;charset=utf-8", b);
    }

    private Resp eml(JsonObject m) {
        String to = list(m, "to").stream().map(a -> str(a, "emailAddress")).collect(Collectors.joining(", "));
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.parse(str(m, "date")));
        String eml = "From: " + str(obj(m, "from"), "emailAddress") + "\r\nTo: " + to + "\r\nSubject: " + str(m, "subject")
                + "\r\nDate: " + date + "\r\nMessage-ID: <" + str(m, "id") + "@ixreto.stub>\r\nMIME-Version: 1.0\r\n"
                + (str(m, "html") != null ? "Content-Type: text/html; charset=utf-8\r\n\r\n" + str(m, "html")
                : "Content-Type: text/plain; charset=utf-8\r\n\r\n" + str(m, "text")) + "\r\n";
        return text(200, "message/rfc822", eml);
    }

    private Resp delivery(Req r) {
        JsonObject m = message(r, r.args.get(0));
        String rcpt = r.args.get(1);
        boolean sentTo = "sent".equals(str(m, "folder")) && copies(m).stream().anyMatch(c -> rcpt.equalsIgnoreCase(str(c, "mailbox")));
        if (!sentTo) return fail(404, "0404 not delivered to this recipient", "err_not_found");
        return json(200, o("receiptAcknowledgement", "250 2.0.0 Ok: queued as " + str(m, "id"), "remoteIp", "127.0.0.1", "encryption", true));
    }

    private Resp folderMessages(Req r) {
        String mailbox = box(r, r.q("user")), parent = r.q("parentId");
        List<JsonObject> all = mailbox(mailbox, "archive").stream().filter(m -> str(m, "folderId").equals(parent)).collect(Collectors.toList());
        int size = Integer.parseInt(r.q("pageSize") == null ? "25" : r.q("pageSize")), start = Integer.parseInt(r.q("offSet") == null ? "0" : r.q("offSet"));
        List<JsonObject> data = all.stream().skip(start).limit(size).map(m -> {
            List<JsonObject> to = list(m, "to");
            return o("id", str(m, "id"), "smash", hex("MD5", str(m, "id").getBytes(StandardCharsets.UTF_8)), "dateReceived", str(m, "date"),
                    "from", obj(m, "from"), "sender", obj(m, "from"), "previewTo", to.isEmpty() ? null : to.get(0), "recipients", to,
                    "to", to.stream().map(ApiServer::display).collect(Collectors.joining(", ")), "subject", str(m, "subject"), "size", size(m),
                    "hasAttachments", arr(m, "attachments").size() > 0, "internetMessageId", "<" + str(m, "id") + "@ixreto.stub>",
                    "parentId", parent, "messageBodyPreview", preview(m));
        }).collect(Collectors.toList());
        return json(200, o("data", data, "totalCount", all.size()));
    }

    private Resp upload(Req r) {
        String md5 = r.args.get(0);
        String sha = r.q("sha256");
        if (!md5.equalsIgnoreCase(hex("MD5", r.body)) || Long.parseLong(r.args.get(1)) != r.body.length || (sha != null && !sha.equalsIgnoreCase(hex("SHA-256", r.body))))
            return fail(400, "0115 content does not match its checksum", "err_checksum_mismatch");
        files.put(md5.toLowerCase(Locale.ROOT), r.body);
        return json(200, o("id", md5.toLowerCase(Locale.ROOT)));
    }

    /** Stores the message in the sender's sent items and in each recipient's inbox (or rejections, when blocked). */
    private Resp send(Req r, JsonObject msg, String policyId) {
        JsonObject from = msg.has("from") ? obj(msg, "from") : o("emailAddress", str(r.user, "email"), "displayableName", str(r.user, "name"));
        String sender = str(from, "emailAddress");
        if (!sees(r.user, sender)) return fail(403, "0001 may not send as " + sender, "err_sender_not_permitted");
        List<JsonObject> attachments = new ArrayList<>();
        for (JsonObject a : list(msg, "attachments")) {
            byte[] f = files.get(String.valueOf(str(a, "fileToken")).toLowerCase(Locale.ROOT));
            if (f == null) return fail(400, "0115 unknown file " + str(a, "fileToken"), "err_file_not_found");
            String cid = str(a, "contentId") == null ? null : str(a, "contentId").replaceAll("^<|>$", "");
            attachments.add(o("fileName", str(a, "fileName"), "contentType", str(a, "contentType"), "md5", hex("MD5", f), "size", f.length, "contentId", cid));
        }
        String id = newId("m"), now = ISO.format(Instant.now());
        JsonObject sent = o("id", id, "group", id, "mailbox", sender.toLowerCase(Locale.ROOT), "folder", "sent", "from", from,
                "to", arr(msg, "tos"), "cc", arr(msg, "ccs"), "bcc", arr(msg, "bcs"), "subject", str(msg, "subject"),
                "text", str(obj(msg, "plainText"), "content"), "html", str(obj(msg, "htmlText"), "content"), "date", now,
                "attachments", attachments, "isCCM", policyId != null, "policyId", policyId);
        Set<String> rcpts = new LinkedHashSet<>();
        for (String k : List.of("tos", "ccs", "bcs")) for (JsonObject a : list(msg, k)) rcpts.add(str(a, "emailAddress").toLowerCase(Locale.ROOT));
        if (rcpts.isEmpty()) return fail(400, "0112 no recipients", "err_validation_no_recipients");
        if (policyId != null) expiry(sent, policyId, Instant.parse(now));
        arr(db, "messages").add(sent);
        for (String to : rcpts) {
            String domain = sender.substring(sender.indexOf('@') + 1).toLowerCase(Locale.ROOT);
            boolean blocked = list(db, "managedSenders").stream().anyMatch(s -> to.equalsIgnoreCase(str(s, "user")) && "BLOCKED".equals(str(s, "type"))
                    && (sender.equalsIgnoreCase(str(s, "from")) || domain.equalsIgnoreCase(str(s, "from"))));
            if (blocked) {
                arr(db, "rejected").add(o("id", newId("r"), "mailbox", to, "fromAddr", sender, "toAddr", to, "fromAddress", sender, "toAddress", to,
                        "subject", str(msg, "subject"), "date", now, "createTime", now, "time", Instant.now().toEpochMilli(),
                        "rejectionType", 1, "rejectionTypeDesc", "Blocked sender", "typeDescription", "Blocked sender", "info", "Sender is blocked by the recipient"));
                continue;
            }
            JsonObject copy = sent.deepCopy();
            copy.addProperty("id", newId("m"));
            copy.addProperty("mailbox", to);
            copy.addProperty("folder", "inbox");
            copy.remove("bcc");
            arr(db, "messages").add(copy);
        }
        return json(200, o("messageDateHeader", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)), "messageId", "<" + id + "@ixreto.stub>"));
    }

    /** Release moves held mail to the inbox; reject removes it. */
    private Resp decideHeld(Req r) {
        boolean release = r.path.endsWith("release");
        for (JsonObject i : list(r.json(), "ids")) {
            JsonObject m = find(r, str(i, "id"));
            if (m == null || !Set.of("held", "moderated").contains(str(m, "folder"))) continue;
            if (release) m.addProperty("folder", "inbox");
            else arr(db, "messages").remove(m);
        }
        return json(200, new JsonObject());
    }

    // ---------------------------------------------------------------- managed senders

    private Resp managedSenders(Req r) {
        List<JsonObject> all = list(db, "managedSenders");
        if (is(r, "PUT", "/managed-senders/user/*/trust/*")) {
            return json(200, o("data", List.of(addSender(box(r, r.args.get(0)), "TRUSTED", r.args.get(1)))));
        }
        if (is(r, "DELETE", "/managed-senders/user/*/trust/*")) {
            String u = box(r, r.args.get(0));
            boolean gone = all.stream().filter(s -> u.equalsIgnoreCase(str(s, "user")) && "TRUSTED".equals(str(s, "type")) && r.args.get(1).equalsIgnoreCase(str(s, "from")))
                    .map(s -> arr(db, "managedSenders").remove(s)).reduce(false, Boolean::logicalOr);
            return gone ? json(200, o("data", List.of())) : fail(404, "0404 no such trusted sender", "err_not_found");
        }
        if (is(r, "GET", "/managed-senders/user/*/trust") || is(r, "GET", "/managed-senders/user/*")) {
            String u = box(r, r.args.get(0));
            Set<String> types = r.seg.size() == 4 ? Set.of("TRUSTED") : Set.of(String.valueOf(r.q("types")).replaceAll("[()]", "").split("[|,]"));
            return json(200, o("data", all.stream().filter(s -> u.equalsIgnoreCase(str(s, "user")) && types.contains(str(s, "type"))).collect(Collectors.toList())));
        }
        if (is(r, "POST", "/managed-senders/user/*/addentries")) {
            String u = box(r, r.args.get(0));
            Map<String, String> type = Map.of("blocked", "BLOCKED", "whiteList", "MANUAL", "trusted", "TRUSTED");
            List<JsonObject> added = new ArrayList<>();
            for (JsonObject e : list(r.json(), "entries")) added.add(addSender(u, type.getOrDefault(String.valueOf(str(e, "type")), "AUTO"), str(e, "from")));
            return json(200, o("data", added));
        }
        return fail(404, "0404 not found", "err_not_found");
    }

    private JsonObject addSender(String user, String type, String from) {
        for (JsonObject s : list(db, "managedSenders"))
            if (user.equalsIgnoreCase(str(s, "user")) && from.equalsIgnoreCase(str(s, "from"))) {
                s.addProperty("type", type);
                return s;
            }
        JsonObject s = o("id", newId("ms"), "user", user, "type", type, "from", from.toLowerCase(Locale.ROOT));
        arr(db, "managedSenders").add(s);
        return s;
    }

    // ---------------------------------------------------------------- search

    /** POST /search runs the XML query; GET /search?token= pages through its results. */
    private Resp search(Req r) {
        List<JsonObject> found;
        String token;
        if (r.method.equals("GET")) {
            token = r.q("token");
            found = searches.get(token == null ? "" : token);
            if (found == null) return fail(404, "0404 search expired", "err_not_found");
        } else {
            try {
                found = runQuery(r, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(r.body)).getDocumentElement());
            } catch (Answer a) {
                throw a;
            } catch (Exception e) {
                return fail(400, "0004 invalid search xml", "err_invalid_xml");
            }
            token = newId("q");
            searches.put(token, found);
        }
        int size = 25, start = r.q("startrow") == null ? 0 : Integer.parseInt(r.q("startrow"));
        JsonObject out = o("totalCount", found.size(), "partialResult", false, "queryDuration", 1,
                "results", found.stream().skip(start).limit(size).map(this::summary).collect(Collectors.toList()));
        List<JsonObject> paging = new ArrayList<>();
        if (start + size < found.size()) paging.add(o("method", "GET", "name", "next", "uri", r.base() + "/search?token=" + token + "&startrow=" + (start + size)));
        out.add("paging", GSON.toJsonTree(paging));
        return json(200, out);
    }

    private static Element child(Element e, String name) {
        NodeList l = e == null ? null : e.getElementsByTagName(name);
        return l == null || l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static boolean has(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    private List<JsonObject> runQuery(Req r, Element root) {
        if (!root.getTagName().equals("xmlquery") || child(root, "metadata") == null) throw new IllegalArgumentException("not an xmlquery");
        Set<String> boxes = new LinkedHashSet<>();
        NodeList mb = root.getElementsByTagName("mailbox");
        for (int i = 0; i < mb.getLength(); i++) boxes.add(box(r, mb.item(i).getTextContent().trim()));
        if (boxes.isEmpty()) boxes.add(str(r.user, "email"));
        Set<String> tags = new LinkedHashSet<>();
        NodeList sf = root.getElementsByTagName("smartfolder");
        for (int i = 0; i < sf.getLength(); i++) tags.add(sf.item(i).getTextContent().trim());
        Element muse = child(root, "muse");
        List<Predicate<JsonObject>> rules = new ArrayList<>();
        rules.add(m -> boxes.contains(str(m, "mailbox")) && Set.of("inbox", "sent", "archive").contains(str(m, "folder")));
        if (!tags.isEmpty()) rules.add(m -> arr(m, "tags").asList().stream().anyMatch(t -> tags.contains(t.getAsString())));
        Element text = child(muse, "text");
        if (text != null && !text.getTextContent().isBlank()) {
            String t = text.getTextContent().trim();
            rules.add(m -> has(str(m, "subject"), t) || has(str(m, "text"), t) || has(str(m, "html"), t) || has(GSON.toJson(m.get("from")), t) || has(GSON.toJson(m.get("to")), t));
        }
        Element sent = child(muse, "sent");
        if (sent != null && !sent.getTextContent().isBlank()) {
            String who = sent.getTextContent().trim();
            rules.add(m -> "to".equals(sent.getAttribute("select")) ? has(GSON.toJson(m.get("to")) + GSON.toJson(m.get("cc")), who) : has(GSON.toJson(m.get("from")), who));
        }
        Element date = child(muse, "date");
        if (date != null) {
            Map<String, Integer> days = Map.of("last_week", 7, "last_month", 31, "last_year", 366, "last_5_years", 1827);
            String sel = date.getAttribute("select");
            Instant from = days.containsKey(sel) ? Instant.now().minus(days.get(sel), ChronoUnit.DAYS)
                    : date.getAttribute("from").isEmpty() ? Instant.EPOCH : ZonedDateTime.parse(date.getAttribute("from")).toInstant();
            Instant to = days.containsKey(sel) || date.getAttribute("to").isEmpty() ? Instant.MAX : ZonedDateTime.parse(date.getAttribute("to")).toInstant();
            rules.add(m -> !Instant.parse(str(m, "date")).isBefore(from) && !Instant.parse(str(m, "date")).isAfter(to));
        }
        Element docs = child(muse, "docs");
        if (docs != null && !docs.getAttribute("select").isEmpty() && !docs.getAttribute("select").equals("optional")) {
            String sel = docs.getAttribute("select");
            Map<String, String> kinds = Map.of("documents", "doc|docx|pdf|odt|rtf", "spreadsheets", "xls|xlsx|ods|csv", "presentations", "ppt|pptx|odp",
                    "text", "txt|md|log", "images", "png|jpg|jpeg|gif|bmp", "media", "mp3|mp4|wav|avi|mov", "zips", "zip|gz|7z|rar");
            rules.add(m -> {
                List<JsonObject> a = list(m, "attachments");
                if (sel.equals("none")) return a.isEmpty();
                return a.stream().anyMatch(x -> sel.equals("any") || str(x, "fileName").toLowerCase(Locale.ROOT).matches(".*\\.(" + kinds.getOrDefault(sel, "") + ")"))
                        && (docs.getTextContent().isBlank() || a.stream().anyMatch(x -> has(str(x, "fileName"), docs.getTextContent().trim())));
            });
        }
        Element route = child(muse, "route");
        if (route != null && !route.getAttribute("select").isEmpty()) {
            String sel = route.getAttribute("select");
            rules.add(m -> {
                String fromDomain = str(obj(m, "from"), "emailAddress").replaceAll(".*@", "");
                boolean internal = list(m, "to").stream().allMatch(a -> str(a, "emailAddress").endsWith("@" + fromDomain));
                return sel.equals("internal") ? internal : !internal && sel.equals("sent".equals(str(m, "folder")) ? "outbound" : "inbound");
            });
        }
        return list(db, "messages").stream().filter(m -> rules.stream().allMatch(p -> p.test(m)))
                .sorted(newestFirst()).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- held mail for administrators

    private Resp admin(Req r) {
        String action = r.seg.get(2);
        boolean edit = !Set.of("find-held-messages", "get-message-info", "get-file").contains(action);
        if (!permitted(r, edit ? "HELD_EDIT" : "HELD_READ")) return fail(403, "0001 held messages not permitted", "err_permission_denied");
        List<JsonObject> held = list(db, "adminHeld");
        if (is(r, "POST", "/api/gateway/find-held-messages")) {
            JsonObject b = r.json(), p = obj(obj(b, "meta"), "pagination");
            JsonObject d = r.first();
            String mailbox = str(d, "mailbox");
            boolean all = d.has("admin") && d.get("admin").getAsBoolean();
            List<String> terms = list(d, "searchBy").stream().map(s -> str(s, "value") != null ? str(s, "value")
                    : s.entrySet().stream().reduce((a, c) -> c).map(e -> e.getValue().getAsString()).orElse("")).collect(Collectors.toList());
            List<JsonObject> found = held.stream().filter(m -> all || has(GSON.toJson(m.get("to")), String.valueOf(mailbox)))
                    .filter(m -> terms.stream().allMatch(t -> has(str(m, "subject"), t) || has(GSON.toJson(m.get("fromEnv")), t) || has(GSON.toJson(m.get("to")), t)))
                    .collect(Collectors.toList());
            int start = str(p, "pageToken") == null ? 0 : Integer.parseInt(str(p, "pageToken"));
            int size = p.has("pageSize") ? p.get("pageSize").getAsInt() : 100;
            List<JsonObject> pageOf = found.stream().skip(start).limit(size).map(m -> {
                JsonObject c = m.deepCopy();
                for (String k : List.of("text", "html", "files")) c.remove(k);
                c.addProperty("attachments", arr(m, "files").size() > 0);
                return c;
            }).collect(Collectors.toList());
            JsonObject out = o("meta", o("status", 200, "pagination", o("next", start + size < found.size() ? String.valueOf(start + size) : null, "pageSize", String.valueOf(size))),
                    "data", List.of(o("heldEmails", pageOf)), "fail", List.of());
            return json(200, out);
        }
        if (is(r, "GET", "/api/message-finder/get-file/*")) {
            byte[] f = files.get(r.args.get(0));
            return f == null ? fail(404, "0404 no such file", "err_not_found") : new Resp(200, "application/octet-stream", f);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : list(r.json(), "data")) {
            JsonObject m = held.stream().filter(h -> str(h, "id").equals(str(d, "id"))).findFirst().orElse(null);
            switch (action) {
                case "get-message-info":
                    if (m == null) return fail(200, "0404 no such held message", "err_not_found");
                    List<JsonObject> att = list(m, "files").stream().map(f -> o("id", str(f, "md5"), "fileName", str(f, "fileName"),
                            "contentType", str(f, "contentType"), "size", files.getOrDefault(str(f, "md5"), new byte[0]).length, "md5", str(f, "md5"),
                            "sha256", hex("SHA-256", files.getOrDefault(str(f, "md5"), new byte[0])))).collect(Collectors.toList());
                    return v2(List.of(o("id", str(m, "id"), "recipientInfo", o("messageInfo", o("attachments", att, "htmlBody", str(m, "html"), "textBody", str(m, "text"))))));
                case "forward-message":
                    JsonObject msg = o("from", d.get("from"), "tos", d.get("to"), "ccs", d.get("cc"), "bcs", d.get("bcc"), "subject", str(d, "subject"),
                            "plainText", d.get("plainBody"), "htmlText", d.get("htmlBody"));
                    boolean ok = send(r, msg, null).status == 200;
                    out.add(o("id", arr(d, "ids").size() > 0 ? arr(d, "ids").get(0).getAsString() : null, "success", ok));
                    break;
                case "report-message":
                    out.add(o("id", m == null ? null : newId("REF-"), "success", String.valueOf(m != null)));
                    break;
                default: // release-held-email(-to-sandbox), permit-sender-held-email, reject-held-email, block-sender-held-email
                    if (m == null) {
                        out.add(o("id", str(d, "id"), "success", false));
                        continue;
                    }
                    arr(db, "adminHeld").remove(m);
                    String sender = str(obj(m, "fromEnv"), "emailAddress");
                    for (JsonObject to : list(m, "to")) {
                        String rcpt = str(to, "emailAddress").toLowerCase(Locale.ROOT);
                        if (action.startsWith("release") || action.startsWith("permit"))
                            arr(db, "messages").add(o("id", newId("m"), "mailbox", rcpt, "folder", "inbox", "from", obj(m, "fromEnv"), "to", List.of(to),
                                    "subject", str(m, "subject"), "text", str(m, "text"), "html", str(m, "html"), "date", ISO.format(Instant.now()), "attachments", arr(m, "files")));
                        if (action.startsWith("permit")) addSender(rcpt, "MANUAL", sender);
                        if (action.startsWith("block")) addSender(rcpt, "BLOCKED", sender);
                    }
                    out.add(o("id", str(m, "id"), "success", true));
            }
        }
        return v2(out);
    }
}
