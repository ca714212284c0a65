package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.collection.cmdbSync.ire.IREPayload
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.model.servicenow.SendableNewServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowOutboundRelation
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Used to control JSON body creation in the ServiceNow extension.
 */
object ServiceNowBodyBuilder
{

    /**
     * Creates JSON body for creating a new ServiceNow CMDB Item.
     *
     * @param resource The new ServiceNow resource.
     *
     * @see SendableNewServiceNowResource
     */
    fun buildCiBody(resource: SendableNewServiceNowResource): ObjectNode
    {
        // Each column becomes a top-level JSON field. If keys repeat, toMap keeps the last value.
        return jsonObject(resource.columns.map { it.key to it.value }.toMap())
    }

    /**
     * Builds a body for an IRE payload from a payload.
     *
     * @see IREPayload
     */
    internal fun buildPayloadBody(payload: IREPayload): ObjectNode
    {
        // The body has two top-level fields. Each item becomes {className, values}, and each
        // relation keeps parent, child and type.
        return jsonObject(
            "items" to payload.items.map {
                jsonObject(
                    "className" to it.className,
                    "values" to jsonObject(it.values.map { columnValue -> columnValue.key to columnValue.value}.toMap())
                )
            },
            "relations" to payload.relations.map {
                jsonObject(
                    "parent" to it.parent,
                    "child" to it.child,
                    "type" to it.type
                )
            }
        )
    }

    /**
     * Builds a relationship body
     *
     * @param relations List of relationships.
     *
     * @see ServiceNowOutboundRelation
     */
    fun buildRelationBody(relations: List<ServiceNowOutboundRelation>): ObjectNode
    {
        // The "type" field carries typeSysId, not a type name. Each relation's target is passed
        // through unchanged.
        return jsonObject("outbound_relations" to
            relations.map {
                jsonObject(
                    "target" to it.target,
                    "type" to it.typeSysId
                )
            }
        )
    }

}
