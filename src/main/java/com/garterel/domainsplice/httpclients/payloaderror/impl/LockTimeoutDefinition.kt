/*
 * Collects lock timeout errors from a batch into one message under a fixed prefix, leaving the
 * entry wording to defaultCombine. It also supplies advice on raising the mutex expiration time.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object LockTimeoutDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String =
        "In ServiceNow, increase the mutex expiration time by adding the system property " +
                "glide.identification_engine.mutex_expiration_time and setting to an integer value that is greater than " +
                "the default value (15 min)."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errorPrefix = "Lock timeouts detected"

        val errors = rawErrors.filterIsInstance<LockTimeout>()

        // Returns null when the batch holds no lock timeouts, so that no empty section is
        // produced.
        return if(errors.isEmpty()) null else defaultCombine(errorPrefix, errors)
    }
}
