package com.garterel.domainsplice.model.servicenow

/**
 * Exception thrown for ServiceNow object instances
 *
 * @param message The cause of the exception
 */
class ServiceNowObjectInstanceException(message: String) : Exception(message)
