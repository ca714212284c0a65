package com.garterel.domainsplice.collection

import com.garterel.domainsplice.DomainSplicePaths
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Handles Reading, Storage, and Writing of a list of the Managed CIs to a file.
 */
object ManagedCisFile {
    private val file = File("${DomainSplicePaths.WORK_PATH}/managed_cis.txt")

    /**
     * List of SysIds that exist in the file
     */
    private var existingCis: Set<String> = emptySet()

    /**
     * List of new CI SysIds to be added to the existing list.
     */
    private val cisToAdd = mutableSetOf<String>()

    /**
     * List of SysIds to remove from the existing list.
     */
    private val cisToRemove = mutableSetOf<String>()

    private val mutex = Mutex()

    /**
     * Queued only; neither managedCis nor ciIsManaged sees this id until write() runs.
     */
    fun addCiBySysId(id: String) {
        cisToAdd.add(id)
    }

    fun addNewCis(serviceNowResources: Collection<ServiceNowResource>) {
        cisToAdd.addAll(serviceNowResources.map { it.sysId })
    }

    fun removeCis(deletedSysIds: Collection<String>) {
        cisToRemove.addAll(deletedSysIds)
    }

    /**
     * Reflects the file as of the last read() or write(), so ids queued since then are not
     * included.
     */
    val managedCis: Set<String> get() {
        return existingCis
    }

    fun ciIsManaged(serviceNowResource: ServiceNowResource): Boolean {
        return existingCis.contains(serviceNowResource.sysId)
    }

    /**
     * Reads the existing list of CIs from the file.
     */
    fun read(): Set<String> {
        return runBlocking {
            mutex.withLock {
                refreshFile()
                existingCis
            }
        }
    }

    /**
     * Updates the file concatenating the added new SysIds, and removing the ones marked for removal.
     */
    fun write() {
        runBlocking {
            mutex.withLock {
                // Removal wins, so an id both queued for adding and marked for removal is left
                // out. Blank ids are dropped.
                val updatedSysIdList = existingCis
                        .plus(cisToAdd)
                        .filter { !cisToRemove.contains(it) }
                        .filterNot { it.isBlank() }

                file.writeText(updatedSysIdList.joinToString(","))

                // Cleared so the next write() does not apply the same changes again.
                cisToAdd.clear()
                cisToRemove.clear()
            }
            // Called after withLock returns because read() takes the same non-reentrant mutex.
            read()
        }
    }

    private fun refreshFile() {
        existingCis = if (file.exists()) {
            // Example: "a,b" gives {"a", "b"}, and an empty file gives {}.
            file.readText().split(",").filterNot { it.isBlank() }.toSet()
        } else emptySet()
    }
}
