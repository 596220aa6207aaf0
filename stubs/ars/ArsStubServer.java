/*
 * Stand-in for the rating server (ARS/3.0 and ARS/SOHO) and its sign-up page, which cannot be
 * had. HTTP on 127.0.0.1; it provisions devices, reads the request bodies that the native
 * library (src/main/c/arsbody.c) builds and rates URLs from the list in ratings.txt beside this
 * file; each rating reply carries the family's settings from family.txt beside it. Every reply is
 * computed from the request.
 */
package stubs.ars;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import crypto.Cryptor;

/**
 * Paths: GET .../register/signup.php (provisions a device, sets the cookie common_settings);
 * POST /{ars3,soho}/{rating,server_time,use_time,auth}, /check_office, .../cancel_app/request,
 * .../support_info, .../support_info_post.php and .../setting_receive/send_appinfo[_categorize].
 */
public final class ArsStubServer {
    private static final Path DATA = Paths.get("stubs", "ars", "ratings.txt");
    private static final Path FAMILY = Paths.get("stubs", "ars", "family.txt");
    private static final String CANCELLER = "CANCELLER/1.0";

    private final HttpServer server;
    private final Path family;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Integer>> hostCategories = new HashMap<>();
    private final Set<Integer> blocked = new HashSet<>();
    private final Set<String> officeAddresses = new HashSet<>();
    private int ratingMode = 1;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** The D-Contents client's shared password (a placeholder in the app's code). */
    private static final String DCONTENTS_PASSWORD = "PASSWORD_PLACEHOLDER";
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> cancelRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> supportReportSizes = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> appLists = new ConcurrentHashMap<>();

    /** A provisioned device. */
    private static final class Device {
        String arid, encodeKey, serialId, accountId, passwordMd5;
        int encodeType;
        /** 2 (authenticated) from the sign-up on. */
        int authStatus = 2;
        int useTime = -1;
        Cryptor cryptor;
        /** The licence end date, yyyyMMdd: the day before the sign-up, as no licence is sold here. */
        String licenceEndDay;
    }

    /** A decoded request body: its protocol line, the device whose key opened it, its lines. */
    private static final class Request {
        String protocol;
        Device device;
        Map<String, String> fields;
    }

    private ArsStubServer(int port, Path family) throws IOException {
        this.family = family;
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 at the port (0 = a free one) with stubs/ars/ratings.txt of the working directory. */
    public static ArsStubServer start(int port) throws IOException {
        return start(port, FAMILY);
    }

    /** As start(port), with the family's settings read from the file given. */
    public static ArsStubServer start(int port, Path family) throws IOException {
        return new ArsStubServer(port, family);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Minutes of use the device last reported; -1 before any report. */
    public int getUseTime(String arid) {
        Device d = devices.get(arid);
        return d == null ? -1 : d.useTime;
    }

    /** The unblock requests received, as their form bodies. */
    public List<String> getCancelRequests() {
        return cancelRequests;
    }

    public void stop() {
        server.stop(0);
    }

    private void loadData() throws IOException {
        for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            List<String> rest = Arrays.asList(words).subList(1, words.length);
            if (words[0].equals("blocked")) {
                for (String w : rest) blocked.add(category(w));
            } else if (words[0].equals("video_mode")) {
                ratingMode = rest.contains("on") ? 0 : 1;
            } else if (words[0].equals("office")) {
                officeAddresses.addAll(rest);
            } else {
                List<Integer> categories = new ArrayList<>();
                for (String w : rest) categories.add(category(w));
                hostCategories.put(words[0].toLowerCase(Locale.ROOT), categories);
            }
        }
    }

    /** Bit 0 of the bitmap (category 32) is not read by the client, so lists use 33..159. */
    private static int category(String text) {
        int c = Integer.parseInt(text);
        if (c < 33 || c > 159) throw new IllegalArgumentException("category out of range: " + c);
        return c;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET") && path.endsWith("/register/signup.php")) {
                signUp(ex, path);
                return;
            }
            if (ex.getRequestMethod().equals("POST") && path.equals("/api/token")) {
                token(ex, body);
                return;
            }
            if (ex.getRequestMethod().equals("POST") && path.endsWith("/register/activate.php")) {
                activate(ex, body);
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 404, new byte[0]);
                return;
            }
            byte[] reply;
            String product = path.startsWith("/soho/") ? "ARS/SOHO" : "ARS/3.0";
            if (path.equals("/ars3/rating") || path.equals("/soho/rating")) {
                reply = rating(body, product);
            } else if (path.equals("/ars3/server_time") || path.equals("/soho/server_time")) {
                reply = serverTime(body, product);
            } else if (path.equals("/ars3/use_time") || path.equals("/soho/use_time")) {
                reply = useTime(body, product);
            } else if (path.equals("/ars3/auth") || path.equals("/soho/auth")) {
                reply = auth(body);
            } else if (path.equals("/check_office")) {
                reply = checkOffice(body, ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.endsWith("/cancel_app/request")) {
                reply = cancelRequest(body);
            } else if (path.endsWith("/support_info") || path.endsWith("/support_info_post.php")) {
                reply = supportInfo(body);
            } else if (path.endsWith("/setting_receive/send_appinfo_categorize") || path.endsWith("/setting_receive/send_appinfo")) {
                reply = appInfo(body);
            } else {
                send(ex, 404, new byte[0]);
                return;
            }
            if (reply == null) {
                send(ex, 400, new byte[0]);
            } else {
                send(ex, 200, reply);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // Sign-up

    /**
     * Provisions a device. Query: password (its md5 becomes MANAGE_PASSWORD), account, pcname
     * (SOHO). The cookie is URL-encoded for the consumer path (.../ifilter/...), raw JSON otherwise.
     */
    private void signUp(HttpExchange ex, String path) throws IOException {
        String json = newDevice(query(ex.getRequestURI().getRawQuery()));
        String value = path.contains("/ifilter/") ? URLEncoder.encode(json, StandardCharsets.UTF_8) : json;
        ex.getResponseHeaders().add("Set-Cookie", "common_settings=" + value + "; Path=/");
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, "<html><body>Registered</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Automatic activation: a form POST (HDID, PCNAME, ...); the outcome goes in the cookies
     * result (0), common_settings (URL-encoded) and regMgr (0).
     */
    private void activate(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
        if (form.getOrDefault("HDID", "").isEmpty() && form.getOrDefault("ICCID", "").isEmpty()) {
            ex.getResponseHeaders().add("Set-Cookie", "result=1; Path=/");
        } else {
            ex.getResponseHeaders().add("Set-Cookie", "result=0; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "common_settings=" + URLEncoder.encode(newDevice(form), StandardCharsets.UTF_8) + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "regMgr=0; Path=/");
        }
        send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * D-Contents token: the body "serial=<S>", S the URL-encoded Base64 of a 16-byte salt and the
     * Base64 AES-256-CBC ciphertext of a provisioned SERIALID, keyed by chained SHA-256 over
     * (previous, password, salt) with the shared client password. Answers {"token":["..."]}.
     */
    private void token(HttpExchange ex, byte[] body) throws IOException {
        String serial = null;
        try {
            String s = query(new String(body, StandardCharsets.UTF_8)).getOrDefault("serial", "");
            byte[] all = java.util.Base64.getDecoder().decode(s);
            byte[] salt = Arrays.copyOf(all, 16);
            byte[] password = DCONTENTS_PASSWORD.getBytes(StandardCharsets.UTF_8);
            byte[] derived = new byte[0];
            while (derived.length < 48) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(derived);
                sha.update(password);
                sha.update(salt);
                byte[] d = sha.digest();
                byte[] next = Arrays.copyOf(derived, derived.length + d.length);
                System.arraycopy(d, 0, next, derived.length, d.length);
                derived = next;
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, 32, "AES"),
                    new IvParameterSpec(derived, 32, 16));
            byte[] cipherText = java.util.Base64.getDecoder().decode(Arrays.copyOfRange(all, 16, all.length));
            serial = new String(aes.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            serial = null;
        }
        boolean known = false;
        for (Device d : devices.values()) known |= d.serialId.equals(serial);
        if (!known) {
            send(ex, 403, new byte[0]);
            return;
        }
        String token = hex(16);
        tokens.put(token, serial);
        send(ex, 200, ("{\"token\":[\"" + token + "\"]}").getBytes(StandardCharsets.UTF_8));
    }

    /** The serial each D-Contents token was issued for. */
    public Map<String, String> getTokens() {
        return tokens;
    }

    /** A new device's settings, as the JSON array the app parses; hosts and ports point here. */
    private String newDevice(Map<String, String> query) {
        Device d = new Device();
        d.arid = hex(16);
        d.encodeKey = hex(16);
        d.encodeType = 1;
        d.serialId = String.valueOf(1_000_000_000L + (random.nextLong() & Long.MAX_VALUE) % 9_000_000_000L);
        d.accountId = query.getOrDefault("account", "user-" + d.arid.substring(0, 8));
        if (query.containsKey("password")) d.passwordMd5 = md5(query.get("password"));
        d.cryptor = new Cryptor();
        d.cryptor.setKey(d.encodeKey);
        d.licenceEndDay = java.time.LocalDate.now().minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        devices.put(d.arid, d);

        String port = String.valueOf(getPort());
        StringBuilder json = new StringBuilder("[{");
        json.append(pair("ARID", d.arid)).append(',')
                .append(pair("ARS_SERVER_HOST", "127.0.0.1")).append(',')
                .append(pair("ARS_SERVER_PORT", port)).append(',')
                .append(pair("RECEIVER_SERVER_HOST", "127.0.0.1")).append(',')
                .append(pair("RECEIVER_SERVER_PORT", port)).append(',')
                .append(pair("BLOCK_CANCEL_REQUEST_URL", "http://127.0.0.1:" + port + "/smph_android/cancel_app/request")).append(',')
                .append(pair("ENCODE_KEY", d.encodeKey)).append(',')
                .append(pair("ENCODE_TYPE", String.valueOf(d.encodeType))).append(',')
                .append(pair("SERIALID", d.serialId)).append(',')
                .append(pair("ACCOUNT_ID", d.accountId));
        if (d.passwordMd5 != null) json.append(',').append(pair("MANAGE_PASSWORD", d.passwordMd5));
        if (query.containsKey("pcname")) json.append(',').append(pair("PCNAME", URLEncoder.encode(query.get("pcname"), StandardCharsets.UTF_8)));
        json.append("}]");
        return json.toString();
    }

    /** A JSON member; the values written here need no escapes. */
    private static String pair(String name, String value) {
        return "\"" + name + "\":\"" + value + "\"";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ARS exchanges

    /**
     * Plaintext: a byte each for the auth status, the device type (0) and the rating status (2, or
     * the first blocked category of the host), 16 bytes of category bits (category 32 is the top
     * bit of the first), a byte for the rating mode, then the family's option lines.
     */
    private byte[] rating(byte[] body, String product) throws IOException {
        Request r = open(body);
        if (r == null || !r.protocol.equals(product)) return null;
        byte[] options = familyOptions(product);
        byte[] p = new byte[20 + options.length];
        System.arraycopy(options, 0, p, 20, options.length);
        p[0] = (byte) r.device.authStatus;
        int status = 2;
        if ("1".equals(r.fields.get("url_flag"))) {
            for (int c : categories(host(r.fields.getOrDefault("url", "")))) {
                int bit = c - 32;
                p[3 + bit / 8] |= (byte) (128 >> (bit % 8));
                if (status == 2 && blocked.contains(c)) status = c;
            }
        }
        p[2] = (byte) status;
        p[19] = (byte) ratingMode;
        return seal(product, r.device.cryptor, r.device.encodeType, p);
    }

    /**
     * The lines of the family file, read anew for each reply: "name:value", where SERVER_HOST and
     * SERVER_PORT stand for this server's own address and port. Names are written as ARS/3.0 sends
     * them; ARS/SOHO gets soho_ for their ars3_ prefix.
     */
    private byte[] familyOptions(String product) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String line : Files.readAllLines(family, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (product.equals("ARS/SOHO") && line.startsWith("ars3_")) line = "soho_" + line.substring(5);
            lines.append(line.replace("SERVER_HOST", "127.0.0.1").replace("SERVER_PORT", String.valueOf(getPort()))).append("\r\n");
        }
        return lines.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] serverTime(byte[] body, String product) {
        Request r = open(body);
        if (r == null || !r.protocol.equals(product)) return null;
        return seal(product, r.device.cryptor, r.device.encodeType, statusAnd(System.currentTimeMillis() / 1000 + "\r\n"));
    }

    /** Keeps the reported minutes and answers them back. */
    private byte[] useTime(byte[] body, String product) {
        Request r = open(body);
        if (r == null || !r.protocol.equals(product)) return null;
        try {
            r.device.useTime = Integer.parseInt(r.fields.getOrDefault("use_time", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        return seal(product, r.device.cryptor, r.device.encodeType, statusAnd(r.device.useTime + "\r\n"));
    }

    private static byte[] statusAnd(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[1 + t.length];
        p[0] = 2;
        System.arraycopy(t, 0, p, 1, t.length);
        return p;
    }

    /**
     * Authentication and password check: "result:0" when the serial id matches and, if the params
     * hold them, password (md5) equals MANAGE_PASSWORD and password_enckey equals ENCODE_KEY;
     * "result:1" otherwise; then the device's auth status and licence end date. Encrypted with the
     * request's key line, under its protocol line.
     */
    private byte[] auth(byte[] body) {
        Request r = open(body);
        if (r == null || r.fields.getOrDefault("key", "").isEmpty()) return null;
        Map<String, String> params = lines(r.fields.getOrDefault("params", "").getBytes(StandardCharsets.UTF_8), false);
        Device d = r.device;
        boolean ok = d.serialId.equals(r.fields.get("serial_id"));
        if (params.containsKey("password")) ok &= params.get("password").equalsIgnoreCase(String.valueOf(d.passwordMd5));
        if (params.containsKey("password_enckey")) ok &= params.get("password_enckey").equals(d.encodeKey);
        String reply = "result:" + (ok ? 0 : 1) + "\r\nauth_status:" + d.authStatus + "\r\n";
        reply += "auth_expire_time:" + d.licenceEndDay + "\r\n";
        return seal(r.protocol, keyed(r), d.encodeType, reply.getBytes(StandardCharsets.UTF_8));
    }

    /** "success" when the caller's address is an office address, "failure" otherwise. */
    private byte[] checkOffice(byte[] body, String address) {
        Request r = open(body);
        if (r == null || !r.protocol.equals(CANCELLER) || r.fields.getOrDefault("key", "").isEmpty()) return null;
        String reply = officeAddresses.contains(address) ? "success" : "failure";
        return seal(CANCELLER, keyed(r), r.device.encodeType, reply.getBytes(StandardCharsets.UTF_8));
    }

    private static Cryptor keyed(Request r) {
        Cryptor c = new Cryptor();
        c.setKey(r.fields.get("key"));
        return c;
    }

    /** Unblock request "name=value&..." (not URL-encoded): recorded, "0" for a provisioned ARID. */
    private byte[] cancelRequest(byte[] body) {
        String form = new String(body, StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (pair.startsWith("arid=") && devices.containsKey(pair.substring(5))) {
                cancelRequests.add(form);
                return "0".getBytes(StandardCharsets.UTF_8);
            }
        }
        return "1".getBytes(StandardCharsets.UTF_8);
    }

    /** Support report: its size is recorded, "0" for a non-empty report. */
    private byte[] supportInfo(byte[] body) {
        if (body.length == 0) return "1".getBytes(StandardCharsets.UTF_8);
        supportReportSizes.add(body.length);
        return "0".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * App-list upload, the form arid, app_list ("package\tlabel\tflags" lines), app_setting_list:
     * the list is kept for the device and "0" answered; "1" for an unknown ARID or an empty list.
     */
    private byte[] appInfo(byte[] body) {
        Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
        String list = form.getOrDefault("app_list", "");
        if (!devices.containsKey(form.get("arid")) || list.isEmpty()) return "1".getBytes(StandardCharsets.UTF_8);
        appLists.put(form.get("arid"), list);
        return "0".getBytes(StandardCharsets.UTF_8);
    }

    /** The app list the device last uploaded; null before any upload. */
    public String getAppList(String arid) {
        return appLists.get(arid);
    }

    // Body format (see src/main/c/arsbody.c)

    /** "<protocol>\r\n" + 4-byte size + data, opened with the key of the device its ARID names. */
    private Request open(byte[] body) {
        int eol = -1;
        for (int i = 0; i + 1 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') {
                eol = i;
                break;
            }
        }
        if (eol < 0 || body.length < eol + 6) return null;
        int n = ((body[eol + 2] & 0xff) << 24) | ((body[eol + 3] & 0xff) << 16) | ((body[eol + 4] & 0xff) << 8) | (body[eol + 5] & 0xff);
        byte[] data = Arrays.copyOfRange(body, eol + 6, body.length);
        for (Device d : devices.values()) {
            byte[] plain = d.cryptor.decrypt(d.encodeType, data, data.length, n);
            if (plain == null) continue;
            Map<String, String> fields = lines(plain, true);
            if (d.arid.equals(fields.get("arid"))) {
                Request r = new Request();
                r.protocol = new String(body, 0, eol, StandardCharsets.UTF_8);
                r.device = d;
                r.fields = fields;
                return r;
            }
        }
        return null;
    }

    /** "name:value" lines; escaped values have %25, %0D and %0A for '%', CR and LF. */
    private static Map<String, String> lines(byte[] text, boolean escaped) {
        Map<String, String> map = new HashMap<>();
        for (String line : new String(text, StandardCharsets.UTF_8).split("[\r\n]+")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String value = line.substring(colon + 1);
            map.put(line.substring(0, colon), escaped ? unescape(value) : value);
        }
        return map;
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String host(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/:?#".indexOf(url.charAt(end)) < 0) end++;
        String host = url.substring(start, end);
        return host.substring(host.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
    }

    /** Categories of the host or of its nearest listed parent domain. */
    private List<Integer> categories(String host) {
        for (String h = host; !h.isEmpty(); h = h.indexOf('.') < 0 ? "" : h.substring(h.indexOf('.') + 1)) {
            List<Integer> c = hostCategories.get(h);
            if (c != null) return c;
        }
        return Collections.emptyList();
    }

    /** header line + 4-byte plaintext size + data in the Cryptor format. */
    private static byte[] seal(String protocol, Cryptor key, int encodeType, byte[] plain) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (encodeType == 1) data.writeBytes(key.getSalt());
        data.writeBytes(plain);
        int c = key.getParamE() % key.getParamD();
        for (byte x : plain) c = (c * key.getParamB() + (x & 0xff)) % key.getParamD();
        data.writeBytes(be32(c));
        byte[] out = data.toByteArray();
        if (encodeType == 1) {
            out = Arrays.copyOf(out, (out.length + 15) / 16 * 16);
            try {
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(), "AES"), new IvParameterSpec(key.getIv()));
                out = aes.doFinal(out);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes((protocol + "\r\n").getBytes(StandardCharsets.UTF_8));
        frame.writeBytes(be32(plain.length));
        frame.writeBytes(out);
        return frame.toByteArray();
    }

    private static byte[] be32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
