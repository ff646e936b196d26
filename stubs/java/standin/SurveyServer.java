// Stand-in for the survey server that the com.fenlania SDK talks to, on loopback. It keeps apps
// (api tokens), their placements and surveys in a data file of its own (stubs/data/
// survey-server.json), registers device players and app sessions with ids it makes, serves a plain
// survey page per offer whose submission records a completion and a reward, pays each reward once,
// and logs what it receives. Answers are {"response_payload": …}, encrypted as the SDK decrypts them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SurveyServer {
    private static final char[] PASSWORD = "YOUR_PAYLOAD_PASSWORD".toCharArray();
    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, JSONObject> players = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Set<String> completed = new HashSet<>();
    private static final Map<String, List<JSONObject>> unpaid = new HashMap<>();
    private static final List<String> received = new ArrayList<>();
    private static final Map<String, String> surveyUrls = new HashMap<>();
    private static int nextId;

    private SurveyServer() {
    }

    public static synchronized String start(int port, String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SurveyServer::handle);
        server.start();
        return "survey server on port " + port;
    }

    public static synchronized void stop() {
        server.stop(0);
        players.clear();
        sessions.clear();
        completed.clear();
        unpaid.clear();
        received.clear();
        surveyUrls.clear();
    }

    /**
     * What it has received, one line a request: "METHOD /path {parameters}".
     */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Does what a player does with the survey page of a placement's last offer: loads it and
     * submits its form, to the address the page names.
     */
    public static String answerSurvey(String placement) throws IOException {
        String page = new String(new URL(surveyUrls.get(placement)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String action = page.substring(page.indexOf("action=\"") + 8, page.indexOf("\">"));
        HttpURLConnection connection = (HttpURLConnection) new URL(action).openConnection();
        connection.setRequestMethod("POST");
        return "survey submitted: " + connection.getResponseCode();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject params = new JSONObject();
        try {
            if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getRawQuery() != null) {
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (body.startsWith("{")) {
                    params = new JSONObject(body);
                }
            }
            synchronized (SurveyServer.class) {
                String line = exchange.getRequestMethod() + " " + path + " " + params;
                System.out.println("survey server received " + line);
                received.add(line);
                answer(exchange, path, params);
            }
        } catch (Exception e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void answer(HttpExchange exchange, String path, JSONObject params) throws Exception {
        if (path.startsWith("/surveys/")) {
            survey(exchange, path);
            return;
        }
        if (path.equals("/versions")) {
            String version = params.optString("version");
            int status = compare(version, data.getString("minimum_version")) < 0 ? 2
                    : compare(version, data.getString("latest_version")) < 0 ? 1 : 0;
            payload(exchange, new JSONObject().put("status", status).toString());
            return;
        }
        JSONObject app = data.getJSONObject("apps").optJSONObject(params.optString("api_token"));
        JSONObject player = players.get(params.optString("device_player_id"));
        if (path.equals("/device_players") && app != null) {
            String id = null;
            for (Map.Entry<String, JSONObject> entry : players.entrySet()) {
                if (entry.getValue().getString("device_identifier").equals(params.optString("device_identifier"))) {
                    id = entry.getKey();
                }
            }
            if (id == null) {
                id = "dp-" + ++nextId;
            }
            players.put(id, new JSONObject().put("api_token", params.getString("api_token"))
                    .put("device_identifier", params.optString("device_identifier"))
                    .put("user_identifier", params.opt("user_identifier")));
            payload(exchange, new JSONObject().put("id", id).put("ttl", 3600).toString());
        } else if (path.equals("/app_sessions") && app != null && player != null) {
            String id = "as-" + ++nextId;
            sessions.put(id, params.getString("device_player_id"));
            JSONArray offers = new JSONArray();
            JSONObject placements = app.getJSONObject("placements");
            for (Iterator<String> names = placements.keys(); names.hasNext(); ) {
                String placement = names.next();
                boolean done = completed.contains(params.getString("device_player_id") + "/" + placement);
                boolean hasOffer = !placements.isNull(placement) && !done;
                offers.put(new JSONObject().put("placement_identifier", placement).put("has_offer", hasOffer)
                        .put("offer_reason", hasOffer ? 0 : done ? 2 : 1)
                        .put("reason_comment", hasOffer ? "" : done ? "survey completed" : "no survey")
                        .put("survey_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/surveys/" + id + "/" + placement));
                surveyUrls.put(placement, offers.getJSONObject(offers.length() - 1).getString("survey_url"));
            }
            payload(exchange, new JSONObject().put("id", id).put("ttl", 3600).put("offers", offers).toString());
        } else if (path.equals("/campaign_completes") && app != null && player != null) {
            List<JSONObject> rewards = unpaid.remove(params.getString("device_player_id"));
            payload(exchange, rewards == null ? "0" : new JSONArray(rewards).toString());
        } else if ((path.equals("/app_session_offers") && sessions.containsKey(params.optString("app_session_id")))
                || (path.equals("/events") && app != null)) {
            payload(exchange, "{}");
        } else {
            respond(exchange, app == null ? 401 : 404, "application/json",
                    new JSONObject().put("error", app == null ? "unknown api token" : "unknown player or session").toString());
        }
    }

    private static void survey(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        String playerId = sessions.get(parts[2]);
        JSONObject app = playerId == null ? null : data.getJSONObject("apps").getJSONObject(players.get(playerId).getString("api_token"));
        JSONObject survey = app == null ? null : app.getJSONObject("placements").optJSONObject(parts[3]);
        if (survey == null) {
            respond(exchange, 404, "text/plain", "no such survey");
        } else if (parts.length == 4) {
            respond(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"http://" + exchange.getRequestHeaders().getFirst("Host")
                    + path + "/complete\"><p>" + survey.getString("question") + "</p><input name=\"answer\">"
                    + "<button type=\"submit\">Send</button></form></body></html>");
        } else if (completed.add(playerId + "/" + parts[3])) {
            unpaid.computeIfAbsent(playerId, k -> new ArrayList<>()).add(new JSONObject()
                    .put("reward_amount", survey.getInt("reward")).put("transaction_identifier", "tx-" + ++nextId)
                    .put("currency_name", app.getString("currency")).put("payout_event", app.getInt("payout_event"))
                    .put("offer_identifier", parts[3]));
            respond(exchange, 200, "text/html", "<html><body>Thank you!</body></html>");
        } else {
            respond(exchange, 409, "text/html", "<html><body>Already answered.</body></html>");
        }
    }

    private static int compare(String version, String other) {
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static void payload(HttpExchange exchange, String text) throws Exception {
        byte[] encrypted = new AES256JNCryptor(10000).encryptData(text.getBytes(StandardCharsets.UTF_8), PASSWORD);
        respond(exchange, 200, "application/json", new JSONObject()
                .put("response_payload", Base64.getEncoder().encodeToString(encrypted)).toString());
    }

    private static void respond(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
