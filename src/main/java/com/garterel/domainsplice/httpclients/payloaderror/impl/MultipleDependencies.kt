package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

/**
 * Represents a base for Multiple Dependencies error messages. Multiple Dependencies errors have
 * multiple class implementations, and this base displays how to correctly instantiate those
 * implementation classes.
 */
abstract class MultipleDependencies(message: String): PayloadError(message) {

	companion object {

		/**
		 * Get the correct Multiple Dependencies error implementation from a given [message].
		 */
		fun getMultipleDependenciesImpl(message: String): MultipleDependencies
		{
			// The first matching branch wins and matching is by prefix, so a message must begin
			// with the exact phrase. Anything else becomes the generic type.
			return when {
				message.startsWith("Found multiple dependent relation") -> MultipleDependenciesRelations(message)
				message.startsWith("Multiple paths leading to the same destination") -> MultipleDependenciesPaths(message)
				else -> MultipleDependenciesGeneric(message)
			}
		}
	}
}
