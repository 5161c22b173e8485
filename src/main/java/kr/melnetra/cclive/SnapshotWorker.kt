/*
 * Background job that downloads a full snapshot through Api and passes the JSON to
 * LiveClient.applySnapshotJson. ensure schedules it periodically under one unique name, runOnce
 * queues a single immediate run under a second name, and cancel removes only the periodic one.
 * Both requests wait for a connected network before running.
 */
package kr.melnetra.cclive

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * 정적 스냅샷 — 약 15분마다 스냅샷 전량을 받아 반영한다.
 */
class SnapshotWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // While unpaired, the job reports success so WorkManager does not keep retrying it.
        if (!Prefs.paired(ctx)) return Result.success()
        return try {
            val json = Api(ctx).snapshot()
            LiveClient.applySnapshotJson(ctx, json)
            Result.success()
        } catch (_: Throwable) {
            // Any thrown error asks WorkManager to run the job again later under its backoff
            // policy.
            Result.retry()
        }
    }

    companion object {
        private const val NAME = "snapshot-15m"

        fun ensure(context: Context) {
            val req = PeriodicWorkRequestBuilder<SnapshotWorker>(Config.WIDGET_WORK_MINUTES, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an existing schedule untouched, so calling ensure repeatedly does not
            // reset its timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        /** 위젯 ↻ 등에서 즉시 1회 실행한다. */
        fun runOnce(context: Context) {
            val req = OneTimeWorkRequestBuilder<SnapshotWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // REPLACE cancels a manual run that is still pending, so repeated taps leave only one
            // run queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "snapshot-now", ExistingWorkPolicy.REPLACE, req
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }
    }
}
