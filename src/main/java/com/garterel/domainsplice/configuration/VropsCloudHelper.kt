/*
 * Runs a validation body and returns its result, or returns null when the vROps client reports a
 * forbidden response code, so validation is skipped; other client errors are rethrown.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.httpclients.NonRecoverableResponseCode
import com.garterel.domainsplice.httpclients.VROpsClientException

internal suspend fun <T> cloudSafeValidationCall(body: suspend () -> T): T?{
    return try {
        body()
    } catch (e: VROpsClientException) {
        if(e.responseCode == NonRecoverableResponseCode.STATUS_FORBIDDEN.code) {
            //A forbidden response skips the validation instead of failing it.
            return null
        } else {
            throw e
        }
    }
}
