// Stand-in for the geocoding search (Nominatim's /search), for local runs and tests: answers from a
// small JSON file of places, each with the fields the app's OpenStreetMapClient reads (lat, lon,
// name, display_name, address).
package it.albetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeocodingStub {
    /** Nominatim's default when the request gives no limit. */
    private static final int DEFAULT_LIMIT = 10;

    private final HttpServer server;
    private final JSONArray places;

    private GeocodingStub(HttpServer server, JSONArray places) {
        this.server = server;
        this.places = places;
    }

    /** Port 0 picks a free port. The places file is a JSON array of Nominatim-shaped results. */
    public static GeocodingStub start(int port, Path placesFile) throws Exception {
        JSONArray places = new JSONArray(new String(Files.readAllBytes(placesFile), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GeocodingStub stub = new GeocodingStub(server, places);
        server.createContext("/search", stub::handle);
        server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The search endpoint, the value for the setting albetec.geocoding.url. */
    public String searchUrl() {
        return baseUrl() + "/search";
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port (default 8090)] [places file (default stubs/data/places.json)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path places = Paths.get(args.length > 1 ? args[1] : "stubs/data/places.json");
        GeocodingStub stub = start(port, places);
        System.out.println("Geocoding stand-in on " + stub.searchUrl() + " (albetec.geocoding.url)");
    }

    /**
     * A place matches when every word of q appears, ignoring case, in its name or display_name.
     * At most "limit" places are returned, in file order.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = query(exchange);
            String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : DEFAULT_LIMIT;
            JSONArray result = new JSONArray();
            for (int i = 0; i < places.length() && result.length() < limit; i++) {
                JSONObject place = places.getJSONObject(i);
                String text = (place.optString("name") + " " + place.optString("display_name")).toLowerCase(Locale.ROOT);
                boolean matches = words.length > 0 && !words[0].isEmpty();
                for (String word : words) {
                    if (!text.contains(word)) matches = false;
                }
                if (matches) result.put(place);
            }
            body = result.toString();
        } catch (Exception error) {
            // A limit that is not a number.
            status = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }
}
