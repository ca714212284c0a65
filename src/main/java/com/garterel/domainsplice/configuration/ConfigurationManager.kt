/*
 * Tracks the adapter configuration across collections by keeping a copy of the last applied
 * configuration file beside the current one. refresh must run first: it binds both files, parses
 * the previous copy if it exists, and parses the current file. configurationChanged,
 * groupTypesToDelete and groupTypesToAdd then compare the two states. For example, previous groups
 * {A, B} and current groups {B, C} give [A] to delete and [C] to add. updateConfigurationFile then
 * makes the current state the baseline.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.DomainSplicePaths
import com.garterel.domainsplice.configuration.customtrees.CustomCmdbSyncTree
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText

class ConfigurationManager(
    loggerFactory: AdapterLoggerFactory?,
    private val adapterConfigDefinition: AdapterConfiguration,
    private val previousConfigPath: String = DomainSplicePaths.PREVIOUS_CONFIG_FILE_PATH
) {
    private val logger = loggerFactory.makeLogger(javaClass.name)
    /**
     * These lateinit files are set only by refresh, so calling configurationIsNew,
     * configurationChanged or updateConfigurationFile before refresh throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var previousCollectionFile: File
    private lateinit var currentFile: File
    private var previousConfiguration: DomainSpliceConfiguration? = null
    internal var currentConfiguration: DomainSpliceConfiguration? = null

    fun configurationIsNew() = !previousCollectionFile.exists()

    fun configurationChanged(): Boolean {
        // The raw text is compared first. Identical text, or no previous copy, falls through to
        // the custom tree check, because trees are read from a directory rather than from the
        // config file.
        if (!configurationIsNew()) {
            val previousConfiguration = previousCollectionFile.readText()
            val currentConfiguration = currentFile.readText()

            if (previousConfiguration != currentConfiguration) {
                return true
            }
        }

        if (currentConfiguration?.cmdbSyncConfiguration?.customTreesEnabled != true) {
            return false
        }

        // If the previous configuration could not be parsed, this is null, so the comparison
        // reports a change unless the directory read also yields null.
        val oldCustomTrees = previousConfiguration?.cmdbSyncConfiguration?.customTrees
        val newCustomTrees = CustomCmdbSyncTree.readTreesFromDir(
            customTreeDirName = currentConfiguration?.cmdbSyncConfiguration?.customTreeDirName ?: "custom_trees"
        )

        return oldCustomTrees != newCustomTrees
    }

    /**
     * Find the group types that need to be deleted.
     */
    val groupTypesToDelete get() = previousConfiguration?.uniqueGroups()?.filter { oldGroup ->
        currentConfiguration?.uniqueGroups()?.contains(oldGroup) != true
    } ?: emptyList()

    /**
     * Find the group types that need to be added.
     */
    val groupTypesToAdd get() = currentConfiguration?.uniqueGroups()?.filter { newGroup ->
        previousConfiguration?.uniqueGroups()?.contains(newGroup) != true
    } ?: emptyList()

    fun updateConfigurationFile() {
        // Copies the current text so the next configurationChanged compares against it.
        previousCollectionFile.writeText(currentFile.readText())
        // The same object now serves as both previous and current, so the add and delete lists
        // stay empty until the next refresh.
        previousConfiguration = currentConfiguration
    }

    fun refresh() {
        previousCollectionFile = File(previousConfigPath)
        currentFile = File(adapterConfigDefinition.configFilePath)

        if (previousCollectionFile.exists()) {
            try {
                // A broken previous copy only disables group-type cleanup; exceptions other than
                // ConfigurationException are not caught here.
                previousConfiguration = DomainSpliceConfiguration.readFromFile(previousCollectionFile.absolutePath)
            } catch (e: ConfigurationException) {
                logger.warn("Previous configuration file could not be read. Pre-existing group types cannot be cleaned up.")
                previousConfiguration = null
            }
        }

        // Parse errors in the current file are not caught and propagate to the caller of refresh.
        currentConfiguration = DomainSpliceConfiguration.readFromFile((currentFile.absolutePath))
    }
}
