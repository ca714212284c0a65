/*
 * Holds the two strings that stand for true and false.
 */
package com.garterel.domainsplice.configuration

data class BooleanMapping(val trueValue: String, val falseValue: String)
