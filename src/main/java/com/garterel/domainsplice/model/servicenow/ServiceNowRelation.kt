package com.garterel.domainsplice.model.servicenow

sealed class ServiceNowRelation(val relationSysId: String? = null, val resourceSysId: String, val typeSysId: String, val target: String) {

    override fun equals(other: Any?): Boolean {
        return if (other is ServiceNowRelation) {
            // relationSysId is left out, so an unsaved relation equals a stored one.
            resourceSysId == other.resourceSysId && typeSysId == other.typeSysId && target == other.target
        } else {
            false
        }
    }

    fun equalityCheckForDeletion(other: ServiceNowRelation): Boolean {
        // resourceSysId is also ignored here.
        return typeSysId == other.typeSysId && target == other.target
    }
}
