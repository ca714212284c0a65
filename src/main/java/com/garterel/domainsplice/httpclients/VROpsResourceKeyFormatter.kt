package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.model.vrops.VROpsResource

/**
 * Joins a resource's identifiers with ':' and wraps the result in single quotes.
 */
internal object VROpsResourceKeyFormatter : (VROpsResource) -> CharSequence {
    /**
     * For identifiers ["a", "b"] this gives 'a:b'; an empty list gives ''.
     */
    override fun invoke(resource: VROpsResource): CharSequence = resource.identifiers.joinToString(":", "'", "'")
}
