/*
 * Models a relation between ServiceNow records; equality and hashing ignore the relation's own
 * sys_id and compare only resource, type and target.
 */
package com.garterel.domainsplice.model.servicenow

import java.util.Objects

sealed class ServiceNowRelation(val relationSysId: String? = null, val resourceSysId: String, val typeSysId: String, val target: String) {

    override fun equals(other: Any?): Boolean {
        return if (other is ServiceNowRelation) {
            resourceSysId == other.resourceSysId && typeSysId == other.typeSysId && target == other.target
        } else {
            false
        }
    }

    override fun hashCode(): Int = Objects.hash(resourceSysId, typeSysId, target)

    /**
     * Leaves out the resource, so relations from different resources can match for deletion.
     */
    fun equalityCheckForDeletion(other: ServiceNowRelation): Boolean {
        return typeSysId == other.typeSysId && target == other.target
    }
}
