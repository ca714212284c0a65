/*
 * Builds a Markdown reference of CMDB sync columns and relationships from the built-in sync trees
 * and writes it to doc/generated/cmdb_properties_and_relations.md. main passes each tree through
 * four mappers: sync-class column tables, discovery-class tables, child relationship tables and
 * discovery relationship tables. Each mapper returns Markdown sections, and main joins them with
 * blank lines into one template. Key cells can vary by configuration, so they are gathered across
 * one configuration per identifier source, and the table shows every key a column may use.
 */
package com.garterel.domainsplice.generators

import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.definition.builtInTrees
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.CmdbSyncMode
import com.garterel.domainsplice.configuration.ObjectIdentifierSource

import java.io.File

fun main() {
    // One configuration is made per ObjectIdentifierSource so that getPropsForColumn can show each
    // source-dependent key; the sync mode is POPULATE_ONLY for all of them.
    val configsPerObjectIdSource = ObjectIdentifierSource.values().map {
        CmdbSyncConfiguration(
            objectIdentifierSource = it,
            syncMode = CmdbSyncMode.POPULATE_ONLY
        )
    }

    val builtInTrees = builtInTrees()

    val mappedProperties = builtInTrees.flatMap {
        mapSyncClassProperties(it, configsPerObjectIdSource)
    }

    val mappedDiscoveryClasses = builtInTrees.map {
        mapDiscoveryClassProperties(it)
    }

    val mappedRelations = builtInTrees.flatMap {
        mapSyncClassRelations(it)
    }

    // mapNotNull drops trees without discovery settings, so the relationship section leaves them
    // out, while the discovery class section prints "None" for them.
    val discoveryRelations = builtInTrees.mapNotNull {
        mapDiscoveryRelations(it)
    }

    // The template's own lines start at column zero, so trimIndent strips no indentation here and
    // only drops the blank first and last lines; the nested list keeps its four-space indent.
    val mdFileStr = """
# CMDB Sync Properties
The following cmdb columns will be populated for the given CI Classes.
- ServiceNow Column: This is the column that will be populated in ServiceNow
- Aria Operations Type: This is indicates where the column value is taken from in Aria Operations. The following options are available:
    - IDENTIFIER: an identifier on the Aria Operations resource
    - PROPERTY: a property on the Aria Operations resource
    - METRIC: a metric on the Aria Operations resource
    - STATIC_STRING: a static string that will always return the same value (that value is shown in the `Aria Operations key` column of the table)
- Aria Operations Key: The key for the attribute found in Aria Operations
- Conversion: A description of the conversion used on the Aria Operations attribute before sending it to ServiceNow
- Native Attribute: Returns true if this is an attribute that is present out-of-the-box on the ServiceNow CI Class. If this is false, it is added by the Discovery plugin. 
If you are not using the discovery plugin, but want to use the attribute, add the column to the CI Class definition.
    
${mappedProperties.joinToString("\n\n")}


The following cmdb columns may be populated for the given Discovery CI Classes. Discovery classes can be either optional or required. Optional discovery classes
are not required and if discovery has not been set up in the environment, they will not be included. If discovery is required, then then CI Class structure must include
the required relation to the Cloud Service Account that discovery creates (even if you are not actively using discover).

${mappedDiscoveryClasses.joinToString("\n\n")}
        
# CMDB Sync Relationships
The following relationships are made between CMDB CI sync classes. Relationships are displayed from the perspective
of the parent object. 

${mappedRelations.joinToString("\n\n")}

${discoveryRelations.joinToString("\n\n")}
""".trimIndent()

    val mdFile = File("doc/generated/cmdb_properties_and_relations.md")
    if(mdFile.exists()) {
        mdFile.delete()
    }
    // writeText throws if the doc/generated directory does not exist, because nothing here creates
    // it.
    mdFile.writeText(
        mdFileStr
    )
}

// Trees without discovery settings are listed as "None"
private fun mapDiscoveryClassProperties(tree: CmdbSyncTree): String {
    val discovery = tree.discoverySettings ?: return "None"

    // The URL row shows hostField rather than vropsField, and its conversion note marks that a
    // hostname or IP becomes a URL; datacenter_type is always a static string row.
    return """
## ${if(discovery.discoveryIsOptional) "Optional Discovery Class" else "Required Discovery Class"} ${discovery.discoveryClass.resourceType.cmdbCiClass} (${discovery.discoveryClass.vROpsResourceType})
|ServiceNow Column|Aria Operations Type|Aria Operations Key|Conversion|
|-----------------|----------|---------|----------|
|${discovery.discoveryClass.accountId.cmdbColumn}|${discovery.discoveryClass.accountId.vropsDataType}|${discovery.discoveryClass.accountId.vropsField}|None|
|${discovery.discoveryClass.objectId.cmdbColumn}|${discovery.discoveryClass.objectId.vropsDataType}|${discovery.discoveryClass.objectId.vropsField}|None|
|${discovery.discoveryClass.discoveryUrl.cmdbColumn}|${discovery.discoveryClass.discoveryUrl.vropsDataType}|${discovery.discoveryClass.discoveryUrl.hostField}|Convert hostname or IP to URL|
|datacenter_type|STATIC_STRING|${discovery.discoveryClass.datacenterType}|None|
""".trimIndent()
}

private fun getPropsForColumn(
    configs: List<CmdbSyncConfiguration>,
    column: CmdbSyncColumn
): String {
    // Every configuration's field condition is escaped and collected into a set, which keeps
    // first-seen order and drops duplicates. For example, sources yielding "a" and "b" give "a or
    // b", while sources yielding "a" and "a" give just "a".
    return configs.map {
        escapePipe(column.vropsFieldCondition(it))
    }.toSet().joinToString(" or ")
}

/**
 * Returns a list with one section per sync class in the tree, which main flattens across trees.
 * Each column becomes one table row, and a missing conversion prints "None".
 */
private fun mapSyncClassProperties(
    tree: CmdbSyncTree,
    configs: List<CmdbSyncConfiguration>
) = tree.syncClasses.map {
    val mapped = it.columns.joinToString("\n") { column ->
        val props = getPropsForColumn(configs, column)
        val conversion = column .conversion?.description ?: "None"
        "|${column.cmdbColumn}|${column.vropsDataType}|$props|${conversion}|${column.nativeColumn}|"
    }

    """
## ${it.resourceType.serviceNow.cmdbCiClass} (${it.resourceType.vROps})
|ServiceNow Column|Aria Operations Type|Aria Operations Key|Conversion|Native Attribute|
|-----------------|----------|---------|----------|----------------|
$mapped
""".trimIndent()
}

private fun mapSyncClassRelations(
    tree: CmdbSyncTree
) = tree.syncClasses.mapNotNull {
    // A class with no relationships yields null, so mapNotNull leaves it out instead of emitting
    // an empty table.
    if(it.relationships.isEmpty()) {
        return@mapNotNull null
    }

    // Each row resolves the child identifier to a class within the same tree and prints that
    // class's ServiceNow CI class name.
    val mapped = it.relationships.joinToString("\n") { relation ->
        "|${tree.getCiClassByIdentifier(relation.childClassIdentifier).resourceType.serviceNow.cmdbCiClass}|${relation.relationshipType}|"
    }

    """
## ${it.resourceType.serviceNow.cmdbCiClass} (${it.resourceType.vROps})
|Child CI Class   |CI Relationship Type|
|-----------------|--------------------|
$mapped
""".trimIndent()
}

private fun mapDiscoveryRelations(
    tree: CmdbSyncTree
): String? {
    val discoverySettings = tree.discoverySettings ?: return null

    // The column header flips with the relation's direction. When the discovery resource is the
    // parent, the related class is labelled Child, otherwise Parent. The type uses
    // stringRepresentation, while sync relations print relationshipType directly.
    return """
## Discovery Resource ${discoverySettings.discoveryClass.resourceType.cmdbCiClass} (${discoverySettings.discoveryClass.vROpsResourceType})
|${if(discoverySettings.discoveryClass.discoveryRelation.discoveryResourceIsParent) "Child" else "Parent"} CI Class |CI Relationship Type|
|-----------------|--------------------|
|${tree.getCiClassByIdentifier(discoverySettings.discoveryClass.discoveryRelation.relatedCiClassIdentifier).resourceType.serviceNow.cmdbCiClass}|${discoverySettings.discoveryClass.discoveryRelation.relationshipType.stringRepresentation}|
""".trimIndent()
}

/**
 * The HTML entity renders as a pipe but does not end a Markdown table cell.
 */
private fun escapePipe(value: String) = value.replace("|", "&#124;")
