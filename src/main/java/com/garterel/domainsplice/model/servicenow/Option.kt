package com.garterel.domainsplice.model.servicenow

/**
 * The label and id of a Dropdown field for ServiceNow
 */
data class Option(val label:String, val id:Int)
