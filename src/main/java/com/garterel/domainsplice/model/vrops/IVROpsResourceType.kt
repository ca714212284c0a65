/*
 * Resource type identified by adapter kind and resource kind; Jackson decodes any value declared
 * as this interface through IVROpsResourceTypeDeserializer.
 */
package com.garterel.domainsplice.model.vrops

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(using = IVROpsResourceTypeDeserializer::class)
interface IVROpsResourceType {
    val resourceKind: String
    val adapterKind: String
}
