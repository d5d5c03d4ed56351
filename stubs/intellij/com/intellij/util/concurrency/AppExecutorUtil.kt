/* Stand-in for the IntelliJ Platform: the application's thread pools (daemon threads). */
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object AppExecutorUtil {
    private val pool = Executors.newCachedThreadPool(threads("ApplicationImpl pooled thread"))
    /**
     * Tasks run on these four threads; the platform's scheduler hands each due task to its
     * application pool.
     */
    private val scheduled = Executors.newScheduledThreadPool(4, threads("Periodic tasks thread"))

    @JvmStatic fun getAppExecutorService(): ExecutorService = pool

    @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled

    @JvmStatic
    fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
        ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, LinkedBlockingQueue(), threads(name))
            .apply { allowCoreThreadTimeOut(true) }

    private fun threads(name: String) = ThreadFactory { Thread(it, name).apply { isDaemon = true } }
}
