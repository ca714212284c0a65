/*
 * Records in a shared properties file which ServiceNow adapter instance is primary, so that only
 * one runs at a time. Each public call holds a one-permit semaphore, reloads the file, runs its
 * change and writes the file back. The first instance to call isPrimary claims the slot. The slot
 * stays taken until that same instance calls removeIfPrimary.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.DomainSplicePaths
import com.integrien.alive.common.adapter3.config.ResourceConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties
import java.util.concurrent.Semaphore

object AdapterInstanceManager {

    private val FILE = DomainSplicePaths.WORK_PATH + "CurrentAdapterInstance.properties"
    private val DESCRIPTION = "Contains the ID of the running ServiceNow Adapter Instance. " +
            "Only one ServiceNow Adapter Instance can be run at the same time."
    private val PRIMARY_AI_KEY = "PrimaryAdapterInstance"

    private val properties = Properties()

    private val lock = Semaphore(1)

    /**
     * Creates the file, with no primary key, the first time the object is used.
     */
    init {
        if (!File(FILE).exists()) {
            write()
        }
    }

    /**
     * Reloading before the block and storing after it keeps the file as the shared record between
     * calls. Within this process the semaphore runs the blocks one at a time.
     */
    private fun <T> criticalSection(block: () -> T): T {
        lock.acquire()
        read()
        val ret = block()
        write()
        lock.release()
        return ret
    }

    /**
     * Checks if the provided ResourceConfig is the same as the one that is
     * currently running. If not running, then assigns the provided ResourceConfig
     * as the running one and returns true.
     */
    fun isPrimary(adapterInstanceResource: ResourceConfig): Boolean = criticalSection {
        val primary = properties.getProperty(PRIMARY_AI_KEY)
        // An empty or missing value means the slot is free. Example: A claims it, B then gets
        // false, A's removal blanks it, and B's next call returns true.
        if (primary.isNullOrBlank()) {
            properties.setProperty(PRIMARY_AI_KEY, adapterInstanceResource.resourceId.toString())
        }
        properties.getProperty(PRIMARY_AI_KEY) == adapterInstanceResource.resourceId.toString()
    }

    fun removeIfPrimary(adapterInstanceResource: ResourceConfig) = criticalSection {
        if (properties.getProperty(PRIMARY_AI_KEY) == adapterInstanceResource.resourceId.toString()) {
            // Blanking rather than removing the key keeps it in the file. The isNullOrBlank check
            // treats a blank value as free.
            properties.setProperty(PRIMARY_AI_KEY, "")
        }
    }

    private fun write() {
        try {
            FileOutputStream(FILE).use { output -> properties.store(output, DESCRIPTION) }
        } catch(e: IOException) {
        }
    }

    private fun read() {
        try {
            FileInputStream(FILE).use { input -> properties.load(input) }
        } catch(e: IOException) {}
    }

}
