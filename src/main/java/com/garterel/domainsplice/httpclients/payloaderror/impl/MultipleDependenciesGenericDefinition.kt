/*
 * Reports multiple-dependencies errors that matched no more specific kind: combine keeps only
 * MultipleDependenciesGeneric entries, returns null when there are none, and otherwise passes them
 * to defaultCombine under a fixed heading.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultipleDependenciesGenericDefinition: PayloadErrorDefinition() {

	override val recommendedAction: String = DEFAULT_RECOMMENDATION

	override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String?
	{
		val errors = rawErrors.filterIsInstance<MultipleDependenciesGeneric>()
		if(errors.isEmpty()) return null

		return defaultCombine("Multiple dependencies errors detected", errors)
	}
}
