/*
 * An exception for licensing failures whose message always starts with "Licensing Error: ".
 */
package com.garterel.domainsplice.helper

class LicensingException(message: String) : Exception("Licensing Error: $message")
