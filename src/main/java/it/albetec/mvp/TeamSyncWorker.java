/*
 * Runs TeamSyncQueue.drain in the background through WorkManager once a network is connected, and
 * maps the drain's counts onto a work result and a diagnostics operation. enqueue schedules one
 * uniquely named one-shot request. doWork builds the queue, the API client and the diagnostics
 * from the shared preferences file and forwards every queue event to TeamDiagnostics.
 */
package it.albetec.mvp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.albetec.mvp.diagnostics.TeamDiagnostics;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class TeamSyncWorker extends Worker {
    private static final String WORK_NAME = "albetec-team-product-sync";
    /**
     * The queue is read from this preferences file, so operations stored in any other file are
     * never drained here.
     */
    private static final String PREFS_NAME = "albetec_mvp";

    public TeamSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * With KEEP, a request under this name that is still pending or running makes new calls
     * no-ops, so repeated calls never stack; the 30 s exponential backoff applies when doWork
     * returns retry.
     */
    public static void enqueue(Context context) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TeamSyncWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        WorkManager.getInstance(context.getApplicationContext())
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        SharedPreferences preferences = getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        TeamSyncQueue queue = new TeamSyncQueue(preferences);
        // An empty queue succeeds without opening a diagnostics operation.
        if (queue.pendingCount() == 0) return Result.success();
        RosterLocalStore store = new RosterLocalStore(preferences);
        TeamDiagnostics diagnostics = TeamDiagnostics.get(getApplicationContext());
        TeamDiagnostics.Operation operation = diagnostics.begin("SYNC");
        // If another drain is running, the result is skipped, and any stored items lead to a retry
        // below.
        TeamSyncQueue.DrainResult result = queue.drain(new AlbeTecApiClient(store.appSessionToken()), (event, data, hadFault, errorClass) ->
            diagnostics.recordSyncEvent(operation, event, data, hadFault, errorClass)
        );
        // Conflicts found in this pass end the work with failure, so WorkManager does not rerun
        // it.
        if (result.conflicts > 0) {
            diagnostics.fail(operation, new Exception("HTTP 409"));
            return Result.failure();
        }
        if (result.retries > 0) diagnostics.fail(operation, new IOException("team sync retry"));
        else diagnostics.complete(operation);
        // pending counts deferred items and conflicts kept from earlier passes, so any stored item
        // leads to a retry with backoff.
        return result.pending > 0 ? Result.retry() : Result.success();
    }
}
