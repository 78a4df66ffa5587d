package it.albetec.diagnostics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DiagnosticConfiguration configuration =
        new DiagnosticConfiguration(true, 512 * 1024L, 256 * 1024L, 250, 100, true);
    private final DiagnosticClock clock = new AndroidDiagnosticClock();
    private DiagnosticQueue queue;
    private DiagnosticPackageWriter writer;

    @Before
    public void setUp() throws Exception {
        queue = new DiagnosticQueue(folder.newFolder("diagnostics"), configuration);
        writer = new DiagnosticPackageWriter(queue, configuration, new DiagnosticRedactor());
    }

    /** A Team package input as TeamDiagnosticPackageFactory builds it; extra goes into module state. */
    private DiagnosticPackageInput input(String key, Object value) {
        String session = new DiagnosticSessionManager(DiagnosticModule.TEAM).currentOrCreate().getDiagnosticSessionId();
        DiagnosticEventWriter events = new DiagnosticEventWriter(session, clock, 250);
        events.record("SYNC", "STARTED", DiagnosticSeverity.INFO, new LinkedHashMap<>(), null, null, null, null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("queueDepth", 2);
        data.put("errorClass", "NETWORK_IO");
        events.record("SYNC", "FAILED", DiagnosticSeverity.ERROR, data, null, null, null, "NETWORK_IO");
        DiagnosticMetadata metadata = new DiagnosticMetadata(DiagnosticModule.TEAM, "1.0", UUID.randomUUID().toString(),
            session, clock.timestampUtc(), "team_0123456789abcdef0123456789abcdef", DiagnosticTrigger.CLASSIFIED_ERROR,
            "team-product-sync-offline", null, new DiagnosticDevice("Google", "Pixel 8", "15", 35), null);
        Map<String, Object> moduleState = new LinkedHashMap<>();
        moduleState.put("operation", "SYNC");
        moduleState.put(key, value);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("outcome", "failure");
        return new DiagnosticPackageInput(metadata, events.snapshot().getEvents(), fields,
            Collections.singletonMap("durationMs", 12L), moduleState, null, Collections.emptyMap(),
            Arrays.asList("authorization", "names"));
    }

    private DiagnosticPackage write() {
        return writer.create(input("networkState", "unknown"));
    }

    @Test
    public void writtenPackageVerifiesAndMovesThroughTheQueueStatesAndRecovery() throws Exception {
        DiagnosticPackage created = write();
        String id = created.getClientPackageId();
        assertEquals(DiagnosticQueueState.PENDING, created.getState());
        assertEquals(new File(queue.getPendingDirectory(), id), created.getDirectory());
        DiagnosticVerification verified = DiagnosticPackageVerifier.verify(created.getDirectory(), configuration);
        assertEquals(id, verified.getManifest().getClientPackageId());
        assertEquals(created.getPackageSha256(), verified.getManifest().getPackageSha256());
        assertEquals(DiagnosticModule.TEAM, verified.getModule());
        String manifest = read(new File(created.getDirectory(), "manifest.json"));
        assertEquals(verified.getManifest(), DiagnosticManifestReader.parse(manifest));
        assertEquals(1, queue.pendingCount());

        // An upload interrupted by a crash goes back to pending.
        assertTrue(queue.markUploading(id).isDirectory());
        assertEquals(0, queue.pendingCount());
        assertEquals(1, queue.queuedCount());
        DiagnosticRecoveryReport report = queue.recover();
        assertEquals(1, report.getRestoredUploading());
        assertTrue(new File(queue.getPendingDirectory(), id).isDirectory());

        // A complete package left in staging is committed; an incomplete recent one is kept.
        DiagnosticPackage staged = write();
        File stagedDir = new File(queue.getStagingDirectory(), staged.getClientPackageId() + ".tmp");
        assertTrue(staged.getDirectory().renameTo(stagedDir));
        File partial = queue.createStaging(UUID.randomUUID().toString());
        report = queue.recover();
        assertEquals(1, report.getCommittedStaging());
        assertEquals(1, report.getFailures().size());
        assertTrue(partial.isDirectory());
        assertTrue(new File(queue.getPendingDirectory(), staged.getClientPackageId()).isDirectory());
        assertEquals(1, queue.recover(System.currentTimeMillis() + 3_600_000L, 3_600_000L).getRemovedExpiredStaging());
        assertFalse(partial.exists());

        queue.markUploading(id);
        assertTrue(queue.markSent(id).isDirectory());
        assertTrue(queue.markFailed(staged.getClientPackageId()).isDirectory());
        assertEquals(0, queue.queuedCount());
        assertTrue(new File(queue.getSentDirectory(), id).isDirectory());
        assertEquals(0, queue.cleanupSent());
        assertEquals(1, queue.cleanupSent(System.currentTimeMillis() + 1_000L, 0L));
    }

    @Test
    public void tamperedPackageIsRefusedByTheVerifierAndTheQueue() throws Exception {
        DiagnosticPackage changed = write();
        File events = new File(changed.getDirectory(), "events.jsonl");
        Files.write(events.toPath(), read(events).replace("NETWORK_IO", "NETWORK_XX").getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalArgumentException.class, () -> DiagnosticPackageVerifier.verify(changed.getDirectory(), configuration));
        assertThrows(IllegalArgumentException.class, () -> queue.markUploading(changed.getClientPackageId()));

        DiagnosticPackage extra = write();
        Files.write(new File(extra.getDirectory(), "notes.txt").toPath(), new byte[] {1});
        assertThrows(IllegalArgumentException.class, () -> DiagnosticPackageVerifier.verify(extra.getDirectory(), configuration));

        DiagnosticPackage missing = write();
        assertTrue(new File(missing.getDirectory(), "performance.json").delete());
        assertThrows(IllegalArgumentException.class, () -> DiagnosticPackageVerifier.verify(missing.getDirectory(), configuration));
    }

    @Test
    public void redactorRefusesForbiddenKeysAndValuesAndNothingIsWritten() {
        DiagnosticRedactor redactor = new DiagnosticRedactor();
        redactor.validate(input("networkState", "unknown"));
        Map<String, Object> nested = Collections.singletonMap("coach_phone", "1");
        Object[][] refused = {
            {"playerName", "x"}, {"fcmToken", "x"}, {"user_email_address", "x"}, {"details", nested},
            {"contact", "marco.rossi@example.org"}, {"header", "Bearer abc.def"}, {"uri", "content://media/1"},
            {"clip", "match.mp4"}, {"path", "/home/marco/file"}, {"note", "a\rb"},
        };
        for (Object[] entry : refused) {
            DiagnosticPackageInput bad = input((String) entry[0], entry[1]);
            assertThrows(String.valueOf(entry[0]), DiagnosticRedactionException.class, () -> redactor.validate(bad));
            assertThrows(DiagnosticRedactionException.class, () -> writer.create(bad));
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("zeta", null);
        fields.put("alpha", 2);
        assertEquals("alpha=2\nzeta=none\n", redactor.diagnosticText(fields));
        assertThrows(DiagnosticRedactionException.class, () -> redactor.diagnosticText(Collections.singletonMap("note", "a\nforged=1")));
        fields.put("list", Arrays.asList(1, 2));
        assertThrows(DiagnosticRedactionException.class, () -> redactor.diagnosticText(fields));
        assertEquals(0, queue.queuedCount());
        String[] staged = queue.getStagingDirectory().list();
        assertTrue(staged == null || staged.length == 0);
    }

    @Test
    public void manifestReaderRefusesAnyDeviationFromTheSchema() throws Exception {
        String text = read(new File(write().getDirectory(), "manifest.json"));
        List<Consumer<JSONObject>> changes = Arrays.asList(
            m -> put(m, "extra", 1),
            m -> m.remove("files"),
            m -> put(m, "schemaVersion", "2.0"),
            m -> put(m, "clientPackageId", "not-a-uuid"),
            m -> put(m, "packageSha256", m.optString("packageSha256").toUpperCase()),
            m -> put(file(m, 0), "name", "secrets.json"),
            m -> put(file(m, 1), "name", file(m, 0).optString("name")),
            m -> put(file(m, 0), "bytes", 262_145L),
            m -> put(file(m, 0), "sha256", "00"),
            m -> put(file(m, 0), "owner", "x"));
        for (Consumer<JSONObject> change : changes) {
            JSONObject manifest = new JSONObject(text);
            change.accept(manifest);
            assertThrows(Exception.class, () -> DiagnosticManifestReader.parse(manifest.toString()));
        }
    }

    private static JSONObject file(JSONObject manifest, int index) {
        JSONArray files = manifest.optJSONArray("files");
        return files.optJSONObject(index);
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
