/*
 * Describes how a discovered vROps resource links to another sync class: that class's identifier,
 * which side is parent, the relationship type, and a function that picks related resources from
 * candidates using a vROps client.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResource

data class DiscoveryRelation(val relatedCiClassIdentifier: String,
                             val discoveryResourceIsParent: Boolean,
                             val relationshipType: CmdbRelationshipType,
                             val relationDetermination: (discoveryResource: VROpsResource, relatedResources: List<VROpsResource>, client: VROpsClient) -> List<VROpsResource>) {
    /**
     * The passed relatedClass takes the discovery resource's side, printed as Parent when
     * discoveryResourceIsParent is true and as Child otherwise; the other side comes from
     * getCiClassByIdentifier, which throws ConfigurationException for an unknown identifier.
     */
    fun toStringWithParent(tree: CmdbSyncTree, relatedClass: SyncedResourceType): String {
        return if (this.discoveryResourceIsParent) {
            "Parent: ${relatedClass.serviceNow.cmdbCiClass} Child: ${tree.getCiClassByIdentifier(relatedCiClassIdentifier).resourceType.serviceNow.cmdbCiClass} Type: ${this.relationshipType}"
        } else {
            "Parent: ${tree.getCiClassByIdentifier(relatedCiClassIdentifier).resourceType.serviceNow.cmdbCiClass} Child: ${relatedClass.serviceNow.cmdbCiClass} Type: ${this.relationshipType}"
        }
    }
}
