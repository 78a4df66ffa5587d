package it.albetec.mvp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the team server. The base URL comes from the setting albetec.api.url; when it is
 * not set every call throws an IOException, so queued operations stay queued and retry later.
 * A non-2xx answer throws a plain Exception whose message is "HTTP <status> <reason>", the reason
 * being the server's "error" text. Timeouts and I/O errors stay SocketTimeoutException and
 * IOException, which TeamSyncQueue classifies as network failures.
 */
public class AlbeTecApiClient {
    private static final int TIMEOUT_MS = 15_000;

    /**
     * The session token goes as a bearer header; a blank token sends no header, and the server
     * then refuses the calls that need a session with 401.
     */
    private volatile String appSessionToken;

    public static final class InstructorRegistrationResult {
        public final String organizationCode;
        public final String organizationName;
        public final String instructorId;
        public final String firstName;
        public final String lastName;
        public final String phone;
        public final String email;
        public final String instructorName;
        public final String teamName;
        public final String appSessionToken;
        public final String appSessionExpiresAt;

        InstructorRegistrationResult(JSONObject json) {
            // Missing fields read as "", so callers can trim without a null check.
            organizationCode = json.optString("organizationCode", "");
            organizationName = json.optString("organizationName", "");
            instructorId = json.optString("instructorId", "");
            firstName = json.optString("firstName", "");
            lastName = json.optString("lastName", "");
            phone = json.optString("phone", "");
            email = json.optString("email", "");
            instructorName = json.optString("instructorName", "");
            teamName = json.optString("teamName", "");
            appSessionToken = json.optString("appSessionToken", "");
            appSessionExpiresAt = json.optString("appSessionExpiresAt", "");
        }
    }

    /**
     * The server's answer to a queued operation. The response is the server's JSON body; for a
     * sent callup it is what the app keeps as the receipt.
     */
    public static final class OperationAck {
        public final String type;
        public final int httpStatus;
        public final JSONObject response;

        OperationAck(String type, int httpStatus, JSONObject response) {
            this.type = type;
            this.httpStatus = httpStatus;
            this.response = response;
        }
    }

    private static final class HttpResult {
        final int status;
        final JSONObject body;

        HttpResult(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public AlbeTecApiClient(String appSessionToken) {
        this.appSessionToken = appSessionToken;
    }

    public void setAppSessionToken(String appSessionToken) {
        this.appSessionToken = appSessionToken;
    }

    public InstructorRegistrationResult registerInstructor(String inviteCode, String firstName, String lastName, String phone, String email, String sport, String yearGroups) throws Exception {
        JSONObject body = new JSONObject();
        body.put("inviteCode", clean(inviteCode));
        body.put("firstName", clean(firstName));
        body.put("lastName", clean(lastName));
        body.put("phone", clean(phone));
        body.put("email", clean(email));
        body.put("sport", clean(sport));
        body.put("yearGroups", clean(yearGroups));
        return new InstructorRegistrationResult(send("POST", "/api/team/instructors/register", body).body);
    }

    public InstructorRegistrationResult claimInstructor(String claimToken) throws Exception {
        JSONObject body = new JSONObject();
        body.put("claimToken", clean(claimToken));
        return new InstructorRegistrationResult(send("POST", "/api/team/instructors/claim", body).body);
    }

    public InstructorBootstrap fetchInstructorBootstrap(String organizationCode, String instructorId, String teamName) throws Exception {
        String path = "/api/team/instructors/" + encode(instructorId) + "/bootstrap"
                + "?organizationCode=" + encode(organizationCode)
                + "&teamName=" + encode(teamName);
        JSONArray source = send("GET", path, null).body.optJSONArray("teams");
        List<Team> teams = new ArrayList<>();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject team = source.getJSONObject(i);
                teams.add(new Team(
                        team.optString("id", ""),
                        team.optString("name", ""),
                        team.optString("subtitle", ""),
                        team.optString("details", ""),
                        team.optBoolean("enabled", false),
                        team.optString("colorHex", "")
                ));
            }
        }
        return new InstructorBootstrap(teams);
    }

    public OperationAck createEventOperation(String clientOperationId, Slot slot, String teamName, String organizationCode) throws Exception {
        return operation(TeamSyncQueue.EVENT_UPSERT, "/api/team/events", operationBody(clientOperationId, slot, teamName, organizationCode));
    }

    public OperationAck saveCallupDraftOperation(String clientOperationId, Slot slot, List<Player> recipients, String teamName, String organizationCode) throws Exception {
        JSONObject body = operationBody(clientOperationId, slot, teamName, organizationCode);
        body.put("recipients", recipients(recipients));
        return operation(TeamSyncQueue.CALLUP_DRAFT, "/api/team/callups/draft", body);
    }

    public OperationAck createCallupOperation(String clientOperationId, Slot slot, List<Player> recipients, String teamName, String organizationCode) throws Exception {
        JSONObject body = operationBody(clientOperationId, slot, teamName, organizationCode);
        body.put("recipients", recipients(recipients));
        return operation(TeamSyncQueue.CALLUP_SEND, "/api/team/callups", body);
    }

    public void registerDeviceToken(String token, String app, String organizationCode, String instructorId, String registrationId, String platform) throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", clean(token));
        body.put("app", clean(app));
        body.put("organizationCode", clean(organizationCode));
        body.put("instructorId", clean(instructorId));
        body.put("registrationId", clean(registrationId));
        body.put("platform", clean(platform));
        send("POST", "/api/team/device-tokens", body);
    }

    private OperationAck operation(String type, String path, JSONObject body) throws Exception {
        HttpResult result = send("POST", path, body);
        return new OperationAck(type, result.status, result.body);
    }

    /**
     * The queue's payload for the event, with the clientOperationId, so the server answers a
     * resend with the ack it gave the first time.
     */
    private JSONObject operationBody(String clientOperationId, Slot slot, String teamName, String organizationCode) throws Exception {
        JSONObject body = TeamSyncQueue.basePayload(slot, teamName, organizationCode);
        body.put("clientOperationId", clean(clientOperationId));
        return body;
    }

    private JSONArray recipients(List<Player> players) throws Exception {
        JSONArray result = new JSONArray();
        if (players == null) return result;
        for (Player player : players) {
            JSONObject recipient = new JSONObject();
            recipient.put("playerNumber", player.number);
            recipient.put("playerName", clean(player.displayName));
            recipient.put("registrationId", clean(player.registrationId));
            result.put(recipient);
        }
        return result;
    }

    private HttpResult send(String method, String path, JSONObject body) throws Exception {
        String base = System.getProperty("albetec.api.url", "").trim();
        if (base.isEmpty()) {
            throw new IOException("albetec.api.url non impostato");
        }
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            String token = appSessionToken == null ? "" : appSessionToken.trim();
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                String reason = errorReason(read(connection.getErrorStream()));
                if (reason.isEmpty()) reason = clean(connection.getResponseMessage());
                throw new Exception(reason.isEmpty() ? "HTTP " + status : "HTTP " + status + " " + reason);
            }
            String text = read(connection.getInputStream()).trim();
            return new HttpResult(status, text.isEmpty() ? new JSONObject() : new JSONObject(text));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The server puts its reason under "error"; any other body is shown as it came.
     */
    private String errorReason(String body) {
        String text = body.trim();
        if (text.startsWith("{")) {
            try {
                return clean(new JSONObject(text).optString("error", ""));
            } catch (Exception ignored) {
                // Not JSON after all: the raw text is the reason.
            }
        }
        return text;
    }

    private String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }

    private String encode(String value) throws Exception {
        return URLEncoder.encode(clean(value), "UTF-8");
    }

    private String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
