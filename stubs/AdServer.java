/*
 * Stand-in for the ad server, for the tests and the example; not the real service.
 * It serves the campaigns of a JSON file (an array of campaign objects) on 127.0.0.1, in the file's
 * order: from the request's offset, leaving out its exclude ids, at most its limit, with a new
 * random token each time. With nothing left it answers with no result. Each request's query is
 * printed. By hand: java -cp <android-all jar, for org.json> stubs/AdServer.java FILE [PORT]
 */
package stubs;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {
    private final JSONArray campaigns;
    private final HttpServer server;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();

    //port 0 takes a free one
    public AdServer(String campaignsFile, int port) throws Exception {
        campaigns = new JSONArray(new String(Files.readAllBytes(Paths.get(campaignsFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads";
    }

    //the query of each request, decoded
    public List<Map<String, String>> getRequests() {
        return requests;
    }

    //the token of each answer with a result
    public List<String> getTokens() {
        return tokens;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("ad server request: " + query);
            Map<String, String> params = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            requests.add(params);

            Set<Long> excluded = new HashSet<>();
            JSONArray excludeIds = new JSONArray(params.getOrDefault("excludeIds", "[]"));
            for (int i = 0; i < excludeIds.length(); i++) {
                excluded.add(excludeIds.getLong(i));
            }
            int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(campaigns.length())));
            JSONArray ads = new JSONArray();
            for (int i = Integer.parseInt(params.getOrDefault("offset", "0")); i < campaigns.length()
                    && ads.length() < limit; i++) {
                if (!excluded.contains(campaigns.getJSONObject(i).getLong("id"))) {
                    ads.put(campaigns.getJSONObject(i));
                }
            }

            JSONObject answer = new JSONObject();
            if (ads.length() > 0) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.put("result", new JSONObject().put("ads", ads).put("token", token));
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            System.out.println("ad server error: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("ad server on " + server.getUrl());
    }
}
