/*
 * Tests the Team diagnostics upload path against two local HTTPS servers: the diagnostic hub stub,
 * which verifies and stores packages, and a second server that answers every upload with whatever
 * status a test puts in the shared status field. Each manager gets its base URL and the shared
 * token, and createAndUpload or retryPending returns a report whose counts, together with the
 * pending, sent and failed state directories, show how each hub answer was handled. Snapshots are
 * built from real DiagnosticEventWriter events plus a freshly granted consent. Separate tests
 * cover the consent store's policy-version rules and the package factory's allowlists.
 */
package it.albetec.mvp.diagnostics;

import android.content.Context;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import it.albetec.diagnostics.AndroidDiagnosticClock;
import it.albetec.diagnostics.DiagnosticConfiguration;
import it.albetec.diagnostics.DiagnosticEventSnapshot;
import it.albetec.diagnostics.DiagnosticEventWriter;
import it.albetec.diagnostics.DiagnosticModule;
import it.albetec.diagnostics.DiagnosticQueue;
import it.albetec.diagnostics.DiagnosticSessionManager;
import it.albetec.diagnostics.DiagnosticSeverity;
import it.albetec.diagnostics.DiagnosticTrigger;
import it.albetec.stubs.DiagnosticHubStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeamDiagnosticManagerTest {
    /**
     * The hub stub and every manager get this same value; the stub answers any other bearer token
     * with 401, so a mismatch would make every upload fail.
     */
    private static final String TOKEN = "local-hub-token-0123456789abcdef";
    /**
     * Static, so both servers start on the first setUp and are reused by every test; neither is
     * ever stopped.
     */
    private static DiagnosticHubStub hub;
    /** A local HTTPS hub that answers every upload with the status set here. */
    private static HttpsServer refusing;
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it.
     */
    private static volatile int status;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The class lock plus the null check let only the first setUp start the servers.
        synchronized (TeamDiagnosticManagerTest.class) {
            if (hub == null) {
                char[] password = "changeit".toCharArray();
                // Port 0 lets the system choose a free port. The PKCS12 keystore path is relative
                // to the working directory and must exist before the tests run.
                hub = DiagnosticHubStub.start(0, TOKEN, Paths.get("target/tls/localhost.p12"), password);
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("target/tls/localhost.p12")) {
                    keys.load(in, password);
                }
                KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                managers.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(managers.getKeyManagers(), null, null);
                // Bound to loopback on a free port and served with the same keystore as the hub
                // stub.
                refusing = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                refusing.setHttpsConfigurator(new HttpsConfigurator(tls));
                refusing.createContext("/api/diagnostics/upload", exchange -> {
                    // The upload body is read in full and then ignored, so the answer depends only
                    // on status.
                    exchange.getRequestBody().readAllBytes();
                    byte[] body = "{\"error\":\"refused\"}".getBytes();
                    // The status is read when each request arrives, so a test sets it just before
                    // the call it affects.
                    exchange.sendResponseHeaders(status, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
                refusing.start();
            }
        }
    }

    private TeamDiagnosticManager manager(String baseUrl) {
        return new TeamDiagnosticManager(context, new TeamDiagnosticManager.RuntimeConfig(true, baseUrl, TOKEN), "1.0");
    }

    private File state(String name, String id) {
        // The tests check which of pending, sent or failed holds a package directory to see how
        // the manager filed that package.
        return new File(context.getFilesDir(), "albetec-diagnostics/team/v1/" + name + "/" + id);
    }

    /** A failed SYNC operation as TeamDiagnostics records it. */
    private TeamDiagnosticSnapshot snapshot(String operation, String outcome, String errorClass,
                                            String area, String event, String dataKey) {
        String session = new DiagnosticSessionManager(DiagnosticModule.TEAM).currentOrCreate().getDiagnosticSessionId();
        DiagnosticEventWriter writer = new DiagnosticEventWriter(session, new AndroidDiagnosticClock(), 249);
        // A STARTED INFO event comes first, then the ERROR event under test, so the snapshot
        // carries two events.
        writer.record(area, "STARTED", DiagnosticSeverity.INFO, new LinkedHashMap<>(), null, null, null, null);
        Map<String, Object> data = new LinkedHashMap<>();
        // The single data key is a parameter so the factory test can send a key that is not
        // allowed, such as requestUrl.
        data.put(dataKey, 1L);
        writer.record(area, event, DiagnosticSeverity.ERROR, data, null, null, null, null);
        DiagnosticEventSnapshot events = writer.snapshot();
        return new TeamDiagnosticSnapshot(session, events.getEvents(), events.getDroppedEventCount(), operation,
            outcome, errorClass, 12L, DiagnosticTrigger.CLASSIFIED_ERROR, new TeamDiagnosticConsentStore(context).grant());
    }

    private TeamDiagnosticSnapshot failedSync() {
        // This is the baseline the factory accepts; each refused snapshot in the factory test
        // changes exactly one of these values.
        return snapshot("SYNC", "failure", "NETWORK_IO", "SYNC", "FAILED", "durationMs");
    }

    @Test
    public void packageAcceptedByTheHubIsSentAndLeavesNothingPending() {
        // The hub stub accepts a valid package with 201, so one attempt gives one upload and
        // leaves nothing pending.
        TeamDiagnosticManager manager = manager(hub.baseUrl());
        TeamDiagnosticManager.ActionResult result = manager.createAndUpload(failedSync());
        assertEquals(1, result.report.attempted);
        assertEquals(1, result.report.uploaded);
        assertEquals(0, result.report.failed);
        assertEquals(0, result.report.pending);
        assertTrue(hub.storedPackageIds().contains(result.createdPackageId));
        // After a successful upload the package directory sits under sent, named by its package
        // id.
        assertTrue(state("sent", result.createdPackageId).isDirectory());
        assertEquals(0, manager.pendingCount());
    }

    @Test
    public void serverErrorKeepsThePackageForRetryWhilePermanentRefusalsAreNotRetried() {
        // Unlike hub.baseUrl(), this URL ends in a slash, so the manager is also tested with a
        // trailing-slash base.
        TeamDiagnosticManager manager = manager("https://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        // 503 counts as a failure that can be retried: the package stays under pending, a retry
        // attempts it again, and it is still pending afterwards.
        status = 503;
        TeamDiagnosticManager.ActionResult retryable = manager.createAndUpload(failedSync());
        assertEquals(1, retryable.report.failed);
        assertEquals(1, retryable.report.pending);
        assertTrue(state("pending", retryable.createdPackageId).isDirectory());
        assertEquals(1, manager.retryPending().report.attempted);
        assertEquals(1, manager.pendingCount());

        // The same package retried into a permanent answer, then new packages refused at once.
        status = 413;
        // The same pending package, retried into 413, is moved to failed and no longer counts as
        // pending.
        TeamDiagnosticManager.UploadReport refused = manager.retryPending().report;
        assertEquals(1, refused.failed);
        assertEquals(0, refused.pending);
        assertTrue(state("failed", retryable.createdPackageId).isDirectory());
        // 400 and 409 on a first upload send the new package straight to failed, with nothing left
        // pending.
        for (int permanent : new int[] {400, 409}) {
            status = permanent;
            TeamDiagnosticManager.ActionResult result = manager.createAndUpload(failedSync());
            assertEquals(0, result.report.pending);
            assertTrue(state("failed", result.createdPackageId).isDirectory());
        }
        // All three refused packages are out of pending, so a retry has nothing to attempt.
        assertEquals(0, manager.retryPending().report.attempted);
        assertEquals(0, manager.pendingCount());
    }

    @Test
    public void consentCountsOnlyForTheCurrentPolicyVersion() {
        TeamDiagnosticConsentStore store = new TeamDiagnosticConsentStore(context);
        // A fresh store asks for a prompt. markPrompted stops further prompts but grants nothing,
        // so read() is still null.
        assertTrue(store.shouldPrompt());
        store.markPrompted();
        assertFalse(store.shouldPrompt());
        assertNull(store.read());

        TeamDiagnosticConsentStore.Evidence granted = store.grant();
        assertEquals(TeamDiagnosticConsentStore.POLICY_VERSION, store.read().policyVersion);
        assertEquals(granted.grantedAtUtc, store.read().grantedAtUtc);
        // The grant time is UTC ISO-8601 with milliseconds and a Z suffix, and read() returns the
        // same string.
        assertTrue(granted.grantedAtUtc.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // Revoking clears the consent but keeps the prompt marked as shown, so the user is not
        // asked again.
        store.revoke();
        assertNull(store.read());
        assertFalse(store.shouldPrompt());

        // A consent given, and a prompt shown, under an earlier policy no longer count.
        context.getSharedPreferences("albetec_team_diagnostic_consent", Context.MODE_PRIVATE).edit()
            .putBoolean("consent_granted", true)
            .putString("consent_policy_version", "1")
            .putLong("consent_granted_at_epoch_ms", 1_700_000_000_000L)
            .putString("consent_prompted_policy_version", "1")
            .commit();
        // Values stored directly under policy version "1" are ignored: read() gives null and a
        // prompt is due again. Consent and prompt therefore both count only for POLICY_VERSION.
        assertNull(store.read());
        assertTrue(store.shouldPrompt());
    }

    @Test
    public void factoryRefusesSnapshotsOutsideTheTeamAllowlistsAndWritesNothing() throws Exception {
        DiagnosticConfiguration configuration = new DiagnosticConfiguration(true, 512 * 1024L, 256 * 1024L, 250, 100, true);
        // A queue in its own "factory" directory, so queuedCount sees only what this test writes.
        DiagnosticQueue queue = new DiagnosticQueue(new File(context.getFilesDir(), "factory"), configuration);
        TeamDiagnosticPackageFactory factory = new TeamDiagnosticPackageFactory(queue, configuration);
        // In order, each entry differs from failedSync in one value: operation PAYMENT, outcome
        // aborted, a raw exception name as error class, outcome success, error class NONE,
        // operation FCM, event USER_LOGGED_IN, data key requestUrl, and finally an empty event
        // list.
        TeamDiagnosticSnapshot[] refused = {
            snapshot("PAYMENT", "failure", "NETWORK_IO", "PAYMENT", "FAILED", "durationMs"),
            snapshot("SYNC", "aborted", "NETWORK_IO", "SYNC", "FAILED", "durationMs"),
            snapshot("SYNC", "failure", "NullPointerException", "SYNC", "FAILED", "durationMs"),
            snapshot("SYNC", "success", "NETWORK_IO", "SYNC", "FAILED", "durationMs"),
            snapshot("SYNC", "failure", "NONE", "SYNC", "FAILED", "durationMs"),
            snapshot("FCM", "failure", "NETWORK_IO", "SYNC", "FAILED", "durationMs"),
            snapshot("SYNC", "failure", "NETWORK_IO", "SYNC", "USER_LOGGED_IN", "durationMs"),
            snapshot("SYNC", "failure", "NETWORK_IO", "SYNC", "FAILED", "requestUrl"),
            new TeamDiagnosticSnapshot(failedSync().diagnosticSessionId, Collections.emptyList(), 0, "SYNC",
                "failure", "NETWORK_IO", 1L, DiagnosticTrigger.CLASSIFIED_ERROR, new TeamDiagnosticConsentStore(context).grant()),
        };
        for (TeamDiagnosticSnapshot snapshot : refused) {
            assertThrows(IllegalArgumentException.class, () -> factory.create(snapshot, "1.0", "team_0123456789abcdef"));
        }
        // No refused snapshot leaves anything in the queue; only the baseline snapshot is queued
        // afterwards.
        assertEquals(0, queue.queuedCount());
        factory.create(failedSync(), "1.0", "team_0123456789abcdef");
        assertEquals(1, queue.queuedCount());

        assertTrue(TeamDiagnosticPackageFactory.isAllowedErrorClass("HTTP_5XX"));
        assertFalse(TeamDiagnosticPackageFactory.isAllowedErrorClass("SocketTimeoutException"));
        // A null error class gives false rather than throwing.
        assertFalse(TeamDiagnosticPackageFactory.isAllowedErrorClass(null));
    }
}
