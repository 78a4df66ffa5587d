/*
 * Turns free text into at most four candidate places. search builds the query, calls the endpoint,
 * parses the JSON array reply and wraps each entry as a LocationResult. Each label comes from
 * formatLocationLabel: a primary name on the first line, then an optional line of details joined
 * by joinDetails. Entries with a blank label are dropped, and coordinates stay the strings the
 * service returns.
 */
package it.albetec.mvp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geocodes free text through the public Nominatim search, limited to Italy and Italian labels. The
 * setting albetec.geocoding.url replaces the search endpoint. It never throws: any failure returns
 * whatever was collected, often an empty list.
 */
public class OpenStreetMapClient {

    private static final String USER_AGENT = "AlbeTecTeam/0.1 Android";

    public static class LocationResult {
        public final String label;
        public final String latitude;
        public final String longitude;

        /**
         * Missing coordinates become empty strings, so callers never get a null latitude or
         * longitude; the label is stored as given.
         */
        public LocationResult(String label, String latitude, String longitude) {
            this.label = label;
            this.latitude = latitude == null ? "" : latitude;
            this.longitude = longitude == null ? "" : longitude;
        }
    }

    public List<LocationResult> search(String query) {
        // An empty municipality means the query is sent unscoped.
        return search(query, "");
    }

    public List<LocationResult> search(String query, String municipality) {
        List<LocationResult> results = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            // A blank or whitespace-only municipality leaves the query alone; otherwise query "Via
            // Roma 1" with municipality "Torino" becomes "Via Roma 1 Torino Italia". A null
            // municipality throws here and ends in the catch, giving an empty list.
            String scopedQuery = municipality.trim().isEmpty()
                    ? query
                    : query + " " + municipality + " Italia";
            String encodedQuery = URLEncoder.encode(scopedQuery, "UTF-8");
            // The endpoint setting is read on every call, and limit=4 asks for at most four
            // entries.
            URL addressEndpoint = new URL(
                    System.getProperty("albetec.geocoding.url", "https://nominatim.openstreetmap.org/search")
                            + "?format=json&limit=4&addressdetails=1&countrycodes=it&accept-language=it&q="
                            + encodedQuery
            );
            connection = (HttpURLConnection) addressEndpoint.openConnection();
            connection.setRequestMethod("GET");
            // Connecting and reading each give up after eight seconds; the timeout exception is
            // caught below, so a slow service yields an empty list.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json");

            // A non-success HTTP status makes getInputStream throw, which is also caught; lines
            // are joined without separators, which JSON parsing tolerates.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            // The reply must be a JSON array; any other shape throws before a result is added.
            JSONArray locations = new JSONArray(response.toString());
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                String label = formatLocationLabel(location);
                if (!label.trim().isEmpty()) {
                    results.add(new LocationResult(
                            label,
                            location.optString("lat", ""),
                            location.optString("lon", "")
                    ));
                }
            }
        } catch (Exception ignored) {
            // Any failure returns the results collected so far.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return results;
    }

    /**
     * Example: name "Stadio Comunale", road "Via Roma", house_number "5", city and county both
     * "Torino" gives "Stadio Comunale", then a new line "Via Roma 5 - Torino"; the county is
     * dropped because it equals the city.
     */
    private String formatLocationLabel(JSONObject location) {
        JSONObject address = location.optJSONObject("address");
        String displayName = location.optString("display_name", "");
        // Without an address object the display_name is used verbatim; if that is empty, search
        // skips the entry.
        if (address == null) {
            return displayName;
        }
        String name = location.optString("name", "");
        String road = address.optString("road", address.optString("pedestrian", address.optString("square", "")));
        String houseNumber = address.optString("house_number", "");
        String municipality = address.optString(
                "city",
                address.optString("town", address.optString("village", address.optString("municipality", "")))
        );
        String province = address.optString("county", address.optString("state", ""));

        StringBuilder formatted = new StringBuilder();
        if (!name.isEmpty()) {
            formatted.append(name);
        } else if (!road.isEmpty()) {
            formatted.append(road);
            if (!houseNumber.isEmpty()) formatted.append(" ").append(houseNumber);
        } else {
            formatted.append(displayName);
        }

        List<String> secondary = new ArrayList<>();
        // The road is added only when the first line does not already contain its text, so a
        // road-led first line is not repeated.
        if (!road.isEmpty() && !formatted.toString().contains(road)) {
            secondary.add(road + (houseNumber.isEmpty() ? "" : " " + houseNumber));
        }
        if (!municipality.isEmpty()) secondary.add(municipality);
        if (!province.isEmpty() && !province.equals(municipality)) secondary.add(province);
        if (!secondary.isEmpty()) {
            formatted.append("\n").append(joinDetails(secondary));
        }
        return formatted.toString();
    }

    /**
     * Separates the details with " - " and returns an empty string for an empty list.
     */
    private String joinDetails(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(" - ");
            builder.append(value);
        }
        return builder.toString();
    }
}
