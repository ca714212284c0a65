/*
 * Describes a relationship to a child class: the child identifier, depth (10 by default) and
 * optional custom calculation go to the base class, and both dependency flags become mutable
 * overrides.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResource

class CmdbRelationship(
        childClassIdentifier: String,
        relationshipType: CmdbRelationshipType,
        depth: Int = 10,
        dependentIdentifierForParent: Boolean = false,
        dependentIdentifierForChild: Boolean = false,
        customRelationshipCalculation: ((VROpsClient, Map<String, List<VROpsResource>>) -> Map<String,Set<String>>)? = null
): AbstractCmdbRelationship(childClassIdentifier,depth,customRelationshipCalculation) {

    override var dependentIdentifierForParent: Boolean = dependentIdentifierForParent
    override var dependentIdentifierForChild: Boolean = dependentIdentifierForChild

    /**
     * Keeps the label string rather than the enum, so HOSTED_ON_HOSTS gives "Hosted on::Hosts".
     */
    override var relationshipType = relationshipType.stringRepresentation
}
