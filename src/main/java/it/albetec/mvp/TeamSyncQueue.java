/*
 * Keeps a persistent outbox of team sync operations as a JSON array in SharedPreferences, plus a
 * separate list of receipts for callups that were sent. The enqueue methods build a payload from a
 * Slot and replace any earlier operation of the same type for the same entity code, so only the
 * latest version waits. drain takes a snapshot and submits each due item through AlbeTecApiClient
 * outside the lock. It drops acknowledged items, parks HTTP 409 conflicts and schedules retries
 * with growing delays, then merges the results with whatever was enqueued meanwhile. Every load
 * and save of stored state runs under the static STATE_LOCK, which all instances share.
 */
package it.albetec.mvp;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeamSyncQueue {
    /**
     * Called synchronously by drain once per diagnostic event, with an ordered key/value map.
     * error is true for conflicts, for scheduled retries and for a completed drain that saw
     * conflicts; errorClass then holds HTTP_4XX or the value from classify. NONE discards
     * everything and replaces a null observer.
     */
    public interface Observer {
        void record(String event, Map<String, Object> data, boolean error, String errorClass);
        Observer NONE = (event, data, error, errorClass) -> {};
    }

    /**
     * Stored in each item's operationType field and matched by submit to pick the API call, so
     * renaming one makes submit reject items already stored under the old value.
     */
    public static final String EVENT_UPSERT = "TEAM_EVENT_UPSERT";
    public static final String CALLUP_DRAFT = "TEAM_CALLUP_DRAFT";
    public static final String CALLUP_SEND = "TEAM_CALLUP_SEND";

    /**
     * Preference keys whose string values hold the queue array and the receipt array.
     */
    private static final String QUEUE_KEY = "sync.team.queue";
    private static final String RECEIPTS_KEY = "sync.team.callup.receipts";
    /**
     * queued is set by enqueue, retry after a failure other than 409, and conflict after HTTP 409;
     * drain skips conflict items but keeps them stored.
     */
    private static final String STATUS_QUEUED = "queued";
    private static final String STATUS_RETRY = "retry";
    private static final String STATUS_CONFLICT = "conflict";
    /**
     * Both are static, so instances built over the same preferences never interleave a
     * load-modify-save, and at most one drain runs in the process.
     */
    private static final Object STATE_LOCK = new Object();
    private static final AtomicBoolean DRAINING = new AtomicBoolean(false);
    private final SharedPreferences preferences;

    /**
     * Counts from one drain: processed is the number of items actually submitted, not deferred or
     * conflict ones. pending is the stored queue length after the merge, deferred and conflict
     * items included; skipped is true when another drain was running, with every other count zero.
     */
    public static final class DrainResult {
        public final int processed;
        public final int acked;
        public final int pending;
        public final int conflicts;
        public final int retries;
        public final boolean skipped;

        DrainResult(int processed, int acked, int pending, int conflicts, int retries, boolean skipped) {
            this.processed = processed;
            this.acked = acked;
            this.pending = pending;
            this.conflicts = conflicts;
            this.retries = retries;
            this.skipped = skipped;
        }
    }

    /**
     * An event upsert still waiting in the queue, rebuilt from its stored payload; conflict is
     * true only when status is conflict.
     */
    public static final class QueuedEvent {
        public final Slot slot;
        public final String status;
        public final boolean conflict;

        QueuedEvent(Slot slot, String status, boolean conflict) {
            this.slot = slot;
            this.status = status;
            this.conflict = conflict;
        }
    }

    /**
     * Server response kept after a CALLUP_SEND was acknowledged, keyed by that operation's
     * clientOperationId, until acknowledgeCallupReceipt removes it.
     */
    public static final class CallupReceipt {
        public final String receiptId;
        public final JSONObject payload;
        public final JSONObject response;

        CallupReceipt(String receiptId, JSONObject payload, JSONObject response) {
            this.receiptId = receiptId;
            this.payload = payload;
            this.response = response;
        }
    }

    public TeamSyncQueue(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Returns false for a null slot or a code or label that is blank after trimming; otherwise
     * enqueue always returns true.
     */
    public boolean enqueueEvent(Slot slot, String teamName, String organizationCode) {
        if (slot == null || clean(slot.code).isEmpty() || clean(slot.label).isEmpty()) return false;
        return enqueue(EVENT_UPSERT, slot.code, basePayload(slot, teamName, organizationCode));
    }

    public boolean enqueueCallup(Slot slot, List<Player> recipients, String teamName, String organizationCode) {
        return enqueueCallup(CALLUP_SEND, slot, recipients, teamName, organizationCode);
    }

    public boolean enqueueCallupDraft(Slot slot, List<Player> recipients, String teamName, String organizationCode) {
        return enqueueCallup(CALLUP_DRAFT, slot, recipients, teamName, organizationCode);
    }

    /**
     * Needs at least one recipient but does not check the slot's code or label. Each recipient
     * keeps only number, trimmed name and registration id, which players() turns back into Player
     * objects at submit time.
     */
    private boolean enqueueCallup(String operationType, Slot slot, List<Player> recipients, String teamName, String organizationCode) {
        if (slot == null || recipients == null || recipients.isEmpty()) return false;
        JSONObject payload = basePayload(slot, teamName, organizationCode);
        JSONArray recipientArray = new JSONArray();
        for (Player player : recipients) {
            JSONObject recipient = new JSONObject();
            put(recipient, "playerNumber", player.number);
            put(recipient, "playerName", clean(player.displayName));
            put(recipient, "registrationId", clean(player.registrationId));
            recipientArray.put(recipient);
        }
        put(payload, "recipients", recipientArray);
        return enqueue(operationType, slot.code, payload);
    }

    /**
     * Submits due items in stored order; acknowledged items leave the queue, and failed ones stay
     * with updated attempt data.
     */
    public DrainResult drain(AlbeTecApiClient api, Observer observer) {
        if (observer == null) observer = Observer.NONE;
        // Only one drain may run at a time; concurrent callers just report the current depth.
        if (!DRAINING.compareAndSet(false, true)) {
            // The skipped path only reads the depth under the lock and leaves the queue untouched.
            int pending = pendingCount();
            observer.record("QUEUE_DRAIN_SKIPPED", data("queueDepth", pending), false, null);
            return new DrainResult(0, 0, pending, 0, 0, true);
        }
        try {
            JSONArray source;
            // The lock covers only the snapshot read, so enqueue and readers are not blocked
            // during network calls; changes made meanwhile are reconciled by mergeAndSave.
            synchronized (STATE_LOCK) {
                source = load(QUEUE_KEY);
            }
            JSONArray remaining = new JSONArray();
            // now is fixed for the whole pass: it drives deferral, operation age and retry times,
            // so an item falling due mid-pass waits for the next drain.
            long now = System.currentTimeMillis();
            int processed = 0;
            int acked = 0;
            int conflicts = 0;
            int retries = 0;
            observer.record("QUEUE_DRAIN_STARTED", data("queueDepth", source.length()), false, null);
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                // Non-object entries are never added to remaining, so the merge drops them.
                if (item == null) continue;
                long nextAttempt = item.optLong("nextAttemptAtMillis", 0L);
                // Deferred and conflict items go to remaining unchanged; drain never resubmits a
                // conflict item, and only an enqueue of the same type and entity replaces it.
                if (nextAttempt > now || STATUS_CONFLICT.equals(item.optString("status"))) {
                    if (nextAttempt > now) {
                        observer.record("SYNC_OPERATION_DEFERRED", data(
                            "attemptNumber", item.optInt("attemptCount", 0) + 1,
                            "operationAgeMs", age(item, now),
                            "retryDelayMs", Math.max(0L, nextAttempt - now)
                        ), false, null);
                    }
                    remaining.put(item);
                    continue;
                }
                processed++;
                // attemptCount holds failed attempts so far, so the first try is attempt 1.
                int attemptNumber = item.optInt("attemptCount", 0) + 1;
                long operationAge = age(item, now);
                observer.record("SYNC_ATTEMPT_STARTED", data(
                    "attemptNumber", attemptNumber,
                    "operationAgeMs", operationAge,
                    "queueDepth", source.length()
                ), false, null);
                try {
                    // submit throws on any failure; on success the item is left out of remaining,
                    // which makes the merge remove it.
                    AlbeTecApiClient.OperationAck ack = submit(api, item);
                    acked++;
                    // Only sends leave a receipt. The receipt is saved before the queue is, so if
                    // the process stops in between, the item stays queued and is submitted again
                    // with the same clientOperationId.
                    if (CALLUP_SEND.equals(item.optString("operationType"))) storeReceipt(item, ack.response);
                    observer.record("SYNC_OPERATION_ACKED", data(
                        "ackType", ack.type,
                        "attemptNumber", attemptNumber,
                        "httpStatus", ack.httpStatus,
                        "operationAgeMs", operationAge,
                        "operationKind", diagnosticKind(item.optString("operationType"))
                    ), false, null);
                } catch (Exception error) {
                    put(item, "attemptCount", attemptNumber);
                    String errorClass = classify(error);
                    // A conflict is recognised only by the message prefix HTTP 409; other 4xx such
                    // as HTTP 404 take the retry path, classified HTTP_4XX.
                    if (safeMessage(error).startsWith("HTTP 409")) {
                        put(item, "status", STATUS_CONFLICT);
                        conflicts++;
                        observer.record("SYNC_OPERATION_CONFLICT", data(
                            "attemptNumber", attemptNumber,
                            "errorClass", "HTTP_4XX",
                            "operationAgeMs", operationAge,
                            "operationKind", diagnosticKind(item.optString("operationType"))
                        ), true, "HTTP_4XX");
                    } else {
                        // Example: an item stored with attemptCount 2 fails, attemptNumber is 3,
                        // delay is 300000 and nextAttemptAtMillis becomes now + 300000.
                        long delay = retryDelay(attemptNumber);
                        put(item, "status", STATUS_RETRY);
                        put(item, "nextAttemptAtMillis", now + delay);
                        retries++;
                        observer.record("SYNC_RETRY_SCHEDULED", data(
                            "attemptNumber", attemptNumber,
                            "errorClass", errorClass,
                            "operationAgeMs", operationAge,
                            "operationKind", diagnosticKind(item.optString("operationType")),
                            "retryDelayMs", delay
                        ), true, errorClass);
                    }
                    // Both failure outcomes keep the item, which now carries its new attemptCount.
                    remaining.put(item);
                }
            }
            // mergeAndSave loads and saves without locking itself, so it must run inside
            // STATE_LOCK.
            synchronized (STATE_LOCK) { mergeAndSave(source, remaining); }
            // Read after the save, so the count includes items enqueued during the pass.
            int pending = pendingCount();
            observer.record("QUEUE_DRAIN_COMPLETED", data(
                "ackedCount", acked,
                "conflictCount", conflicts,
                "processedCount", processed,
                "queueDepth", pending,
                "retryCount", retries
            ), conflicts > 0, conflicts > 0 ? "HTTP_4XX" : null);
            return new DrainResult(processed, acked, pending, conflicts, retries, false);
        } finally {
            // Clears the flag even when the api or the observer throws, so later drains are not
            // skipped for good.
            DRAINING.set(false);
        }
    }

    /**
     * Counts every stored item, including deferred and conflict ones.
     */
    public int pendingCount() {
        synchronized (STATE_LOCK) {
            return load(QUEUE_KEY).length();
        }
    }

    public int conflictCount() {
        synchronized (STATE_LOCK) {
            JSONArray queue = load(QUEUE_KEY);
            int count = 0;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item != null && STATUS_CONFLICT.equals(item.optString("status"))) count++;
            }
            return count;
        }
    }

    /**
     * Keeps queue order; items without an event object or with a blank code or label are left out.
     */
    public List<QueuedEvent> pendingEventUpserts() {
        synchronized (STATE_LOCK) {
            JSONArray queue = load(QUEUE_KEY);
            ArrayList<QueuedEvent> result = new ArrayList<>();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item == null || !EVENT_UPSERT.equals(item.optString("operationType"))) continue;
                JSONObject payload = item.optJSONObject("payload");
                JSONObject event = payload == null ? null : payload.optJSONObject("event");
                if (event == null) continue;
                Slot slot = slot(event);
                if (clean(slot.code).isEmpty() || clean(slot.label).isEmpty()) continue;
                String status = clean(item.optString("status"));
                result.add(new QueuedEvent(slot, status, STATUS_CONFLICT.equals(status)));
            }
            return result;
        }
    }

    /**
     * Receipts lacking payload or response are not returned but stay stored.
     */
    public List<CallupReceipt> pendingCallupReceipts() {
        synchronized (STATE_LOCK) {
            JSONArray receipts = load(RECEIPTS_KEY);
            ArrayList<CallupReceipt> result = new ArrayList<>();
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.optJSONObject(i);
                if (receipt == null) continue;
                JSONObject payload = receipt.optJSONObject("payload");
                JSONObject response = receipt.optJSONObject("response");
                if (payload != null && response != null) result.add(new CallupReceipt(receipt.optString("receiptId"), payload, response));
            }
            return result;
        }
    }

    /**
     * The id is trimmed before matching. Every receipt with that id is removed, non-object entries
     * are dropped, and the list is rewritten even when nothing matches.
     */
    public void acknowledgeCallupReceipt(String receiptId) {
        synchronized (STATE_LOCK) {
            JSONArray receipts = load(RECEIPTS_KEY);
            JSONArray next = new JSONArray();
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.optJSONObject(i);
                if (receipt != null && !clean(receiptId).equals(receipt.optString("receiptId"))) next.put(receipt);
            }
            save(RECEIPTS_KEY, next);
        }
    }

    /**
     * Last write wins per type and entity: enqueueing EVENT_UPSERT for code A1 twice leaves one
     * item, with the second payload and a fresh id, at the end of the queue. It restarts at
     * attempt 0 with any earlier retry or conflict state lost.
     */
    private boolean enqueue(String operationType, String entityCode, JSONObject payload) {
        synchronized (STATE_LOCK) {
            JSONArray queue = load(QUEUE_KEY);
            JSONArray next = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject existing = queue.optJSONObject(i);
                if (existing == null) continue;
                if (operationType.equals(existing.optString("operationType"))
                        && clean(entityCode).equals(existing.optString("entityKey"))) continue;
                next.put(existing);
            }
            long now = System.currentTimeMillis();
            JSONObject operation = new JSONObject();
            // A fresh id per enqueue is what mergeAndSave uses to tell items apart; submit sends
            // it to the API, and it becomes the receipt id.
            put(operation, "clientOperationId", UUID.randomUUID().toString());
            put(operation, "operationType", operationType);
            put(operation, "entityKey", clean(entityCode));
            put(operation, "payload", payload);
            put(operation, "createdAtMillis", now);
            put(operation, "attemptCount", 0);
            // Due at once, so the next drain submits it.
            put(operation, "nextAttemptAtMillis", now);
            put(operation, "status", STATUS_QUEUED);
            next.put(operation);
            save(QUEUE_KEY, next);
        }
        return true;
    }

    /**
     * All three types need payload.event, and getJSONObject throws when it is absent; drain then
     * classifies the failure TECHNICAL_ERROR and schedules a retry.
     */
    private AlbeTecApiClient.OperationAck submit(AlbeTecApiClient api, JSONObject item) throws Exception {
        String clientId = item.optString("clientOperationId");
        JSONObject payload = item.getJSONObject("payload");
        Slot slot = slot(payload.getJSONObject("event"));
        String teamName = payload.optString("teamName");
        String organizationCode = payload.optString("organizationCode");
        if (EVENT_UPSERT.equals(item.optString("operationType"))) {
            return api.createEventOperation(clientId, slot, teamName, organizationCode);
        }
        if (CALLUP_DRAFT.equals(item.optString("operationType"))) {
            return api.saveCallupDraftOperation(
                clientId, slot, players(payload.optJSONArray("recipients")), teamName, organizationCode
            );
        }
        if (CALLUP_SEND.equals(item.optString("operationType"))) {
            return api.createCallupOperation(
                clientId, slot, players(payload.optJSONArray("recipients")), teamName, organizationCode
            );
        }
        // An unknown type is retried by drain like any technical error.
        throw new IllegalStateException("Unsupported queued operation");
    }

    /**
     * Every string is trimmed with null turned into an empty string, and teamName goes into both
     * the event and the outer payload. slot() reads these event keys back, so the two must use the
     * same keys.
     */
    static JSONObject basePayload(Slot slot, String teamName, String organizationCode) {
        JSONObject event = new JSONObject();
        put(event, "code", clean(slot.code));
        put(event, "teamId", clean(slot.teamId));
        put(event, "label", clean(slot.label));
        put(event, "date", clean(slot.dateLabel));
        put(event, "day", clean(slot.dayLabel));
        put(event, "time", clean(slot.timeLabel));
        put(event, "court", clean(slot.court));
        put(event, "type", clean(slot.eventType));
        put(event, "latitude", clean(slot.latitude));
        put(event, "longitude", clean(slot.longitude));
        put(event, "opponentName", clean(slot.opponentName));
        put(event, "notes", clean(slot.notes));
        put(event, "teamName", clean(teamName));
        JSONObject payload = new JSONObject();
        put(payload, "teamName", clean(teamName));
        put(payload, "organizationCode", clean(organizationCode));
        put(payload, "teamId", clean(slot.teamId));
        put(payload, "event", event);
        return payload;
    }

    /**
     * Missing keys become empty strings; the argument order follows the Slot constructor.
     */
    private Slot slot(JSONObject event) {
        return new Slot(
            event.optString("code"), event.optString("label"), event.optString("date"), event.optString("day"),
            event.optString("time"), event.optString("court"), event.optString("type"),
            event.optString("latitude"), event.optString("longitude"), event.optString("teamId"),
            event.optString("teamName"), event.optString("opponentName"), event.optString("notes")
        );
    }

    /**
     * A missing playerNumber becomes 0; each Player gets an empty fourth string and a new empty
     * map.
     */
    private List<Player> players(JSONArray source) {
        ArrayList<Player> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject recipient = source.optJSONObject(i);
            if (recipient == null) continue;
            result.add(new Player(recipient.optInt("playerNumber"), recipient.optString("registrationId"), recipient.optString("playerName"), "", new LinkedHashMap<>()));
        }
        return result;
    }

    /**
     * Appended without checking for an existing receipt with the same id; acknowledgeCallupReceipt
     * removes all entries that share an id.
     */
    private void storeReceipt(JSONObject operation, JSONObject response) {
        synchronized (STATE_LOCK) {
            JSONArray receipts = load(RECEIPTS_KEY);
            JSONObject receipt = new JSONObject();
            put(receipt, "receiptId", operation.optString("clientOperationId"));
            put(receipt, "payload", operation.optJSONObject("payload"));
            put(receipt, "response", response);
            receipts.put(receipt);
            save(RECEIPTS_KEY, receipts);
        }
    }

    // Keeps unfinished items that are still stored and appends items enqueued while the drain ran.
    private void mergeAndSave(JSONArray snapshot, JSONArray remaining) {
        // Example: snapshot [A, B], A acked, B failed, so remaining is [B']; C is enqueued during
        // the pass, so latest is [A, B, C] and the result is [B', C]. If an enqueue replaced B
        // during the pass, latest lacks B's id, so B' is dropped and the new item kept.
        JSONArray latest = load(QUEUE_KEY);
        Map<String, JSONObject> before = index(snapshot);
        Map<String, JSONObject> after = index(remaining);
        Map<String, JSONObject> latestIndex = index(latest);
        JSONArray merged = new JSONArray();
        // Unfinished items come first, in their updated form and in pass order; acked items are
        // absent from remaining and disappear.
        for (Map.Entry<String, JSONObject> entry : after.entrySet()) {
            if (latestIndex.containsKey(entry.getKey())) merged.put(entry.getValue());
        }
        // Anything whose id was not in the snapshot was enqueued during the pass.
        for (Map.Entry<String, JSONObject> entry : latestIndex.entrySet()) {
            if (!before.containsKey(entry.getKey())) merged.put(entry.getValue());
        }
        save(QUEUE_KEY, merged);
    }

    /**
     * Items without a clientOperationId are left out and so lost in a merge; for a duplicate id
     * the last object wins but keeps the first position.
     */
    private Map<String, JSONObject> index(JSONArray queue) {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && !item.optString("clientOperationId").isEmpty()) {
                result.put(item.optString("clientOperationId"), item);
            }
        }
        return result;
    }

    /**
     * A missing key reads as an empty array, and so does unparseable stored text, which the next
     * save then overwrites.
     */
    private JSONArray load(String key) {
        try { return new JSONArray(preferences.getString(key, "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * commit writes synchronously, so the state is stored before the method returns.
     */
    private void save(String key, JSONArray value) {
        preferences.edit().putString(key, value.toString()).commit();
    }

    /**
     * The delay grows with the attempt number: 1 gives 30 s, 2 gives 2 min, 3 gives 5 min, and 4
     * or more gives 15 min.
     */
    private long retryDelay(int attempts) {
        if (attempts <= 1) return 30_000L;
        if (attempts == 2) return 120_000L;
        if (attempts == 3) return 300_000L;
        return 900_000L;
    }

    /**
     * A missing createdAtMillis defaults to now and yields 0; a negative difference is clamped to
     * 0.
     */
    private long age(JSONObject item, long now) {
        return Math.max(0L, now - item.optLong("createdAtMillis", now));
    }

    /**
     * SocketTimeoutException is an IOException, so it must be tested first. After that the message
     * prefix decides: HTTP 503 gives HTTP_5XX, HTTP 302 gives HTTP_OTHER, and anything else
     * TECHNICAL_ERROR.
     */
    public static String classify(Exception error) {
        if (error instanceof SocketTimeoutException) return "NETWORK_TIMEOUT";
        if (error instanceof IOException) return "NETWORK_IO";
        String message = safeMessage(error);
        if (message.startsWith("HTTP 4")) return "HTTP_4XX";
        if (message.startsWith("HTTP 5")) return "HTTP_5XX";
        if (message.startsWith("HTTP ")) return "HTTP_OTHER";
        return "TECHNICAL_ERROR";
    }

    private static String safeMessage(Exception error) {
        String message = error == null ? "" : error.getMessage();
        return message == null ? "" : message;
    }

    /**
     * Any type other than the two callup types is reported as EVENT.
     */
    private String diagnosticKind(String operationType) {
        return CALLUP_SEND.equals(operationType) || CALLUP_DRAFT.equals(operationType)
            ? "CALLUP" : "EVENT";
    }

    /**
     * Takes alternating keys and values, keeping their order; a trailing unpaired value is
     * dropped.
     */
    private Map<String, Object> data(Object... values) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]);
        return result;
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * A JSONException is swallowed, so the key is simply not set.
     */
    private static void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); } catch (Exception ignored) {}
    }
}
