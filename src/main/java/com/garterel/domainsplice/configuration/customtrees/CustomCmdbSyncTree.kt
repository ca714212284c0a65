/*
 * Loads custom CMDB sync trees from JSON files in a custom tree directory and prepares them for
 * syncing. readTreesFromDir picks the first acceptable parent whose tree subdirectory exists and
 * is non-empty, then passes each entry to readCustomTree, which turns every file or JSON failure
 * into a CmdbSyncConfigurationException. Parsing goes through CustomCmdbSyncTreeDeserializer by
 * way of the class annotation. Loaded trees are initialized with ServiceNow metadata and relation
 * types and validated; both steps delegate to each CustomSyncClass and wrap class-level errors
 * with the tree name.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.garterel.domainsplice.DomainSplicePaths
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.helpers.mapRelationTypeBySysId
import com.garterel.domainsplice.configuration.CmdbSyncConfigurationException
import com.garterel.domainsplice.configuration.CmdbSyncCustomClassConfigurationException
import com.garterel.domainsplice.configuration.CmdbSyncCustomTreeConfigurationException
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * CMDB sync tree that is read from a custom tree file.
 */
@JsonDeserialize(using = CustomCmdbSyncTreeDeserializer::class)
internal class CustomCmdbSyncTree(
    treeName: String,
    syncClasses: List<CustomSyncClass>
) : CmdbSyncTree(treeName = treeName, syncClasses = syncClasses, discoverySettings = null) {

    /**
     * Gives every sync class the same ServiceNow metadata map, keyed by ServiceNow class name, and
     * the same relation-type map, so each class is initialized against the same shared lookups.
     */
    suspend fun initialize(
        serviceNowClient: ServiceNowClient,
        classToSuperClass: Map<String, String>,
        logger: SimpleLogger?
    ) {
        // We do this to cache remote metadata to only reach out once per remote class
        val metadataByClass = syncClasses
            .associate { it.resourceType.serviceNow to serviceNowClient.getMetadataForClass(it.resourceType.serviceNow) }

        // Fetched once up front and shared by all sync classes.
        val sysIdRelationshipType = serviceNowClient.mapRelationTypeBySysId(logger)
        // Only the class loop is guarded, so failures from the metadata fetch or relation-type
        // mapping propagate unwrapped.
        try {
            syncClasses.forEach {
                // Entries that are not CustomSyncClass are skipped silently here, whereas validate
                // rejects them.
                if (it is CustomSyncClass) {
                    it.initialize(this, metadataByClass, sysIdRelationshipType, classToSuperClass, logger)
                }
            }
        } catch (ex: CmdbSyncCustomClassConfigurationException) {
            // The first failing class stops the loop, leaving later classes uninitialized.
            throw CmdbSyncCustomTreeConfigurationException(treeName, ex)
        }
    }

    /**
     * Performs validation of the tree, calling validation on the child sync classes.
     */
    suspend fun validate(
        vROpsClient: VROpsClient,
        serviceNowClient: ServiceNowClient,
        logger: SimpleLogger?
    ) {
        // Classes are validated in list order and the first failure ends validation.
        syncClasses.forEach {
            if (it is CustomSyncClass) {
                try {
                    it.validate(vROpsClient, serviceNowClient, logger)
                } catch (ex: CmdbSyncCustomClassConfigurationException) {
                    throw CmdbSyncCustomTreeConfigurationException(treeName, ex)
                }
            } else {
                // This error carries no tree name, unlike the wrapped class errors.
                throw CmdbSyncConfigurationException("Sync class for ${it.resourceType} is not a valid CustomSyncClass.")
            }
        }
    }

    /**
     * Two custom trees are equal when their tree names and sync classes are equal
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CustomCmdbSyncTree) {
            return false
        }
        // Delegates to each sync class's own equals for the list comparison.
        return other.treeName == treeName && other.syncClasses == syncClasses
    }

    /**
     * Collection of utility functions for working with trees
     */
    companion object {

        /**
         * Reads a list of [CustomCmdbSyncTree]s from the trees directory
         */
        fun readTreesFromDir(acceptableParentDirs: List<String> = listOf(DomainSplicePaths.WORK_PATH), customTreeDirName: String = "custom_trees"): List<CustomCmdbSyncTree> {
            // With parents [A, B], where A/custom_trees is missing and B/custom_trees holds one
            // file, B is chosen; an empty directory counts as absent, as does a null list()
            // result.
            val parentDir = acceptableParentDirs.firstOrNull {dir ->
                File(dir + File.separator + customTreeDirName).let {
                    it.exists() && it.isDirectory && it.list()?.isNotEmpty() == true
                }
            } ?: throw CmdbSyncConfigurationException("Could not find the '$customTreeDirName' directory in 'work' or the directory did not contain any trees. Either disable custom trees or move the trees to the expected path.")
            val customTreeDir = File(parentDir + File.separator + customTreeDirName)
            // readCustomTree never returns null, so mapNotNull keeps every parsed tree.
            val treeFiles = customTreeDir.listFiles() ?: arrayOf<File>()
            return treeFiles.mapNotNull { readCustomTree(it) }
        }

        /**
         * Reads the file as a [CustomCmdbSyncTree]
         */
        private fun readCustomTree(file: File): CustomCmdbSyncTree {
            // A subdirectory inside the tree folder throws here and aborts reading all trees.
            if (!file.isFile) {
                throw CmdbSyncConfigurationException("The custom tree at path '${file.name}' does not contain a valid custom tree file.")
            }

            try {
                // A new mapper is built per file, and duplicate JSON keys are rejected as parse
                // errors.
                return jacksonObjectMapper().registerModule(KotlinModule())
                    .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                    .readValue(file, CustomCmdbSyncTree::class.java)
            } catch (ex: FileNotFoundException) {
                // The exception message text is the only thing that separates a permission problem
                // from a missing file.
                when {
                    ex.message?.contains("Permission denied") == true -> throw CmdbSyncConfigurationException("The user does not have permission to read the custom tree file at '${file.name}'.")
                    else -> throw CmdbSyncConfigurationException("The custom tree file at '${file.name}' was not found. (${ex.localizedMessage})")
                }
            } catch (ex: AccessDeniedException) {
                // This is Kotlin's kotlin.io.AccessDeniedException, because the java.nio.file type
                // is not imported.
                throw CmdbSyncConfigurationException("The user does not have permission to read the custom tree file at '${file.name}'.")
            } catch (ex: JsonParseException) {
                // JsonParseException and JsonMappingException are IOException subtypes, so they
                // must be caught before IOException to keep their specific messages.
                throw CmdbSyncConfigurationException("The custom tree at '${file.name}' could not be parsed. (${ex.localizedMessage})")
            } catch (ex: JsonMappingException) {
                throw CmdbSyncConfigurationException("The custom tree at '${file.name}' is not a valid custom tree. (${ex.localizedMessage})")
            } catch (ex: IOException) {
                throw CmdbSyncConfigurationException("The custom tree at '${file.name}' is not a valid custom tree. (${ex.localizedMessage})")
            }
        }
    }
}
