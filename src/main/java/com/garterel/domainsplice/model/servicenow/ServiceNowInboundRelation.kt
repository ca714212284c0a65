/*
 * Marks a ServiceNowRelation as inbound, passing every constructor value straight through;
 * relationSysId defaults to null.
 */
package com.garterel.domainsplice.model.servicenow

class ServiceNowInboundRelation(
    relationSysId: String? = null,
    resourceSysId: String,
    typeSysId: String,
    target: String
) : ServiceNowRelation(
    relationSysId,
    resourceSysId,
    typeSysId,
    target) {
}
