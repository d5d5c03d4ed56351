/*
 * Ships every task when a session closes, against one shared deadline. run() snapshots all tasks
 * first; then a fixed worker pool handles each one. A task is skipped if unchanged and cancelled
 * if proceed() refuses. Otherwise its full check runs on a separate cached pool, with whatever
 * time is left before the cutoff, and the bare snapshot is sent if that check times out, throws or
 * returns false. Outcomes collect in a concurrent map that is read only after every worker future
 * has been awaited.
 */
package app.brinerix.intellij.timed

import java.time.Duration
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Auto-submit on finish: when the session closes, submit every task. Each task runs through the per-task
 * [fullCheckAndSend], with the whole batch racing [cutoff] (the timer's end): each task gets what's left of
 * that one shared deadline, and a task that runs out of it falls back to sending its snapshot unanalysed.
 * Tasks [unchanged] since their last submit are never sent. The caller injects both the closures and the cutoff.
 */
class SessionAutoSubmit<T, S>(
    private val localNow: () -> Instant,
    private val snapshot: (T) -> S,
    /** Inspect-then-send for one task; it should stop its work once the [Cancel] the runner supplies fires. */
    private val fullCheckAndSend: (T, S, Cancel) -> Boolean,
    /** Send with no inspection pass. */
    private val sendSnapshotOnly: (T, S) -> Unit,
    /** True when the task matches what was already submitted — re-submitting it would only produce a duplicate. */
    private val unchanged: (T, S) -> Boolean = { _, _ -> false },
    /** Checked before each task is sent: false marks it cancelled, so not even a snapshot is sent. */
    private val proceed: () -> Boolean = { true },
    /** A task with no more than this on the clock goes straight to [sendSnapshotOnly] — too little time to matter. */
    private val minBudget: Duration = Duration.ofSeconds(3),
    /** How many tasks analyse/send concurrently. */
    private val parallel: Int = 2,
) {
    /** How one task left the queue. */
    enum class How { FULL, SNAPSHOT, SKIPPED, CANCELLED }

    /**
     * The cancel signal [fullCheckAndSend] observes: the runner fires it when the check runs past its budget,
     * running every hook registered with [onCancel].
     */
    class Cancel {
        /**
         * Volatile so the check thread polling this flag sees the runner's write.
         */
        @Volatile
        var cancelled = false
            private set

        /**
         * Shares the lock with onCancel, so a hook is either already listed when cancel runs or
         * sees cancelled and fires at once; none is missed.
         */
        @Synchronized
        fun cancel() {
            cancelled = true
            // Each hook is wrapped, so one that throws does not stop the later ones.
            hooks.forEach { runCatching { it() } }
        }

        /** Fired when the task is cancelled — immediately if it already is, so a hook registered late never leaks. */
        @Synchronized
        fun onCancel(hook: () -> Unit) {
            // A late hook runs on the registering thread while the lock is held, and its
            // exceptions reach that caller.
            if (cancelled) hook() else hooks += hook
        }

        private val hooks = mutableListOf<() -> Unit>()
    }

    /**
     * Submit [tasks], racing a shared [cutoff]. Blocks the calling thread until every task resolves, so it
     * must not run on the EDT. Returns each task's [How] (absent = its worker failed).
     */
    /** Convenience for callers whose cutoff is already fixed. */
    fun run(tasks: List<T>, cutoff: Instant): Map<T, How> = run(tasks) { cutoff }

    // Outcomes are keyed by task, so duplicate tasks collapse into one entry.
    fun run(tasks: List<T>, cutoff: () -> Instant): Map<T, How> {
        // Frozen at closing — later edits never change what ships.
        val frozen = tasks.map { it to snapshot(it) }
        val outcome = ConcurrentHashMap<T, How>()
        // A parallel value of zero or less becomes one worker. The threads are daemons, so they
        // never keep the JVM alive.
        val workers = Executors.newFixedThreadPool(parallel.coerceAtLeast(1)) { Thread(it, "brinerix-session-submit").apply { isDaemon = true } }
        // Where the full checks actually run — off the workers. Cached, so a check that outlives its budget never
        // keeps a later check from getting a thread.
        val checks = Executors.newCachedThreadPool { Thread(it, "brinerix-session-check").apply { isDaemon = true } }
        try {
            // Each task analyses and sends on a worker; run() waits for all of them.
            val futures = frozen.map { (task, snap) ->
                workers.submit {
                    val how = when {
                        unchanged(task, snap) -> How.SKIPPED
                        // Re-checked per task: the slot may have been cancelled or closed meanwhile — nothing ships then.
                        !proceed() -> How.CANCELLED
                        // Full check while enough time is left, otherwise (or on no verdict) ship the snapshot unanalysed.
                        else -> {
                            // The cutoff is re-read per task, so a moved deadline applies to tasks
                            // not yet started. With 10 s left and the default 3 s minBudget, the
                            // check gets 10 s; with 2.5 s left, only the snapshot is sent.
                            val remaining = Duration.between(localNow(), cutoff())
                            // Short-circuits, so tryFull never runs with a budget at or below
                            // minBudget.
                            val full = remaining > minBudget && tryFull(checks, task, snap, remaining)
                            // A failed send throws out of the worker, so the task has no outcome.
                            if (!full) sendSnapshotOnly(task, snap)
                            if (full) How.FULL else How.SNAPSHOT
                        }
                    }
                    // Reached only if nothing above threw; otherwise the task has no outcome
                    // entry.
                    outcome[task] = how
                }
            }
            // Wait for every task; one that throws simply has no outcome.
            futures.forEach { runCatching { it.get() } }
        } finally {
            workers.shutdownNow()
            // Checks that timed out may still be running here; shutdownNow interrupts them.
            checks.shutdownNow()
        }

        // Keeps the input order of the tasks that have outcomes.
        return tasks.filter { outcome.containsKey(it) }.associateWith { outcome.getValue(it) }
    }

    /** Run the full check on a dedicated thread for at most [budget]; false = no verdict came in time (the caller sends the snapshot instead). */
    private fun tryFull(pool: ExecutorService, task: T, snap: S, budget: Duration): Boolean {
        val cancel = Cancel()
        val future = pool.submit(Callable { fullCheckAndSend(task, snap, cancel) })
        return try {
            // Returns the check's own verdict, so a false from the check also leads to the
            // snapshot.
            future.get(budget.toMillis(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            cancel.cancel() // tells the check to stop its own work
            // Interrupts the check thread in addition to the cooperative Cancel signal.
            future.cancel(true)
            false
        } catch (e: ExecutionException) {
            false // the check threw: treat it as no verdict
        }
    }
}
