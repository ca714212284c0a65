package com.garterel.domainsplice.model.servicenow

/**
 * A exception used when a sysid is in the incorrect format.
 */
class SysIdFormatException(sysId: String) : Exception("The format of sys_id '$sysId' is invalid. ServiceNow specifies a sys_id as a 32 character guid without dashes.")
