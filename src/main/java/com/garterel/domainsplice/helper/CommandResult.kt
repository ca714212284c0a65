/*
 * Pairs a success flag with the text output of a command.
 */
package com.garterel.domainsplice.helper

data class CommandResult(val success: Boolean, val output: String)
