/*
 * Exception raised when the adapter instance resource cannot be uniquely identified.
 */
package com.garterel.domainsplice.helper

class AdapterInstanceRetrievalError (message: String) : Exception("Adapter Instance Retrieval Error: $message")
