package com.garterel.domainsplice.model.servicenow

/**
 * Exception thrown if an element type is found that is neither a [Primitive] nor a [Reference]
 * or there is an inconsistency with the [ElementType] strings returned by ServiceNow
 *
 * @param message The exception message
 * @param e The original exception
 */
class ElementTypeException(message:String, e:Exception): Exception(message, e)
