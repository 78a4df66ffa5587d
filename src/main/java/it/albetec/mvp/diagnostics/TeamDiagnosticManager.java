/*
 * Writes Team diagnostic packages into an on-disk queue under the app's files directory and
 * uploads queued packages to a configured HTTPS server. createAndUpload checks that diagnostics
 * are enabled, has the factory write a new package tagged with a persistent install id, then
 * drains the queue; retryPending only drains. Draining sends packages in sorted directory-name
 * order. Each one is moved to uploading, verified, serialised into a JSON envelope and POSTed with
 * its id as the idempotency key. Success marks it sent, a permanent rejection marks it failed, and
 * any other error calls recover() so it can be retried. One DiagnosticConfiguration is shared by
 * the queue, the factory and the envelope builder.
 */
package it.albetec.mvp.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import it.albetec.diagnostics.DiagnosticConfiguration;
import it.albetec.diagnostics.DiagnosticContract;
import it.albetec.diagnostics.DiagnosticFileEntry;
import it.albetec.diagnostics.DiagnosticJson;
import it.albetec.diagnostics.DiagnosticManifest;
import it.albetec.diagnostics.DiagnosticPackage;
import it.albetec.diagnostics.DiagnosticPackageVerifier;
import it.albetec.diagnostics.DiagnosticQueue;
import it.albetec.diagnostics.DiagnosticVerification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Coordinates local diagnostic package creation and remote upload. */
public final class TeamDiagnosticManager {
    /**
     * A stored install id that is not 8 to 128 letters, digits, underscores or hyphens is replaced
     * with a new one.
     */
    private static final Pattern INSTALL_ID = Pattern.compile("^[a-zA-Z0-9_-]{8,128}$");
    /**
     * The server's uploadId must be "upl_" followed by exactly 32 lowercase hex digits.
     */
    private static final Pattern UPLOAD_ID = Pattern.compile("^upl_[0-9a-f]{32}$");

    private final Context context;
    private final RuntimeConfig runtimeConfig;
    private final String moduleVersion;
    private final DiagnosticConfiguration configuration;
    private final DiagnosticQueue queue;
    private final TeamDiagnosticPackageFactory factory;

    public TeamDiagnosticManager(
            Context context,
            RuntimeConfig runtimeConfig,
            String moduleVersion) {
        this.context = context.getApplicationContext();
        this.runtimeConfig = runtimeConfig;
        this.moduleVersion = moduleVersion;
        // The per-file read limit in buildEnvelope(), 256 * 1024 = 262144, equals MAX_FILE_BYTES;
        // keep them in step.
        configuration = new DiagnosticConfiguration(true, DiagnosticContract.MAX_ENVELOPE_BYTES, DiagnosticContract.MAX_FILE_BYTES, 250, DiagnosticContract.DEFAULT_MAX_PENDING_PACKAGES, true);
        // The queue and the factory share this root, so the packages the factory writes are the
        // ones uploadPending later lists.
        File root = new File(this.context.getFilesDir(), "albetec-diagnostics/team/v1");
        queue = new DiagnosticQueue(root, configuration);
        factory = new TeamDiagnosticPackageFactory(queue, configuration);
    }

    public ActionResult createAndUpload(TeamDiagnosticSnapshot snapshot) {
        ensureEnabled();
        queue.recover();
        DiagnosticPackage created = factory.create(snapshot, moduleVersion, installId());
        // The new package id is returned even if its upload fails; the outcome is in the report.
        return new ActionResult(created.getClientPackageId(), uploadPending());
    }

    public ActionResult retryPending() {
        ensureEnabled();
        return new ActionResult(null, uploadPending());
    }

    public int pendingCount() {
        // When disabled, returns 0 without touching the queue, whereas the action methods throw.
        if (!runtimeConfig.enabled) { return 0; }
        queue.recover();
        return queue.queuedCount();
    }

    private UploadReport uploadPending() {
        queue.recover();
        // listFiles returns null on an I/O error or if the path is not a directory, so the null
        // check leaves ids empty in that case.
        File[] entries = queue.getPendingDirectory().listFiles(File::isDirectory);
        List<String> ids = new ArrayList<>();
        if (entries != null) {
            for (File entry : entries) { ids.add(entry.getName()); }
        }
        // Sorting by directory name makes the upload order deterministic across runs.
        Collections.sort(ids);
        int uploaded = 0;
        int failed = 0;
        String lastError = null;
        for (String id : ids) {
            try {
                File directory = queue.markUploading(id);
                String envelope = buildEnvelope(directory, configuration);
                upload(envelope, id);
                queue.markSent(id);
                uploaded += 1;
            } catch (Exception exception) {
                failed += 1;
                lastError = exception.getClass().getSimpleName();
                // Only 400, 409 and 413 lead here, and markFailed takes the package out of retry.
                // Timeouts, other statuses and bad responses go through recover() so a later drain
                // can send it again.
                if (exception instanceof PermanentUploadException) {
                    queue.markFailed(id);
                } else {
                    queue.recover();
                }
            }
        }
        // Runs after the loop, so the pending count in the report is taken after sent packages are
        // cleaned up.
        queue.cleanupSent();
        return new UploadReport(
                ids.size(),
                uploaded,
                failed,
                queue.queuedCount(),
                lastError);
    }

    private void upload(String envelope, String packageId) throws Exception {
        // Token length must be 24 to 512 characters; an unset token is "" after RuntimeConfig and
        // fails here before any network call.
        if (runtimeConfig.uploadToken.length() < 24 || runtimeConfig.uploadToken.length() > 512) {
            throw new IllegalStateException("Diagnostic upload token is not configured");
        }
        String base = validateBaseUrl(runtimeConfig.baseUrl);
        String endpoint = base + "/api/diagnostics/upload";
        byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
        // The limit applies to the UTF-8 byte length, which can exceed the character count.
        if (body.length > DiagnosticContract.MAX_ENVELOPE_BYTES) {
            throw new IllegalArgumentException("Diagnostic envelope exceeds limit");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            // With redirects off, a 3xx response is returned as its status and falls through to
            // the transient failure path.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length of body.length and streams the body without
            // buffering it again.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Authorization", "Bearer " + runtimeConfig.uploadToken);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Using the package id means a retry after a lost response carries the same key as the
            // first attempt.
            connection.setRequestProperty("Idempotency-Key", packageId);
            connection.setRequestProperty("X-AlbeTec-Diagnostic-Schema", DiagnosticContract.SCHEMA_VERSION);
            connection.getOutputStream().write(body);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                InputStream error = connection.getErrorStream();
                // The error body is read up to 16 KiB and discarded; readLimited also closes the
                // stream.
                if (error != null) { readLimited(error, 16_384); }
                if (status == 400 || status == 409 || status == 413) {
                    throw new PermanentUploadException(status);
                }
                throw new IllegalStateException("Diagnostic upload failed");
            }
            // A 200 or 201 still counts as failure unless the JSON has status "stored" and a
            // well-formed uploadId; a missing key makes getString throw, which is treated as
            // transient.
            byte[] response = readLimited(connection.getInputStream(), 16_384);
            JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
            if (!"stored".equals(json.getString("status"))) {
                throw new IllegalStateException("Invalid diagnostic response");
            }
            String uploadId = json.getString("uploadId");
            if (!UPLOAD_ID.matcher(uploadId).matches()) {
                throw new IllegalStateException("Invalid diagnostic uploadId");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Verifies the package directory first, then embeds every manifest file as a UTF-8 string
     * keyed by its name. schemaVersion, clientPackageId and packageSha256 appear both at the top
     * level and inside the manifest object. LinkedHashMap keeps keys in insertion order.
     */
    static String buildEnvelope(File packageDirectory, DiagnosticConfiguration configuration)
            throws Exception {
        DiagnosticVerification verified = DiagnosticPackageVerifier.verify(packageDirectory, configuration);
        DiagnosticManifest manifest = verified.getManifest();
        Map<String, Object> filePayloads = new LinkedHashMap<>();
        List<Map<String, Object>> manifestFiles = new ArrayList<>();
        for (DiagnosticFileEntry entry : manifest.getFiles()) {
            File file = new File(packageDirectory, entry.getName());
            // readLimited closes this FileInputStream through its try-with-resources.
            byte[] content = readLimited(new FileInputStream(file), 256 * 1024);
            filePayloads.put(
                    entry.getName(),
                    new String(content, StandardCharsets.UTF_8));
            Map<String, Object> manifestFile = new LinkedHashMap<>();
            manifestFile.put("name", entry.getName());
            manifestFile.put("mediaType", entry.getMediaType());
            manifestFile.put("bytes", entry.getBytes());
            manifestFile.put("sha256", entry.getSha256());
            manifestFiles.add(manifestFile);
        }
        Map<String, Object> manifestPayload = new LinkedHashMap<>();
        manifestPayload.put("schemaVersion", DiagnosticContract.SCHEMA_VERSION);
        manifestPayload.put("clientPackageId", manifest.getClientPackageId());
        manifestPayload.put("packageSha256", manifest.getPackageSha256());
        manifestPayload.put("files", manifestFiles);
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("schemaVersion", DiagnosticContract.SCHEMA_VERSION);
        envelope.put("clientPackageId", manifest.getClientPackageId());
        envelope.put("packageSha256", manifest.getPackageSha256());
        envelope.put("manifest", manifestPayload);
        envelope.put("files", filePayloads);
        return DiagnosticJson.encode(envelope);
    }

    /**
     * Reuses a valid stored id; otherwise it generates and commits a new one, and a failed commit
     * throws rather than returning an id that would change on the next call.
     */
    private String installId() {
        SharedPreferences preferences = context.getSharedPreferences("albetec_team_diagnostics", Context.MODE_PRIVATE);
        String current = preferences.getString("install_id", null);
        if (current != null && INSTALL_ID.matcher(current).matches()) { return current; }
        // A UUID's 36 characters minus its 4 hyphens leaves 32 hex digits; with the "team_" prefix
        // the id is 37 characters, within the 8 to 128 pattern.
        String generated = "team_" + UUID.randomUUID().toString().replace("-", "");
        if (!preferences.edit().putString("install_id", generated).commit()) {
            throw new IllegalStateException("Cannot persist diagnostic installId");
        }
        return generated;
    }

    private void ensureEnabled() {
        if (!runtimeConfig.enabled) {
            throw new IllegalStateException("Team diagnostics are disabled");
        }
    }

    /**
     * Accepts only an absolute https URI that has a host and no user info, query, fragment or path
     * other than "/". A single trailing slash is removed so the endpoint has exactly one slash
     * before "api". An empty string is not absolute and is rejected.
     */
    private static String validateBaseUrl(String value) throws Exception {
        URI uri = new URI(value);
        if (!uri.isAbsolute()
                || !"https".equals(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath()))) {
            throw new IllegalArgumentException("Diagnostic base URL must be an HTTPS origin");
        }
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Reads in 4096-byte chunks and throws as soon as the total would exceed maximum, so exactly
     * maximum bytes is allowed. With 16384, four full chunks pass and any further byte throws. The
     * input stream is always closed.
     */
    private static byte[] readLimited(InputStream input, int maximum) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                if (output.size() + read > maximum) {
                    throw new IllegalArgumentException("Diagnostic response exceeds limit");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Null baseUrl and uploadToken become "", so the length check and URI parsing in upload()
     * reject them instead of throwing NullPointerException.
     */
    public static final class RuntimeConfig {
        public final boolean enabled;
        public final String baseUrl;
        public final String uploadToken;

        public RuntimeConfig(boolean enabled, String baseUrl, String uploadToken) {
            this.enabled = enabled;
            this.baseUrl = baseUrl == null ? "" : baseUrl;
            this.uploadToken = uploadToken == null ? "" : uploadToken;
        }
    }

    /**
     * createdPackageId is null for retryPending, which creates nothing.
     */
    public static final class ActionResult {
        public final String createdPackageId;
        public final UploadReport report;

        ActionResult(String createdPackageId, UploadReport report) {
            this.createdPackageId = createdPackageId;
            this.report = report;
        }
    }

    /**
     * attempted is the number of pending directories at the start of the drain; pending is the
     * queue count after cleanup.
     */
    public static final class UploadReport {
        public final int attempted;
        public final int uploaded;
        public final int failed;
        public final int pending;
        public final String lastError;

        UploadReport(int attempted, int uploaded, int failed, int pending, String lastError) {
            this.attempted = attempted;
            this.uploaded = uploaded;
            this.failed = failed;
            this.pending = pending;
            this.lastError = lastError;
        }
    }

    /**
     * Marks the 400, 409 and 413 responses that uploadPending must not retry.
     */
    private static final class PermanentUploadException extends IllegalStateException {
        PermanentUploadException(int status) {
            super("Diagnostic upload permanently rejected with HTTP " + status);
        }
    }
}
