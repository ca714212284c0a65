package com.garterel.domainsplice.httpclients.payloaderror.impl

/**
 * An Exception Message When it looks like this;
 *
 *    Multiple paths leading to the same destination: 832ef0acdb312300c19e7191ca96194c -> baffafa0db2f2300402ef0aede9619f0
 */
class MultipleDependenciesPaths(message: String): MultipleDependencies(message) {

	/**
	 * In the example, this is the id between the colon and the arrow.
	 */
	val relationItem1 = getDesiredPart(message, "same destination: ", " ")
	/**
	 * This takes everything after the arrow, so any trailing text stays part of the second id.
	 */
	val relationItem2 = message.substringAfter("-> ")

	override val definition: MultipleDependenciesPathsDefinition = MultipleDependenciesPathsDefinition
}
