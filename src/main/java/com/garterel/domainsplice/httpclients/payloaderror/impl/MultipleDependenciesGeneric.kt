package com.garterel.domainsplice.httpclients.payloaderror.impl

/**
 * Represents a generic MultipleDependencies error when none of the more specific
 * MultipleDependencies classes is matched.
 */
class MultipleDependenciesGeneric(message: String): MultipleDependencies(message) {

	/**
	 * Fallback for messages that start with neither known prefix in getMultipleDependenciesImpl.
	 */
	override val definition: MultipleDependenciesGenericDefinition = MultipleDependenciesGenericDefinition
}
