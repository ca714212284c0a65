/*
 * Creates named, non-daemon, normal-priority threads for client pools. Each factory takes a pool
 * number from a counter shared by all instances and numbers its own threads from 1, which gives
 * names such as prefix-pool-2-thread-5.
 */
package com.garterel.domainsplice.httpclients

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class ClientThreadFactory(prefix: String) : ThreadFactory {
    companion object {
        private val poolNumber = AtomicInteger(1)
    }

    private val threadNumber = AtomicInteger(1)
    /**
     * Uses the security manager's thread group when one is installed, and otherwise the group of
     * the thread constructing the factory. The choice is fixed at construction.
     */
    private val group: ThreadGroup = run {
        val securityManager = System.getSecurityManager()
        if (securityManager != null) {
            securityManager.threadGroup
        } else {
            Thread.currentThread().threadGroup
        }
    }
    private val namePrefix = "$prefix-pool-${poolNumber.getAndIncrement()}-thread-"

    override fun newThread(runnable: Runnable): Thread {
        val thread = Thread(
            group, runnable, "$namePrefix${threadNumber.getAndIncrement()}", 0)
        // Set explicitly because new threads otherwise inherit the daemon status of the thread
        // that creates them, and non-daemon threads keep the JVM alive.
        thread.isDaemon = false
        thread.priority = Thread.NORM_PRIORITY
        return thread
    }
}
