/*
 * Exception raised when a string cannot be decoded as expected.
 */
package com.garterel.domainsplice.helper

class DecodeException(message: String): Exception(message)
