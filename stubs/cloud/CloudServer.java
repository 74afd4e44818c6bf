/*
 * STAND-IN for the CloudVault server at https://cloud.example, which can't be had here. A small
 * HTTPS server on 127.0.0.1:443 with the build's self-signed key (target/cloud.p12):
 *   GET  /static/...       files from DATA_DIR/static (the app reads /static/app-version.json)
 *   POST /login            a plain sign-in stand-in: any caller gets a new session cookie
 *   POST /api/upload?path=&id=&name=   stores the body as DATA_DIR/uploads/path/name; 401 without a
 *                          valid session, 400 for a path outside uploads, 503 when it can't store
 * The tests start it in-process; on its own, after a build: java stubs/cloud/CloudServer.java DATA_DIR
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts an HTTPS server on the loopback address with a key from a PKCS12 store, and routes three
 * paths to handlers on one instance, run on a cached thread pool. Sign-in adds a random UUID to a
 * concurrent session set, which upload checks against the session entry of the Cookie header.
 * Request paths are resolved against the absolute, normalized data directory and refused unless
 * they stay under its static or uploads folder. Upload also needs the name to resolve to a direct
 * child of its target folder.
 */
public final class CloudServer {
    public final Path data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private CloudServer(final Path data) {
        this.data = data;
    }

    public static void main(final String[] args) throws Exception {
        start(Paths.get(args[0]), "target/cloud.p12");
        System.out.println("Stand-in for https://cloud.example on 127.0.0.1:443, data in " + args[0]);
    }

    public static CloudServer start(final Path data, final String keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CloudServer server = new CloudServer(data.toAbsolutePath().normalize());
        https.createContext("/static/", server::serveStatic);
        https.createContext("/login", server::signIn);
        https.createContext("/api/upload", server::upload);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return server;
    }

    private void serveStatic(final HttpExchange exchange) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(data.resolve("static")) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "Not found.");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void signIn(final HttpExchange exchange) throws IOException {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
        reply(exchange, 200, "Signed in.");
    }

    private void upload(final HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        if (!signedIn(exchange.getRequestHeaders().getFirst("Cookie"))) {
            exchange.getRequestBody().readAllBytes();
            reply(exchange, 401, "Sign in first.");
            return;
        }
        Path uploads = data.resolve("uploads");
        Path dir = uploads.resolve(query.getOrDefault("path", "")).normalize();
        Path file = dir.resolve(query.getOrDefault("name", "")).normalize();
        if (!dir.startsWith(uploads) || !dir.equals(file.getParent())) {
            exchange.getRequestBody().readAllBytes();
            reply(exchange, 400, "Invalid destination.");
            return;
        }
        try {
            Files.createDirectories(dir);
            Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            reply(exchange, 503, "Storage unavailable.");
            return;
        }
        reply(exchange, 200, "Stored.");
    }

    private boolean signedIn(final String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair[0].equals("session") && pair.length == 2 && sessions.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void reply(final HttpExchange exchange, final int code, final String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
