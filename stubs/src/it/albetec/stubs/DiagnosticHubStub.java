// Stand-in for the diagnostic hub, for local runs and tests: receives the Team app's diagnostic
// packages over HTTPS, checks each envelope as the app's package verifier checks a package, and
// keeps what it stores in memory.
package it.albetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticHubStub {
    private static final String UPLOAD_PATH = "/api/diagnostics/upload";
    private static final long MAX_FILE_BYTES = 256L * 1024L;
    private static final long MAX_PACKAGE_BYTES = 512L * 1024L;
    private static final Pattern UUID_V4 =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");
    private static final Pattern HEX_64 = Pattern.compile("^[0-9a-f]{64}$");
    private static final List<String> REQUIRED_FILES = Arrays.asList(
            "metadata.json", "diagnostic.txt", "events.jsonl",
            "performance.json", "module-state.json", "redaction-report.json");
    private static final Map<String, String> MEDIA_TYPES = new LinkedHashMap<>();
    private static final Set<String> MODULES = new HashSet<>(Arrays.asList(
            "AlbeTecTeam", "AlbeTecPlayer", "AlbeTecVision", "AlbeTecServer"));

    static {
        MEDIA_TYPES.put("metadata.json", "application/json");
        MEDIA_TYPES.put("diagnostic.txt", "text/plain");
        MEDIA_TYPES.put("events.jsonl", "application/x-ndjson");
        MEDIA_TYPES.put("performance.json", "application/json");
        MEDIA_TYPES.put("module-state.json", "application/json");
        MEDIA_TYPES.put("redaction-report.json", "application/json");
        MEDIA_TYPES.put("target-state.json", "application/json");
        MEDIA_TYPES.put("camera-state.json", "application/json");
        MEDIA_TYPES.put("detector-state.json", "application/json");
        MEDIA_TYPES.put("tracking-metrics.json", "application/json");
        MEDIA_TYPES.put("session-state.json", "application/json");
        MEDIA_TYPES.put("validation-report.json", "application/json");
        MEDIA_TYPES.put("event-retention.json", "application/json");
    }

    private final HttpsServer server;
    private final String token;
    /** clientPackageId → the package stored under it, in arrival order. */
    private final Map<String, StoredPackage> packages = new LinkedHashMap<>();

    private DiagnosticHubStub(HttpsServer server, String token) {
        this.server = server;
        this.token = token;
    }

    /** Port 0 picks a free port. The keystore is PKCS12 and holds the localhost certificate. */
    public static DiagnosticHubStub start(int port, String token, Path keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        DiagnosticHubStub hub = new DiagnosticHubStub(server, token);
        server.createContext(UPLOAD_PATH, hub::handleUpload);
        server.start();
        return hub;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The clientPackageIds stored so far, in arrival order. */
    public synchronized List<String> storedPackageIds() {
        return new ArrayList<>(packages.keySet());
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (!UPLOAD_PATH.equals(exchange.getRequestURI().getPath())) {
                respond(exchange, 404, error("not_found"));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, error("method_not_allowed"));
                return;
            }
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, error("unauthorized"));
                return;
            }
            JSONObject envelope;
            try {
                envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
                verify(envelope);
            } catch (Exception invalid) {
                respond(exchange, 400, error("invalid_envelope"));
                return;
            }
            String packageId = envelope.getString("clientPackageId");
            String packageSha256 = envelope.getString("packageSha256");
            String uploadId;
            synchronized (this) {
                StoredPackage stored = packages.get(packageId);
                if (stored != null && !stored.packageSha256.equals(packageSha256)) {
                    respond(exchange, 409, error("package_conflict"));
                    return;
                }
                if (stored == null) {
                    stored = new StoredPackage(packageSha256,
                            "upl_" + UUID.randomUUID().toString().replace("-", ""), envelope);
                    packages.put(packageId, stored);
                }
                uploadId = stored.uploadId;
            }
            JSONObject answer = new JSONObject();
            answer.put("status", "stored");
            answer.put("uploadId", uploadId);
            respond(exchange, 201, answer);
        } catch (Exception failure) {
            respond(exchange, 500, error("internal_error"));
        } finally {
            exchange.close();
        }
    }

    /**
     * The package verifier's rules, applied to the envelope: the manifest with exactly its four
     * keys, allowed and required names in UTF-8 byte order, each file's media type, size and
     * sha256, the package hash over the entries, and metadata.json naming the same package.
     */
    private static void verify(JSONObject envelope) throws Exception {
        require(envelope.length() == 5);
        require("1.0".equals(envelope.getString("schemaVersion")));
        JSONObject manifest = envelope.getJSONObject("manifest");
        require(manifest.length() == 4);
        require("1.0".equals(manifest.getString("schemaVersion")));
        String packageId = manifest.getString("clientPackageId");
        String packageSha256 = manifest.getString("packageSha256");
        require(UUID_V4.matcher(packageId).matches());
        require(HEX_64.matcher(packageSha256).matches());
        require(packageId.equals(envelope.getString("clientPackageId")));
        require(packageSha256.equals(envelope.getString("packageSha256")));

        JSONObject files = envelope.getJSONObject("files");
        JSONArray entries = manifest.getJSONArray("files");
        List<String> names = new ArrayList<>();
        ByteArrayOutputStream canonical = new ByteArrayOutputStream();
        DataOutputStream hashInput = new DataOutputStream(canonical);
        long payloadBytes = 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            require(entry.length() == 4);
            String name = entry.getString("name");
            require(!names.contains(name));
            require(MEDIA_TYPES.containsKey(name));
            require(names.isEmpty() || compareUtf8(names.get(names.size() - 1), name) < 0);
            names.add(name);
            require(MEDIA_TYPES.get(name).equals(entry.getString("mediaType")));
            long bytes = entry.getLong("bytes");
            String sha256 = entry.getString("sha256");
            require(bytes >= 0 && bytes <= MAX_FILE_BYTES);
            require(HEX_64.matcher(sha256).matches());
            byte[] content = files.getString(name).getBytes(StandardCharsets.UTF_8);
            require(content.length == bytes);
            require(hex(sha256(content)).equals(sha256));
            payloadBytes += bytes;
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            hashInput.writeInt(nameBytes.length);
            hashInput.write(nameBytes);
            hashInput.writeLong(bytes);
            hashInput.write(unhex(sha256));
        }
        require(names.containsAll(REQUIRED_FILES));
        require(files.length() == names.size());
        require(payloadBytes <= MAX_PACKAGE_BYTES);
        hashInput.flush();
        require(hex(sha256(canonical.toByteArray())).equals(packageSha256));

        JSONObject metadata = new JSONObject(files.getString("metadata.json"));
        require(packageId.equals(metadata.getString("clientPackageId")));
        String module = metadata.getString("module");
        require(MODULES.contains(module));
        require(!names.contains("target-state.json") || "AlbeTecVision".equals(module));
    }

    private static int compareUtf8(String left, String right) {
        byte[] a = left.getBytes(StandardCharsets.UTF_8);
        byte[] b = right.getBytes(StandardCharsets.UTF_8);
        for (int index = 0; index < Math.min(a.length, b.length); index++) {
            int difference = (a[index] & 0xff) - (b[index] & 0xff);
            if (difference != 0) return difference;
        }
        return a.length - b.length;
    }

    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("Invalid diagnostic envelope");
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    private static byte[] unhex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        return result;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    private static JSONObject error(String code) {
        return new JSONObject(Map.of("error", code));
    }

    private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static final class StoredPackage {
        final String packageSha256;
        final String uploadId;
        final JSONObject envelope;

        StoredPackage(String packageSha256, String uploadId, JSONObject envelope) {
            this.packageSha256 = packageSha256;
            this.uploadId = uploadId;
            this.envelope = envelope;
        }
    }

    /**
     * Runs the hub alone: [port] [token] [keystore] [password]; the token falls back to the
     * albetec.diagnostics.token setting, the keystore to target/tls/localhost.p12 with changeit.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String token = args.length > 1 ? args[1] : System.getProperty("albetec.diagnostics.token");
        if (token == null || token.isEmpty()) {
            System.err.println("usage: DiagnosticHubStub [port] <token> [keystore.p12] [password]");
            System.exit(2);
        }
        Path keystore = Paths.get(args.length > 2 ? args[2] : "target/tls/localhost.p12");
        char[] password = (args.length > 3 ? args[3] : "changeit").toCharArray();
        DiagnosticHubStub hub = start(port, token, keystore, password);
        System.out.println("Diagnostic hub stand-in at " + hub.baseUrl());
    }
}
