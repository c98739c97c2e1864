package net.solberel.embed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class EmbedAssetServer implements AutoCloseable {
    /**
     * Receives inventory-relative paths such as "index.html"; an IOException from read becomes a
     * 404.
     */
    public interface AssetReader {
        byte[] read(String path) throws IOException;
    }

    /**
     * The hash is lowercase hex SHA-256 of the file bytes and the size its exact length; both are
     * rechecked on every serve.
     */
    public static final class Asset {
        final String path;
        final String hash;
        final long size;
        public Asset(String path, String hash, long size) {
            this.path = path;
            this.hash = hash;
            this.size = size;
        }
    }

    private final AssetReader reader;
    /**
     * Filled once in the constructor, keyed by path, and only read afterwards.
     */
    private final Map<String, Asset> files = new HashMap<>();
    private final String server;
    private final String user;
    private final String token;
    private final String bootstrap;
    /**
     * 32 random bytes as 64 lowercase hex characters; returned by start as the owner header value
     * and used as the cookie value.
     */
    private final String secret;
    private final String cookie;
    /**
     * Open client sockets, tracked so close can shut connections that are still being handled;
     * finish removes them.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * No cookie jar, no cache and no redirects, so a media response comes only from the first URL
     * requested, within a 30-second overall limit.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .cache(null)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * At most two media fetches run at once; tryAcquire means a third gets 403 instead of waiting.
     */
    private final Semaphore mediaSlots = new Semaphore(2);
    /**
     * With a SynchronousQueue there is no backlog: once 24 threads are busy, execute throws and
     * the accept loop closes the socket unanswered. Idle threads exit after 30 seconds.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(
            0,
            24,
            30,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "posse-embed-read");
                thread.setDaemon(true);
                return thread;
            });
    private ServerSocket listener;
    private volatile boolean active;
    /**
     * Never reset, so a closed server cannot be started again.
     */
    private volatile boolean closed;

    public EmbedAssetServer(AssetReader reader, List<Asset> assets, String server, String user, String token, String bootstrap) {
        URI parsedServer = URI.create(server);
        if (!server.matches("https?://[A-Za-z0-9.\\[\\]:_-]+") || parsedServer.getHost() == null
                || parsedServer.getRawUserInfo() != null || !headerValue(user) || !headerValue(token)
                || user.isEmpty() || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid embed input");
        }
        this.reader = reader;
        this.server = server;
        this.user = user;
        this.token = token;
        this.bootstrap = bootstrap;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        this.secret = hex(bytes);
        this.cookie = "pc_embed_" + UUID.randomUUID().toString().replace("-", "");
        // put returning a prior entry marks a duplicate path, which rejects the whole inventory,
        // as does a size above 512 MiB.
        for (Asset asset : assets) {
            if (!assetPath(asset.path) || !asset.hash.matches("[a-f0-9]{64}")
                    || asset.size < 0 || asset.size > 512L * 1024 * 1024 || files.put(asset.path, asset) != null) {
                throw new IllegalArgumentException("Invalid embed inventory");
            }
        }
        // index.html is required because it is the only asset that receives the bootstrap script
        // and sets the session cookie.
        if (!files.containsKey("index.html")) {
            throw new IllegalArgumentException("Missing embed entry");
        }
    }

    public synchronized Map<String, String> start() throws IOException {
        if (closed || listener != null) {
            throw new IOException("Already started");
        }
        listener = new ServerSocket();
        // Port 0 lets the system pick a free port, read back later by origin; 24 is the
        // pending-connection backlog.
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 24);
        active = true;
        Thread thread = new Thread(() -> {
            while (active) {
                try {
                    Socket socket = listener.accept();
                    // A 30-second read timeout makes a silent client fail its read and release its
                    // worker.
                    socket.setSoTimeout(30_000);
                    sockets.add(socket);
                    try {
                        workers.execute(() -> handle(socket));
                    } catch (RejectedExecutionException exception) {
                        finish(socket);
                    }
                } catch (IOException exception) {
                    // An accept failure while still active shuts the whole server; after close,
                    // active is already false and the thread simply exits.
                    if (active) {
                        close();
                    }
                    return;
                }
            }
        }, "posse-embed-listen");
        thread.setDaemon(true);
        thread.start();
        Map<String, String> result = new HashMap<>();
        result.put("origin", origin());
        result.put("ownerHeader", secret);
        return result;
    }

    private String origin() {
        return "http://127.0.0.1:" + listener.getLocalPort();
    }

    private void handle(Socket socket) {
        try {
            byte[] buffer = new byte[16_384];
            InputStream input = socket.getInputStream();
            int length = 0;
            int value;
            // Reads one byte at a time until the blank line CRLF CRLF. Headers over 16 KiB get
            // 400, and a stream that ends early is parsed as far as it got.
            while ((value = input.read()) != -1) {
                if (length == buffer.length) {
                    reply(socket, 400, new byte[0], "text/plain", false, null);
                    return;
                }
                buffer[length++] = (byte) value;
                if (length >= 4 && buffer[length - 4] == '\r' && buffer[length - 3] == '\n'
                        && buffer[length - 2] == '\r' && buffer[length - 1] == '\n') {
                    break;
                }
            }
            String[] lines = new String(buffer, 0, length, StandardCharsets.UTF_8).split("\r\n");
            // The -1 limit keeps empty pieces, so a doubled space makes the length differ from 3
            // and is refused.
            String[] line = lines[0].split(" ", -1);
            boolean head = line.length > 0 && line[0].equals("HEAD");
            if (line.length != 3 || (!line[0].equals("GET") && !head)
                    || !line[2].matches("HTTP/1\\.[01]") || !line[1].startsWith("/") || line[1].contains("#")) {
                reply(socket, 400, new byte[0], "text/plain", head, null);
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (int index = 1; index < lines.length; index++) {
                int separator = lines[index].indexOf(':');
                // A separator below 1 means a missing colon or an empty header name.
                if (separator < 1) {
                    reply(socket, 400, new byte[0], "text/plain", head, null);
                    return;
                }
                String name = lines[index].substring(0, separator).toLowerCase(Locale.ROOT);
                String lineValue = lines[index].substring(separator + 1).trim();
                // Header names are matched case-insensitively; values are kept as sent.
                if (!name.matches("[a-z0-9-]+") || !headerValue(lineValue) || headers.put(name, lineValue) != null) {
                    reply(socket, 400, new byte[0], "text/plain", head, null);
                    return;
                }
            }
            // The Host must be exactly this listener's loopback authority, no request body is
            // accepted, and an Origin header, when sent, must equal this server's origin.
            if (!("127.0.0.1:" + listener.getLocalPort()).equals(headers.get("host"))
                    || headers.containsKey("transfer-encoding")
                    || headers.get("content-length") != null && !headers.get("content-length").equals("0")
                    || headers.containsKey("origin") && !origin().equals(headers.get("origin"))) {
                reply(socket, 403, new byte[0], "text/plain", head, null);
                return;
            }
            // Either the owner header or a cookie part exactly equal to name=secret authorizes;
            // the cookie is what later subresource requests from the page carry.
            boolean authorized = secret.equals(headers.get("x-posse-embed-owner"))
                    || Arrays.stream(headers.getOrDefault("cookie", "").split(";"))
                    .anyMatch(part -> part.trim().equals(cookie + "=" + secret));
            if (!authorized) {
                reply(socket, 403, new byte[0], "text/plain", head, null);
                return;
            }
            String target = line[1];
            // The query is dropped for asset lookup but kept whole for media relaying.
            String path = target.split("\\?", -1)[0];
            if (path.startsWith("/file-upload/") || path.startsWith("/avatar/")) {
                media(socket, target, head);
                return;
            }
            // Strips the leading slash, so "/" becomes "", which assetPath rejects, giving 404.
            String assetPath = path.substring(1);
            Asset asset = files.get(assetPath);
            if (!assetPath(assetPath) || asset == null) {
                reply(socket, 404, new byte[0], "text/plain", head, null);
                return;
            }
            byte[] body;
            try {
                body = reader.read(assetPath);
            } catch (IOException exception) {
                reply(socket, 404, new byte[0], "text/plain", head, null);
                return;
            }
            // Bytes that differ from the inventory in size or SHA-256 are answered as not found
            // rather than served.
            if (body.length != asset.size || !hex(digest(body)).equals(asset.hash)) {
                reply(socket, 404, new byte[0], "text/plain", head, null);
                return;
            }
            String sessionCookie = null;
            if (assetPath.equals("index.html")) {
                String html = new String(body, StandardCharsets.UTF_8);
                // Only a literal "<head>" tag matches, in any letter case; a tag with attributes
                // such as "<head lang=en>" is not found and yields 500.
                int insertAt = html.toLowerCase(Locale.ROOT).indexOf("<head>");
                if (insertAt < 0) {
                    reply(socket, 500, new byte[0], "text/plain", head, null);
                    return;
                }
                insertAt += "<head>".length();
                // The script is inserted exactly as given, and policy allows it through the
                // SHA-256 of these same bootstrap bytes.
                html = html.substring(0, insertAt) + "<script>" + bootstrap + "</script>" + html.substring(insertAt);
                body = html.getBytes(StandardCharsets.UTF_8);
                // Issued only with index.html; HttpOnly keeps it from page scripts and
                // SameSite=Strict keeps it to same-site requests.
                sessionCookie = cookie + "=" + secret + "; Path=/; HttpOnly; SameSite=Strict";
            }
            reply(socket, 200, body, mime(assetPath), head, sessionCookie);
        } catch (Exception exception) {
            try {
                reply(socket, 502, new byte[0], "text/plain", false, null);
            } catch (IOException ignored) {}
        } finally {
            finish(socket);
        }
    }

    private void media(Socket socket, String target, boolean head) throws IOException {
        // mediaPath is checked first so invalid targets never take a slot; the finally below
        // releases only slots that were acquired.
        if (!mediaPath(target) || !mediaSlots.tryAcquire()) {
            reply(socket, 403, new byte[0], "text/plain", head, null);
            return;
        }
        try {
            Request request = new Request.Builder()
                    .url(server + target)
                    // Always GET, so that HEAD reports the same Content-Length and limits as GET.
                    .method("GET", null)
                    .header("X-Auth-Token", token)
                    .header("X-User-Id", user)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                // contentLength is -1 when the length is unknown, which passes here and leaves the
                // limit to the read loop.
                if (!response.isSuccessful() || responseBody == null || responseBody.contentLength() > 32L * 1024 * 1024) {
                    reply(socket, 502, new byte[0], "text/plain", head, null);
                    return;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                try (InputStream input = responseBody.byteStream()) {
                    int amount;
                    while ((amount = input.read(buffer)) != -1) {
                        // If close runs mid-download, the method stops without replying.
                        if (!active) {
                            return;
                        }
                        // Caps the buffered body at 32 MiB even when the upstream declared no
                        // length, answering 413 past it.
                        if (output.size() + amount > 32 * 1024 * 1024) {
                            reply(socket, 413, new byte[0], "text/plain", head, null);
                            return;
                        }
                        output.write(buffer, 0, amount);
                    }
                }
                if (active) {
                    // The upstream Content-Type is forwarded; reply replaces it with
                    // application/octet-stream if it holds non-printable characters.
                    reply(socket, 200, output.toByteArray(), response.header("Content-Type", "application/octet-stream"), head, null);
                }
            }
        } finally {
            mediaSlots.release();
        }
    }

    /**
     * "js/app.js" passes; "a//b", "../x" and "/x" fail on an empty, dot or dot-dot segment.
     */
    public static boolean assetPath(String path) {
        if (!path.matches("[A-Za-z0-9_@.+/-]+")) {
            return false;
        }
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * "/avatar/u1?size=64" splits into segments "", "avatar", "u1" (three) and passes, while
     * file-upload needs exactly four, as in "/file-upload/id/name.png".
     */
    public static boolean mediaPath(String target) {
        try {
            if (target.contains("#") || target.contains("\\") || target.chars().anyMatch(value -> value <= 0x20 || value == 0x7f)) {
                return false;
            }
            String[] pieces = target.split("\\?", -1);
            if (pieces.length > 2) {
                return false;
            }
            String[] segments = pieces[0].split("/", -1);
            if (!((segments.length == 4 && segments[1].equals("file-upload"))
                    || (segments.length == 3 && segments[1].equals("avatar")))
                    || segments[2].isEmpty()) {
                return false;
            }
            for (int index = 2; index < segments.length; index++) {
                // A '+' is turned into %2B so it decodes to itself, and each segment is checked
                // after percent-decoding, so "%2e%2e" is refused as ".."; malformed escapes throw
                // and reach the catch.
                String value = URLDecoder.decode(segments[index].replace("+", "%2B"), "UTF-8");
                if (value.equals(".") || value.equals("..") || value.contains("/") || value.contains("\\")
                        || value.chars().anyMatch(code -> code < 32 || code == 0x7f)) {
                    return false;
                }
            }
            // Each pair needs exactly one '=', a listed key and a short value from a limited
            // charset; a bare "?" with nothing after it is allowed.
            if (pieces.length == 2 && !pieces[1].isEmpty()) {
                for (String pair : pieces[1].split("&", -1)) {
                    String[] parts = pair.split("=", -1);
                    if (parts.length != 2 || !parts[0].matches("size|format|etag|cache|t|width|height")
                            || !parts[1].matches("[A-Za-z0-9_.-]{0,256}")) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Allows the bootstrap by hash plus each inventory .js or .mjs file by full URL, sorted so the
     * header text doesn't depend on map order.
     */
    private String policy() {
        List<String> scripts = new ArrayList<>();
        for (String path : files.keySet()) {
            if (path.endsWith(".js") || path.endsWith(".mjs")) {
                scripts.add(origin() + "/" + path);
            }
        }
        Collections.sort(scripts);
        // Derives the WebSocket endpoint from the server scheme: https becomes wss and http
        // becomes ws.
        String websocket = server.replaceFirst("^https:", "wss:").replaceFirst("^http:", "ws:");
        return "default-src 'none'; script-src 'sha256-" + base64(digest(bootstrap.getBytes(StandardCharsets.UTF_8)))
                + "' " + join(scripts) + "; style-src 'self' 'unsafe-inline'; img-src 'self' https: data: blob:"
                + "; font-src 'self' data:; connect-src 'self' " + server + " " + websocket
                + "; worker-src 'self' blob:; frame-src 'self' blob:; object-src 'none'; base-uri 'none'; form-action 'none'";
    }

    private void reply(Socket socket, int code, byte[] body, String type, boolean head, String sessionCookie) throws IOException {
        // Once inactive, nothing is written, so requests finishing after close get no response.
        if (!active) {
            return;
        }
        String header = "HTTP/1.1 " + code + " Response\r\n"
                + "Connection: close\r\n"
                + "Cache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "Content-Type: " + (headerValue(type) ? type : "application/octet-stream") + "\r\n"
                + "Content-Length: " + body.length + "\r\n";
        if (code == 200) {
            header = header + "Content-Security-Policy: " + policy() + "\r\n";
        }
        if (sessionCookie != null) {
            header = header + "Set-Cookie: " + sessionCookie + "\r\n";
        }
        OutputStream output = socket.getOutputStream();
        output.write((header + "\r\n").getBytes(StandardCharsets.UTF_8));
        // HEAD receives the same headers, including the full Content-Length, without the body.
        if (!head) {
            output.write(body);
        }
        output.flush();
    }

    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Standard alphabet with '=' padding; a 32-byte SHA-256 gives ten full groups plus two bytes,
     * so 44 characters ending in one '='.
     */
    private static String base64(byte[] value) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < value.length; index += 3) {
            int first = value[index] & 255;
            int second = index + 1 < value.length ? value[index + 1] & 255 : 0;
            int third = index + 2 < value.length ? value[index + 2] & 255 : 0;
            builder.append(alphabet.charAt(first >> 2));
            builder.append(alphabet.charAt(((first & 3) << 4) | (second >> 4)));
            builder.append(index + 1 < value.length ? alphabet.charAt(((second & 15) << 2) | (third >> 6)) : '=');
            builder.append(index + 2 < value.length ? alphabet.charAt(third & 63) : '=');
        }
        return builder.toString();
    }

    /**
     * Printable ASCII only, which rules out CR and LF splitting a header; null fails but an empty
     * string passes.
     */
    private static boolean headerValue(String value) {
        return value != null && value.chars().allMatch(charValue -> charValue >= 0x20 && charValue < 0x7f);
    }

    private static byte[] digest(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a digest every Java platform must provide, so this branch is not expected
            // to run.
            throw new AssertionError(exception);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return builder.toString();
    }

    private static String mime(String path) {
        // Takes the text after the last dot; a path with no dot is compared whole and normally
        // falls to the default.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html":
                return "text/html; charset=utf-8";
            case "js":
            case "mjs":
                return "application/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "svg":
                return "image/svg+xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "webp":
                return "image/webp";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "wasm":
                return "application/wasm";
            default:
                return "application/octet-stream";
        }
    }

    private void finish(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {}
    }

    /**
     * active is cleared first so reply and the read loops stop. Closing the listener unblocks
     * accept, OkHttp calls are cancelled, open sockets are closed, and shutdownNow interrupts the
     * workers. Repeated calls do no harm.
     */
    @Override
    public synchronized void close() {
        closed = true;
        active = false;
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {}
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        for (Socket socket : sockets) {
            finish(socket);
        }
        workers.shutdownNow();
    }
}
