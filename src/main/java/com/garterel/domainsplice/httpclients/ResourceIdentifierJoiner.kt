/*
 * Acts as a function turning a resource into quoted, colon-joined identifiers.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.model.vrops.VROpsResource

private object ResourceIdentifierJoiner: (VROpsResource) -> CharSequence {
    override fun invoke(it: VROpsResource): CharSequence {
        // For example, identifiers a and b give 'a:b'; no identifiers give ''.
        return it.identifiers.joinToString(separator = ":", prefix = "'", postfix = "'")
    }
}
