/*
 * Robolectric tests for TeamSyncQueue and for TeamSyncWorker, which drains it through WorkManager.
 * TeamSyncQueue is an outbox of event upserts and callups stored as JSON under sync.team.queue in
 * SharedPreferences. Tests register instructors on the local team server, enqueue operations, then
 * drain through the WorkManager test driver or by calling drain with an AlbeTecApiClient. Results
 * are checked on the server, in DrainResult counters and in the stored JSON. Covered: receipts for
 * sent callups, parked conflicts, growing retry delays on network failure, and a second drain
 * skipped while one runs.
 */
package it.albetec.mvp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeamSyncQueueTest {
    private static final String ORG = "ASD-PISA-01";
    private Context context;
    private SharedPreferences prefs;
    private TeamSyncQueue queue;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        context = RuntimeEnvironment.getApplication();
        // Installs WorkManager's test implementation, so enqueued work runs only when the test
        // driver says its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // The queue, its receipts and the stored session all live in this file.
        prefs = context.getSharedPreferences("albetec_mvp", Context.MODE_PRIVATE);
        queue = new TeamSyncQueue(prefs);
    }

    /** Registers an instructor on the team stand-in and stores the session as the app does. */
    private AlbeTecApiClient.InstructorRegistrationResult register(boolean store) throws Exception {
        // A null token is enough for registration. The result carries the session token for later
        // calls.
        AlbeTecApiClient.InstructorRegistrationResult r = new AlbeTecApiClient(null).registerInstructor(
            "ARNO-2025", "Marco", "Rossi", "3330000000", "marco@example.org", "Calcio", "2015");
        // Only the worker test stores the session. The direct-drain tests build a client with the
        // token instead.
        if (store) {
            RosterLocalStore local = new RosterLocalStore(prefs);
            local.saveInstructorContext("ARNO-2025", r.organizationCode, r.organizationName, r.instructorId,
                r.firstName, r.lastName, r.phone, r.email, r.instructorName, r.teamName);
            local.saveAppSession(r.appSessionToken, r.appSessionExpiresAt);
        }
        return r;
    }

    private static Slot slot(String code) {
        // Coordinates, team id and team name are fixed, and only the code varies.
        return new Slot(code, "Partita " + code, "12/04", "Sab", "10:00", "Campo 1", "Partita",
            "43.7", "10.4", "team-pulcini-2015", "Pulcini 2015", "Pisa", "");
    }

    private static List<Player> players() {
        return Arrays.asList(new Player(7, "REG-7", "Luca Verdi", "Pulcini 2015", new HashMap<>()),
            new Player(9, "REG-9", "Paolo Neri", "Pulcini 2015", new HashMap<>()));
    }

    private static String code() {
        // Random codes keep each test's events apart on the shared server, which stays up for the
        // whole class loader.
        return "EV-" + UUID.randomUUID();
    }

    @Test
    public void workerDrainsQueuedEventAndCallupsToTheServerAndLeavesAReceiptForTheSentCallup() throws Exception {
        register(true);
        String sent = code();
        String draft = code();
        // An event upsert and a sent callup for one event, plus a callup draft for another: three
        // pending operations.
        assertTrue(queue.enqueueEvent(slot(sent), "Pulcini 2015", ORG));
        assertTrue(queue.enqueueCallup(slot(sent), players(), "Pulcini 2015", ORG));
        assertTrue(queue.enqueueCallupDraft(slot(draft), players(), "Pulcini 2015", ORG));
        assertEquals(3, queue.pendingCount());

        TeamSyncWorker.enqueue(context);
        WorkManager workManager = WorkManager.getInstance(context);
        // TeamSyncWorker.enqueue uses this unique-work name, and its first entry is the request to
        // drive.
        UUID id = workManager.getWorkInfosForUniqueWork("albetec-team-product-sync").get().get(0).getId();
        // Marks the constraints met, so the test driver runs the worker now and its final state
        // can be read at once.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(id).get().getState());

        // The draft's event also reaches the server, though only a draft callup was queued for it.
        assertTrue(StandIns.teamServer.eventCodes().containsAll(Arrays.asList(sent, draft)));
        assertEquals(Arrays.asList("Luca Verdi", "Paolo Neri"), StandIns.teamServer.callupRecipients(sent));
        assertEquals("sent", StandIns.teamServer.callupStatus(sent));
        assertEquals("draft", StandIns.teamServer.callupStatus(draft));
        assertEquals(0, queue.pendingCount());
        // Only the sent callup leaves a receipt; the event upsert and the draft leave none.
        List<TeamSyncQueue.CallupReceipt> receipts = queue.pendingCallupReceipts();
        // Of the three operations, only the sent callup leaves a receipt. Its id equals the
        // clientOperationId the server echoes back.
        assertEquals(1, receipts.size());
        assertEquals(sent, receipts.get(0).payload.getJSONObject("event").getString("code"));
        assertEquals("sent", receipts.get(0).response.getString("status"));
        assertEquals(receipts.get(0).response.getString("clientOperationId"), receipts.get(0).receiptId);
        // The app shows the receipt as a notification when it resumes, then acknowledges it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // After the notification is posted, the receipt is acknowledged and the list is empty.
        assertTrue(queue.pendingCallupReceipts().isEmpty());
    }

    @Test
    public void conflictIsParkedAndNotResubmittedUntilTheSameTypeAndEntityIsEnqueuedAgain() throws Exception {
        // Two registrations: one creates the event directly, so the upsert queued later for the
        // same code meets an existing event and the server reports a conflict.
        AlbeTecApiClient api = new AlbeTecApiClient(register(false).appSessionToken);
        String taken = code();
        new AlbeTecApiClient(register(false).appSessionToken)
            .createEventOperation(UUID.randomUUID().toString(), slot(taken), "Pulcini 2015", ORG);

        queue.enqueueEvent(slot(taken), "Pulcini 2015", ORG);
        // With a null observer, drain still works. A conflict is counted, not retried, and the
        // item stays stored with its conflict flag set.
        TeamSyncQueue.DrainResult first = queue.drain(api, null);
        assertEquals(1, first.conflicts);
        assertEquals(0, first.retries);
        assertEquals(1, first.pending);
        assertEquals(1, queue.conflictCount());
        assertTrue(queue.pendingEventUpserts().get(0).conflict);

        // A parked conflict is not sent again, so nothing is processed.
        TeamSyncQueue.DrainResult again = queue.drain(api, null);
        assertEquals(0, again.processed);
        assertEquals(1, queue.conflictCount());

        // Another operation type for the same event does not clear the parked upsert.
        queue.enqueueCallupDraft(slot(taken), players(), "Pulcini 2015", ORG);
        assertEquals(1, queue.conflictCount());
        // A fresh upsert for the same event replaces the parked one and clears its flag. Pending
        // becomes 2: the upsert plus the draft.
        queue.enqueueEvent(slot(taken), "Pulcini 2015", ORG);
        assertEquals(0, queue.conflictCount());
        assertEquals(2, queue.pendingCount());
        assertFalse(queue.pendingEventUpserts().get(0).conflict);
        TeamSyncQueue.DrainResult resubmitted = queue.drain(api, null);
        // Both are sent and both conflict, so neither leaves a receipt.
        assertEquals(2, resubmitted.processed);
        assertEquals(2, resubmitted.conflicts);
        assertTrue(queue.pendingCallupReceipts().isEmpty());
    }

    @Test
    public void networkFailuresRescheduleWithGrowingDelaysKeepingTheOperationId() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // every request fails at connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("albetec.api.url", "http://127.0.0.1:" + closedPort);
        try {
            queue.enqueueEvent(slot(code()), "Pulcini 2015", ORG);
            // The id given at enqueue. It is checked at the end to be unchanged after five failed
            // attempts.
            String operationId = stored().getJSONObject(0).getString("clientOperationId");
            List<Object> delays = new ArrayList<>();
            List<String> classes = new ArrayList<>();
            // Records the delay and error class of each SYNC_RETRY_SCHEDULED event.
            TeamSyncQueue.Observer observer = (event, data, error, errorClass) -> {
                if ("SYNC_RETRY_SCHEDULED".equals(event)) {
                    delays.add(data.get("retryDelayMs"));
                    classes.add(errorClass);
                }
            };
            long before = System.currentTimeMillis();
            TeamSyncQueue.DrainResult first = queue.drain(new AlbeTecApiClient("x"), observer);
            long after = System.currentTimeMillis();
            assertEquals(1, first.retries);
            assertEquals(1, first.pending);
            long next = stored().getJSONObject(0).getLong("nextAttemptAtMillis");
            // The first delay is 30 s. The stored due time falls between the clock readings before
            // and after the drain, each plus 30000 ms.
            assertTrue(next >= before + 30_000L && next <= after + 30_000L);

            // Not yet due: the next drain only defers it.
            TeamSyncQueue.DrainResult deferred = queue.drain(new AlbeTecApiClient("x"), observer);
            assertEquals(0, deferred.processed);
            assertEquals(1, delays.size());

            for (int attempt = 2; attempt <= 5; attempt++) {
                JSONArray items = stored();
                // Rewriting the due time to 0 in the stored JSON makes the item due now. commit
                // writes synchronously, before the next drain reads the file.
                items.getJSONObject(0).put("nextAttemptAtMillis", 0L);
                prefs.edit().putString("sync.team.queue", items.toString()).commit();
                assertEquals(1, queue.drain(new AlbeTecApiClient("x"), observer).retries);
            }
            // Delay for each failed attempt: 30 s, 2 min, 5 min, 15 min, then 15 min again for the
            // fifth.
            assertEquals(Arrays.<Object>asList(30_000L, 120_000L, 300_000L, 900_000L, 900_000L), delays);
            assertEquals(Arrays.asList("NETWORK_IO", "NETWORK_IO", "NETWORK_IO", "NETWORK_IO", "NETWORK_IO"), classes);
            assertEquals(operationId, stored().getJSONObject(0).getString("clientOperationId"));
            assertEquals(5, stored().getJSONObject(0).getInt("attemptCount"));
        } finally {
            // Restores albetec.api.url to the team server for the following tests.
            StandIns.start();
        }
    }

    @Test
    public void concurrentDrainIsSkippedAndItemsEnqueuedDuringADrainSurviveTheMerge() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks inside the network call until released, then fails with IOException, so the test
        // can act while the drain is in progress.
        AlbeTecApiClient blocking = new AlbeTecApiClient("x") {
            @Override
            public OperationAck createEventOperation(String id, Slot slot, String team, String org) throws Exception {
                entered.countDown();
                release.await(10, TimeUnit.SECONDS);
                throw new IOException("offline");
            }
        };
        String replaced = code();
        queue.enqueueEvent(slot(replaced), "Pulcini 2015", ORG);
        AtomicReference<TeamSyncQueue.DrainResult> background = new AtomicReference<>();
        Thread drainer = new Thread(() -> background.set(queue.drain(blocking, null)));
        drainer.start();
        assertTrue(entered.await(10, TimeUnit.SECONDS));

        // A second queue object on the same file is skipped too, so the running-drain guard is
        // shared between instances.
        TeamSyncQueue.DrainResult skipped = new TeamSyncQueue(prefs).drain(new AlbeTecApiClient("x"), null);
        assertTrue(skipped.skipped);
        assertEquals(0, skipped.processed);
        assertEquals(1, skipped.pending);
        // While the network call runs: one new event and a fresh edit of the one being sent.
        String added = code();
        // Enqueued while the first drain holds its items: a new code, and a new upsert for the
        // code being sent.
        queue.enqueueEvent(slot(added), "Pulcini 2015", ORG);
        queue.enqueueEvent(slot(replaced), "Pulcini 2015", ORG);
        release.countDown();
        drainer.join(10_000);

        // The blocked send counts one retry, yet the merge keeps both newer enqueues as queued,
        // giving two items.
        assertEquals(1, background.get().retries);
        assertEquals(2, queue.pendingCount());
        List<String> codes = new ArrayList<>();
        for (TeamSyncQueue.QueuedEvent event : queue.pendingEventUpserts()) {
            codes.add(event.slot.code);
            // The stale retry of the replaced operation is not brought back.
            assertEquals("queued", event.status);
        }
        assertTrue(codes.containsAll(Arrays.asList(added, replaced)));
        // After the first drain ends, its guard is released and a new drain runs.
        assertFalse(queue.drain(new AlbeTecApiClient(null), null).skipped);
    }

    private JSONArray stored() throws Exception {
        return new JSONArray(prefs.getString("sync.team.queue", "[]"));
    }
}
