// Stand-in for the server of the com.obrorio SDK, on loopback. It keeps apps (keys), their config
// and the brain's decisions in a data file of its own (stubs/data/obrorio-server.json), answers an
// app's config (its rewards less those the sid has claimed, its tracking pointed at this server),
// refuses an unknown key, answers the decisions for a sid, and logs the tracking it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ObrorioServer {
    private static HttpServer server;
    private static JSONObject data;
    private static final Set<String> claimed = new HashSet<>();
    private static final List<String> received = new ArrayList<>();

    private ObrorioServer() {
    }

    public static synchronized String start(int port, String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ObrorioServer::handle);
        server.start();
        return "obrorio server on port " + port;
    }

    public static synchronized void stop() {
        server.stop(0);
        claimed.clear();
        received.clear();
    }

    /**
     * What it has received, one line a request: "METHOD /path body-or-query".
     */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String sid = "";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("sid=")) {
                    sid = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
            synchronized (ObrorioServer.class) {
                String line = exchange.getRequestMethod() + " " + path + " " + (body.isEmpty() ? String.valueOf(query) : body);
                System.out.println("obrorio server received " + line);
                received.add(line);
                String[] parts = path.split("/");
                JSONObject app = parts.length == 4 && parts[1].equals("apps") ? data.getJSONObject("apps").optJSONObject(parts[2]) : null;
                if (path.equals("/track")) {
                    JSONArray records = new JSONObject(body).getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        if (record.optString("type").equals("reward_claimed")) {
                            claimed.add(record.optString("app_id") + "/" + record.optString("sid") + "/" + record.optString("reward_id"));
                        }
                    }
                    respond(exchange, 200, new JSONObject().put("tracked", records.length()));
                } else if (app != null && parts[3].equals("config")) {
                    respond(exchange, 200, config(exchange, parts[2], sid, app));
                } else if (app != null && parts[3].equals("decisions")) {
                    JSONObject decisions = app.getJSONObject("decisions");
                    JSONObject forSid = decisions.optJSONObject(sid);
                    respond(exchange, 200, forSid != null ? forSid : decisions.optJSONObject("*") != null ? decisions.getJSONObject("*") : new JSONObject());
                } else {
                    respond(exchange, app == null ? 401 : 404, new JSONObject().put("error", app == null ? "unknown app key" : "not found"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static JSONObject config(HttpExchange exchange, String key, String sid, JSONObject app) throws Exception {
        JSONObject config = new JSONObject(app.getJSONObject("config").toString());
        config.put("sources", new JSONObject().put("default", new JSONObject()
                .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host"))));
        JSONObject rewards = config.getJSONObject("events").optJSONObject("rewards");
        JSONArray given = rewards == null ? null : rewards.getJSONArray("rewards");
        JSONArray left = new JSONArray();
        for (int i = 0; given != null && i < given.length(); i++) {
            if (!claimed.contains(key + "/" + sid + "/" + given.getJSONObject(i).getString("id"))) {
                left.put(given.getJSONObject(i));
            }
        }
        if (rewards != null) {
            rewards.put("rewards", left);
        }
        return config;
    }

    private static void respond(HttpExchange exchange, int code, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
