// Stand-in for com.garterel.pendant.jackson.asDocumentRoot of the external JSON document library (not served by any
// registry): wraps a Jackson ObjectNode as a pendant JsonObject, without copying it.
package com.garterel.pendant.jackson

import com.fasterxml.jackson.databind.node.ObjectNode
import com.garterel.pendant.JsonObject

fun ObjectNode.asDocumentRoot() = JsonObject(this)

@JvmName("asDocumentRootOf")
fun asDocumentRoot(node: ObjectNode) = JsonObject(node)
