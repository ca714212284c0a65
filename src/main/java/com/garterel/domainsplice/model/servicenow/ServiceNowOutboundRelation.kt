package com.garterel.domainsplice.model.servicenow

/**
 * Class to represent ServiceNow outbound relations
 *
 * @param relationSysId The system id of inserted outbound relation instance
 * @param resourceSysId The system id of the resource in this instance
 * @param typeSysId The system id of the relation type
 * @param target The system id of the target
 */
class ServiceNowOutboundRelation(
    relationSysId: String? = null,
    resourceSysId: String,
    typeSysId: String,
    target: String
) : ServiceNowRelation(
    relationSysId,
    resourceSysId,
    typeSysId,
    target
)
