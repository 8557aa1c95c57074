/*
 * Stand-in for androidx.work (not served here), with only the members the rotation code calls:
 * an enqueued worker runs off the main thread, and again after a backoff, doubling from 30 s up
 * to 5 h, each time it answers retry.
 */
package androidx.work

import android.content.Context
import android.util.Log
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs each enqueued worker on one daemon thread, rerunning it after a doubling backoff while it
 * answers retry; unlike androidx.work, which stores enqueued work and runs it after the app
 * process restarts, work here is held only in memory and is lost when the process ends.
 */
class WorkerParameters

abstract class ListenableWorker(appContext: Context, params: WorkerParameters) {
    val applicationContext: Context = appContext

    sealed class Result {
        object Success : Result()
        object Retry : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success

            @JvmStatic
            fun retry(): Result = Retry
        }
    }
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
}

class OneTimeWorkRequest private constructor(val workerClass: Class<out CoroutineWorker>) {
    companion object {
        @JvmStatic
        fun from(workerClass: Class<out CoroutineWorker>) = OneTimeWorkRequest(workerClass)
    }
}

class WorkManager private constructor(private val context: Context) {

    fun enqueue(request: OneTimeWorkRequest) = run(request, 0)

    private fun run(request: OneTimeWorkRequest, attempt: Int) {
        val delayMs = if (attempt == 0) 0L else minOf(BACKOFF_MS shl minOf(attempt - 1, 20), MAX_BACKOFF_MS)
        executor.schedule({
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters())
            val result = runBlocking { worker.doWork() }
            Log.i(TAG, "${request.workerClass.simpleName} attempt $attempt: $result")
            if (result == ListenableWorker.Result.retry()) run(request, attempt + 1)
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val TAG = "WorkManager"
        private const val BACKOFF_MS = 30_000L
        private const val MAX_BACKOFF_MS = 5 * 60 * 60_000L
        private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, TAG).apply { isDaemon = true } }

        @JvmStatic
        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }
}
