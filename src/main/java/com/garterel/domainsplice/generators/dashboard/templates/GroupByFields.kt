/*
 * Works as a function that fills a JSON object with group-by fields: the resource type's adapter
 * kind becomes parent id and parent text, its resource kind the text, and the constructor's entry
 * string the type id.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

/**
 * Populates the "groupby" json field with the specified resource type and a hardcoded definition.
 *
 */
internal class GroupByFields(private val resourceType: IVROpsResourceType,
                             private val parentResourceKindEntry: String) : (Json.Object) -> Unit
{
    override fun invoke(objectField: Json.Object)
    {
        with(objectField) {

            field("parentId", resourceType.adapterKind)
            field("parentText", resourceType.adapterKind)
            field("text", resourceType.resourceKind)
            // The type is the literal resourceKind whatever resource type is given.
            field("type", "resourceKind")
            field("typeId", parentResourceKindEntry)

        }
    }
}
