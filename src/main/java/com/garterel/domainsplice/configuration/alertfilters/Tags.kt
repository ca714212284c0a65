package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext

/**
 * A list of resource tags. The alert source resource's tags must match one of the tags
 * in this list in order for the alert to be retrieved.
 * @property tags A list of tag names
 */
data class Tags(
    val tags: Set<String>
) : ScopeFilterType() {
    /**
     * Stays empty until initialize runs, so appliesTo matches no alert before then unless tags is
     * empty.
     */
    private var taggedResources: Set<String> = emptySet()

    override suspend fun initialize(vROpsClient: VROpsClient) {
        taggedResources = getChildrenIdentifiers(vROpsClient, tags)
    }

    override suspend fun validate(vROpsClient: VROpsClient) {
        if (tags.isEmpty()) {
            return
        }

        // Built from the caller's context, so each per-tag lookup below runs concurrently as a
        // child of the calling coroutine's job.
        val currentScope = CoroutineScope(currentCoroutineContext())
        val deferred = tags.map { tagName ->
            currentScope.async(CoroutineName("Getting tagged resources $tags")) {
                val result = vROpsClient.getResourcesByName(tagName)
                // A response without a resource list counts as no resources with that name
                val resourcesWithName = try {
                    result.asDocumentRoot().dig("resourceList")
                        .asJsonArray().toList()
                } catch (e: JsonException) {
                    emptyList()
                }

                // Yields the tag name only when no resource was found, so mapNotNull below keeps
                // only the missing tags.
                tagName.takeIf { resourcesWithName.isEmpty() }
            }
        }

        val invalidTags = deferred.mapNotNull { it.await() }

        if (invalidTags.isNotEmpty()) {
            throw ConfigurationException("The following tags which were specified in an alert filter do not exist in Aria Operations: $invalidTags")
        }
    }

    /**
     * An empty tag set applies no filtering, so every alert passes.
     */
    override fun appliesTo(alert: VROpsAlert): Boolean = tags.isEmpty() || alert.resourceReference in taggedResources
}
