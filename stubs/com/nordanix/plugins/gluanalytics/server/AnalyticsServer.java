package com.nordanix.plugins.gluanalytics.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the analytics backend, on 127.0.0.1 over HTTPS (the SDK speaks HTTPS only), for runs on the JVM.
 * GET /v1/sessions/games/{game}/devices/{device} answers the device's session ID, a new one when the device has not
 * asked for five minutes; POST /v1/streams/{stream}/records takes JSON records, one a line, and keeps them. Its
 * certificate (for 127.0.0.1) is made at the first start by the JDK's keytool; socketFactory() gives connections
 * that trust it. refuseNextRecords(code) has the next records post answered with that status and no body.
 */
public class AnalyticsServer
{
    private static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;
    private static final char[] PASSWORD = "analytics".toCharArray();

    private final Map<String, List<String>> records = new HashMap<String, List<String>>();
    private final Map<String, String> sessionIds = new HashMap<String, String>();
    private final Map<String, Long> sessionTimes = new HashMap<String, Long>();
    private static SSLContext ssl;
    private HttpsServer server;
    private int refusal;

    /** Starts the server; answers its base address, "https://127.0.0.1:{port}". */
    public synchronized String start() throws Exception
    {
        if (ssl == null)
            ssl = sslContext();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/sessions/games/", this::session);
        server.createContext("/v1/streams/", this::streams);
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Not synchronized: stop waits for the exchange in progress, which may need the lock. */
    public void stop()
    {
        server.stop(0);
    }

    public SSLSocketFactory socketFactory()
    {
        return ssl.getSocketFactory();
    }

    /** The records received so far on a stream, oldest first. */
    public synchronized List<String> records(String stream)
    {
        List<String> list = records.get(stream);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public synchronized void refuseNextRecords(int code)
    {
        refusal = code;
    }

    /** The session ID last given to a device of a game, or null. */
    public synchronized String sessionId(String game, String device)
    {
        return sessionIds.get(game + "/" + device);
    }

    private static SSLContext sslContext() throws Exception
    {
        File store = File.createTempFile("analytics-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private void session(HttpExchange exchange) throws IOException
    {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        // "", "v1", "sessions", "games", {game}, "devices", {device}
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 7 || !"devices".equals(parts[5])) {
            reply(exchange, 404, "{\"status\":{\"code\":4040,\"errorMessage\":\"not found\"}}");
            return;
        }
        String key = URLDecoder.decode(parts[4], "UTF-8") + "/" + URLDecoder.decode(parts[6], "UTF-8");
        String id;
        synchronized (this) {
            long now = System.currentTimeMillis();
            Long last = sessionTimes.put(key, now);
            if (last == null || now - last > SESSION_TIMEOUT_MS)
                sessionIds.put(key, UUID.randomUUID().toString());
            id = sessionIds.get(key);
        }
        reply(exchange, 200, "{\"status\":{\"code\":2000},\"data\":{\"sessionId\":\"" + id + "\"}}");
    }

    private void streams(HttpExchange exchange) throws IOException
    {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        // "", "v1", "streams", {stream}, "records"
        if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 5 || !"records".equals(parts[4])) {
            reply(exchange, 404, "{}");
            return;
        }
        String stream = URLDecoder.decode(parts[3], "UTF-8");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            if (refusal != 0) {
                exchange.sendResponseHeaders(refusal, -1);
                exchange.close();
                refusal = 0;
                return;
            }
            List<String> list = records.get(stream);
            if (list == null)
                records.put(stream, list = new ArrayList<String>());
            for (String line : body.split("\n")) {
                if (!line.isEmpty())
                    list.add(line);
            }
        }
        reply(exchange, 200, "{}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
