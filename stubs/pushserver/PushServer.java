package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push notification server (an outside service), on 127.0.0.1 at a free port. For each game it
 * stores the device registrations (POST /games/{gameId}/devices) and tracking events (POST /games/{gameId}/events),
 * both only with the Basic credentials it was made with (else 401), and serves each user's in-app messages once
 * (GET /games/{gameId}/users/{alias}/inapp, only with a Bearer token, else 401) as a JSON array.
 */
public final class PushServer
{
    private final HttpServer server;
    private final String credentials;
    private final Map<String, List<String>> registrations = new HashMap<>();
    private final Map<String, List<String>> events = new HashMap<>();
    private final Map<String, List<String>> inApp = new HashMap<>();

    public PushServer(String apiKey, String apiSecret) throws IOException
    {
        credentials = apiKey + ":" + apiSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/games/", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Adds an in-app message (a JSON value) for the user, served by the next fetch. */
    public synchronized void addInAppMessage(String userAlias, String json)
    {
        inApp.computeIfAbsent(userAlias, k -> new ArrayList<>()).add(json);
    }

    /** The registration documents the game received, oldest first. */
    public synchronized List<String> registrations(String gameId)
    {
        return new ArrayList<>(registrations.getOrDefault(gameId, new ArrayList<>()));
    }

    /** The tracking events the game received, oldest first. */
    public synchronized List<String> events(String gameId)
    {
        return new ArrayList<>(events.getOrDefault(gameId, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = read(exchange.getRequestBody());
        int code;
        String answer;
        synchronized (this)
        {
            if (path.length == 4 && (path[3].equals("devices") || path[3].equals("events")) && method.equals("POST"))
            {
                if (!hasCredentials(authorization))
                {
                    code = 401;
                    answer = "{\"error\":\"unauthorized\"}";
                }
                else
                {
                    Map<String, List<String>> store = path[3].equals("devices") ? registrations : events;
                    store.computeIfAbsent(path[2], k -> new ArrayList<>()).add(body);
                    code = 200;
                    answer = "{}";
                }
            }
            else if (path.length == 6 && path[3].equals("users") && path[5].equals("inapp") && method.equals("GET"))
            {
                if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7)
                {
                    code = 401;
                    answer = "{\"error\":\"unauthorized\"}";
                }
                else
                {
                    List<String> messages = inApp.remove(path[4]);
                    code = 200;
                    answer = "[" + (messages == null ? "" : String.join(",", messages)) + "]";
                }
            }
            else
            {
                code = 404;
                answer = "{\"error\":\"not found\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private boolean hasCredentials(String authorization)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
            return false;
        try
        {
            return new String(Base64.getUrlDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).equals(credentials);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }
}
