// Stand-in for the team server, for local runs and tests: associates instructors by invite code or
// claim token, hands out app sessions, returns the organization's teams, and takes the app's
// queued events, callups and push tokens. Seeded from a JSON file; all state lives in memory.
package it.albetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeamServerStub {
    private static final long SESSION_DAYS = 30;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final String organizationCode;
    private final String organizationName;
    private final String inviteCode;
    private final JSONObject claimToken;
    private final JSONArray teams;
    private boolean claimTokenUsed;

    private int instructorCount;
    /** instructorId → the instructor as the register/claim answer shows it. */
    private final Map<String, JSONObject> instructors = new LinkedHashMap<>();
    /** session token → instructorId and expiry. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** event code → the event as last stored, with its owner. */
    private final Map<String, StoredEvent> events = new LinkedHashMap<>();
    /** event code → the callup stored for it (draft or sent). */
    private final Map<String, StoredCallup> callups = new LinkedHashMap<>();
    /** clientOperationId → the ack given the first time, answered again for a resend. */
    private final Map<String, Ack> acks = new HashMap<>();
    /** instructorId → device tokens, in arrival order. */
    private final Map<String, Set<String>> deviceTokens = new HashMap<>();

    private static final class Session {
        final String instructorId;
        final Instant expiresAt;

        Session(String instructorId, Instant expiresAt) {
            this.instructorId = instructorId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class StoredEvent {
        final String ownerInstructorId;
        JSONObject event;
        int version;

        StoredEvent(String ownerInstructorId) {
            this.ownerInstructorId = ownerInstructorId;
        }
    }

    private static final class StoredCallup {
        final String status;
        final JSONArray recipients;

        StoredCallup(String status, JSONArray recipients) {
            this.status = status;
            this.recipients = recipients;
        }
    }

    private static final class Ack {
        final int status;
        final JSONObject body;

        Ack(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A refusal: the status and the reason that goes under "error". */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private TeamServerStub(HttpServer server, JSONObject seed) throws Exception {
        this.server = server;
        JSONObject organization = seed.getJSONObject("organization");
        organizationCode = organization.getString("code");
        organizationName = organization.getString("name");
        inviteCode = seed.getString("inviteCode");
        claimToken = seed.getJSONObject("claimToken");
        teams = seed.getJSONArray("teams");
    }

    /** Port 0 picks a free port. The seed file holds the organization, its teams, the codes. */
    public static TeamServerStub start(int port, Path seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TeamServerStub stub = new TeamServerStub(server, seed);
        server.createContext("/api/team/", stub::handle);
        server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port (default 8080)] [seed file (default stubs/data/team-seed.json)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/data/team-seed.json");
        TeamServerStub stub = start(port, seed);
        System.out.println("Team server stand-in on " + stub.baseUrl() + " (albetec.api.url)");
    }

    /** The device tokens registered for the instructor, in arrival order. */
    public synchronized List<String> deviceTokens(String instructorId) {
        Set<String> tokens = deviceTokens.get(instructorId);
        return tokens == null ? new ArrayList<>() : new ArrayList<>(tokens);
    }

    /** The codes of the events stored so far, in arrival order. */
    public synchronized Set<String> eventCodes() {
        return new LinkedHashSet<>(events.keySet());
    }

    /** The player names of the callup stored for the event (draft or sent); empty if none. */
    public synchronized List<String> callupRecipients(String eventCode) {
        List<String> names = new ArrayList<>();
        StoredCallup callup = callups.get(eventCode);
        if (callup == null) return names;
        for (int i = 0; i < callup.recipients.length(); i++) {
            JSONObject recipient = callup.recipients.optJSONObject(i);
            if (recipient != null) names.add(recipient.optString("playerName"));
        }
        return names;
    }

    /** "draft" or "sent" for the event's callup, "" if none. */
    public synchronized String callupStatus(String eventCode) {
        StoredCallup callup = callups.get(eventCode);
        return callup == null ? "" : callup.status;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(method) && "/api/team/instructors/register".equals(path)) {
                respond(exchange, 201, register(body(exchange)).toString());
            } else if ("POST".equals(method) && "/api/team/instructors/claim".equals(path)) {
                respond(exchange, 200, claim(body(exchange)).toString());
            } else if ("GET".equals(method) && path.startsWith("/api/team/instructors/") && path.endsWith("/bootstrap")) {
                String instructorId = path.substring("/api/team/instructors/".length(), path.length() - "/bootstrap".length());
                respond(exchange, 200, bootstrap(exchange, instructorId, query(exchange).get("organizationCode")).toString());
            } else if ("POST".equals(method) && "/api/team/events".equals(path)) {
                operation(exchange, "event");
            } else if ("POST".equals(method) && "/api/team/callups/draft".equals(path)) {
                operation(exchange, "draft");
            } else if ("POST".equals(method) && "/api/team/callups".equals(path)) {
                operation(exchange, "sent");
            } else if ("POST".equals(method) && "/api/team/device-tokens".equals(path)) {
                registerDeviceToken(exchange);
            } else {
                throw new Refusal(404, "Risorsa non trovata");
            }
        } catch (Refusal refusal) {
            respond(exchange, refusal.status, error(refusal.getMessage()));
        } catch (Exception error) {
            // Unreadable JSON or a missing required object.
            respond(exchange, 400, error("Richiesta non valida"));
        }
    }

    private JSONObject register(JSONObject request) throws Exception {
        if (!inviteCode.equalsIgnoreCase(request.optString("inviteCode").trim())) {
            throw new Refusal(404, "Codice invito non valido");
        }
        return createInstructor(
                request.optString("firstName").trim(),
                request.optString("lastName").trim(),
                request.optString("phone").trim(),
                request.optString("email").trim(),
                teamFor(request.optString("sport").trim(), request.optString("yearGroups")));
    }

    private JSONObject claim(JSONObject request) throws Exception {
        if (!claimToken.getString("token").equals(request.optString("claimToken").trim())) {
            throw new Refusal(404, "Token QR non valido");
        }
        if (claimTokenUsed) {
            throw new Refusal(410, "Token QR gia utilizzato");
        }
        claimTokenUsed = true;
        return createInstructor(
                claimToken.optString("firstName"),
                claimToken.optString("lastName"),
                claimToken.optString("phone"),
                claimToken.optString("email"),
                claimToken.optString("teamName"));
    }

    /** The first seeded team of that sport whose birth year is among the given year groups. */
    private String teamFor(String sport, String yearGroups) throws Exception {
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.getJSONObject(i);
            if (team.optString("sport").equalsIgnoreCase(sport) && yearGroups.contains(team.optString("birthYear"))) {
                return team.optString("name");
            }
        }
        return "";
    }

    private JSONObject createInstructor(String firstName, String lastName, String phone, String email, String teamName) throws Exception {
        instructorCount++;
        String instructorId = String.format("INS-%04d", instructorCount);
        String token = "ses_" + randomHex(32);
        Instant expiresAt = Instant.now().plus(SESSION_DAYS, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        sessions.put(token, new Session(instructorId, expiresAt));
        JSONObject instructor = new JSONObject()
                .put("organizationCode", organizationCode)
                .put("organizationName", organizationName)
                .put("instructorId", instructorId)
                .put("firstName", firstName)
                .put("lastName", lastName)
                .put("phone", phone)
                .put("email", email)
                .put("instructorName", (firstName + " " + lastName).trim())
                .put("teamName", teamName);
        instructors.put(instructorId, instructor);
        return new JSONObject(instructor.toString())
                .put("appSessionToken", token)
                .put("appSessionExpiresAt", expiresAt.toString());
    }

    private JSONObject bootstrap(HttpExchange exchange, String instructorId, String requestOrganization) throws Exception {
        String sessionInstructor = sessionInstructor(exchange);
        requireSameInstructor(sessionInstructor, instructorId, requestOrganization);
        JSONArray result = new JSONArray();
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.getJSONObject(i);
            result.put(new JSONObject()
                    .put("id", team.optString("id"))
                    .put("name", team.optString("name"))
                    .put("subtitle", team.optString("subtitle"))
                    .put("details", team.optString("details"))
                    .put("enabled", team.optBoolean("enabled"))
                    .put("colorHex", team.optString("colorHex")));
        }
        return new JSONObject()
                .put("organizationCode", organizationCode)
                .put("organizationName", organizationName)
                .put("teams", result);
    }

    /**
     * Event upserts and callups (draft or sent) for one event. A clientOperationId seen before
     * gets the first ack again. The first instructor to store an event owns its code; the others
     * get 409 for it.
     */
    private void operation(HttpExchange exchange, String kind) throws Exception {
        String instructorId = sessionInstructor(exchange);
        JSONObject request = body(exchange);
        String clientOperationId = request.optString("clientOperationId").trim();
        if (clientOperationId.isEmpty()) {
            throw new Refusal(400, "clientOperationId mancante");
        }
        Ack previous = acks.get(clientOperationId);
        if (previous != null) {
            respond(exchange, previous.status, previous.body.toString());
            return;
        }
        JSONObject event = request.getJSONObject("event");
        String code = event.optString("code").trim();
        if (code.isEmpty()) {
            throw new Refusal(400, "Codice evento mancante");
        }
        StoredEvent stored = events.get(code);
        if (stored != null && !stored.ownerInstructorId.equals(instructorId)) {
            throw new Refusal(409, "Evento " + code + " gestito da un altro istruttore");
        }
        boolean created = stored == null;
        if (created) {
            stored = new StoredEvent(instructorId);
            events.put(code, stored);
        }
        JSONObject response = new JSONObject()
                .put("clientOperationId", clientOperationId)
                .put("eventCode", code);
        int status;
        if ("event".equals(kind)) {
            stored.event = event;
            stored.version++;
            status = created ? 201 : 200;
            response.put("status", "stored").put("version", stored.version);
        } else {
            if (stored.event == null) stored.event = event;
            JSONArray recipients = request.optJSONArray("recipients");
            if (recipients == null) recipients = new JSONArray();
            callups.put(code, new StoredCallup(kind, recipients));
            status = "sent".equals(kind) ? 201 : 200;
            response.put("status", kind)
                    .put("recipientCount", recipients.length())
                    .put("updatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        }
        acks.put(clientOperationId, new Ack(status, response));
        respond(exchange, status, response.toString());
    }

    private void registerDeviceToken(HttpExchange exchange) throws Exception {
        String sessionInstructor = sessionInstructor(exchange);
        JSONObject request = body(exchange);
        requireSameInstructor(sessionInstructor, request.optString("instructorId").trim(), request.optString("organizationCode").trim());
        String token = request.optString("token").trim();
        if (token.isEmpty()) {
            throw new Refusal(400, "Token dispositivo mancante");
        }
        Set<String> tokens = deviceTokens.computeIfAbsent(sessionInstructor, id -> new LinkedHashSet<>());
        boolean added = tokens.add(token);
        respond(exchange, added ? 201 : 200, new JSONObject()
                .put("status", "registered")
                .put("instructorId", sessionInstructor)
                .put("app", request.optString("app"))
                .put("platform", request.optString("platform"))
                .put("tokenCount", tokens.size()).toString());
    }

    /** The instructor of the bearer session; 401 when it is missing, unknown or expired. */
    private String sessionInstructor(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Session session = sessions.get(token);
        if (session == null) {
            throw new Refusal(401, "Sessione non valida");
        }
        if (session.expiresAt.isBefore(Instant.now())) {
            throw new Refusal(401, "Sessione scaduta");
        }
        return session.instructorId;
    }

    private void requireSameInstructor(String sessionInstructor, String instructorId, String requestOrganization) throws Refusal {
        if (!sessionInstructor.equals(instructorId) || !organizationCode.equals(requestOrganization)) {
            throw new Refusal(403, "Sessione non valida per questo istruttore");
        }
    }

    private JSONObject body(HttpExchange exchange) throws Exception {
        try (InputStream input = exchange.getRequestBody()) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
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

    /** The reason goes under "error"; the app shows it after "HTTP <status> ". */
    private String error(String reason) {
        return "{\"error\":" + JSONObject.quote(reason) + "}";
    }

    private void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
