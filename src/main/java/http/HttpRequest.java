/*
 * Wraps a single HttpURLConnection exchange that is set up through the setters before the call.
 * Every call goes through open(), which applies the timeout, user agent and headers, writes any
 * body, then reads the status code and header fields into the object, so getResponseCode and
 * getHeader reflect the last exchange. send() buffers the reply in memory, download() streams it
 * to outputFile under maxSize, and head() keeps only the status and headers; all of them
 * disconnect when done.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP exchange over HttpURLConnection, so that cookies go through the default CookieHandler.
 * A request with a body is a POST. send(), post(), execute() and getResponseBody() are the same
 * exchange: each returns the reply body, or null on failure.
 */
public class HttpRequest {
    private final String url;
    private byte[] body;
    private String userAgent;
    /**
     * Replaced wholesale by setHeaders; a null map is allowed, and open() then sends no extra
     * headers.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private int timeout = 30000;
    private File outputFile;
    /**
     * Only download() checks it; send() reads without a limit.
     */
    private long maxSize = Long.MAX_VALUE;
    /**
     * Stays -1 until a status line has been read; head() sets it back to -1 when the exchange
     * fails.
     */
    private int responseCode = -1;
    private Map<String, List<String>> responseHeaders = new HashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setBody(String body) {
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setTimeout(int ms) {
        this.timeout = ms;
    }

    public void setOutputFile(File file) {
        this.outputFile = file;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getHeader(String name) {
        // Names are matched ignoring case; HttpURLConnection stores the status line under a null
        // key, and that entry is skipped here.
        for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
        }
        // Fixed-length streaming sends the body with a Content-Length instead of buffering it, and
        // the body has to be written before getResponseCode, which completes the request and reads
        // the reply's status.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        responseCode = conn.getResponseCode();
        responseHeaders = conn.getHeaderFields();
        return conn;
    }

    /** Sends the request (POST with a body, else GET); the reply body, or null on failure. */
    public byte[] send() {
        HttpURLConnection conn = null;
        try {
            conn = open(body != null ? "POST" : "GET");
            // Error replies return before getInputStream, which would throw for them, so the body
            // of an error reply is never read.
            if (responseCode >= 400) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, buffer, Long.MAX_VALUE);
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public byte[] post() {
        return send();
    }

    public byte[] execute() {
        return send();
    }

    public byte[] getResponseBody() {
        return send();
    }

    /** HEAD request: only the code and headers. */
    public void head() {
        HttpURLConnection conn = null;
        try {
            conn = open("HEAD");
        } catch (IOException e) {
            responseCode = -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** GETs into the output file; false on an error reply, a failure, or more than maxSize bytes. */
    public boolean download() {
        HttpURLConnection conn = null;
        try {
            conn = open("GET");
            if (responseCode >= 400) return false;
            boolean ok;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
                ok = copy(in, out, maxSize);
            }
            // A copy stopped at the limit leaves a partial file, so it is removed; the try block
            // has already closed the stream.
            if (!ok) outputFile.delete();
            return ok;
        } catch (IOException e) {
            // An I/O failure may come after the file was created, so any partial file is removed
            // too.
            if (outputFile != null) outputFile.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks and stops before writing the chunk that takes the total past limit,
     * returning false. With limit 10000, the first 8192 bytes are written, the next chunk brings
     * the total to 16384 and nothing more is written; a reply of exactly limit bytes passes.
     */
    private static boolean copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] chunk = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(chunk)) > 0) {
            total += n;
            if (total > limit) return false;
            out.write(chunk, 0, n);
        }
        return true;
    }
}
