/*
 * Builds an XML report listing resources with no grouping of one group type. generate picks the
 * resource types whose group hierarchies include that group type. It then writes a document
 * through OrphansReportContent, handing over the report itself and a single id counter. The
 * helpers give the pieces that content needs: an "Unassigned" property filter as JSON, a UUID
 * derived from names, the metric keys to show per resource kind, and Property elements.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import com.garterel.domainsplice.generators.reports.IReport
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import java.io.OutputStream
import java.util.UUID
import kotlin.jvm.internal.Ref

class OrphansReport(override val configuration: DomainSpliceConfiguration,
                    val groupType: VROpsGroupType) : IReport {

    /**
     * For example, a group type whose resource kind is "Cluster" gives the name "Cluster Orphans".
     */
    override val name: String = "${groupType.resourceKind} Orphans"

    override fun generate(xmlStream: OutputStream) {
        // A resource type is kept if any one of its hierarchies contains the group type. The list
        // can be empty when none do.
        val resourceTypeConfigurations = configuration.resourceTypes.filter { it.groupHierarchies.any { it.contains(groupType) } }

        // Shared by all views, so control and DataProvider ids never repeat in one document.
        val counter = Ref.IntRef().also { it.element = 0 }
        // this@OrphansReport is needed because plain this inside the lambda is the document
        // receiver, not the report.
        Xml.document(xmlStream) { OrphansReportContent(resourceTypeConfigurations, this@OrphansReport, counter).invoke(this) }
    }

    //The filter that selects group type objects that belong to the "Unassigned" group of a group hierarchy
    internal fun createUnassignedFilter(group: VROpsGroupType): String {
        // Builds the filter from the group argument, not from groupType. For kind "Application"
        // the result is
        // {"filterType":"properties","metricKey":"CMDB|Application","condition":"EQUALS","metricValue":{"value":"Unassigned","isStringMetric":true}}.
        val filter = Filter(Filter.FilterType.PROPERTIES,
                "CMDB|${group.resourceKind}",
                Filter.Condition.EQUALS,
                true,
                "Unassigned")

        return filter.generateString()
    }

    //Deterministic UUID for the orphans view of a resource type
    internal fun generateViewUuid(resourceType: ResourceTypeConfiguration): String {
        // The seed uses only the group type's string form and the resource type's two kinds. The
        // same inputs therefore always give the same UUID.
        val seed = "${groupType}_${resourceType.vROps.type.adapterKind}_${resourceType.vROps.type.resourceKind}_orphans_view"
        return seed.toUUID()
    }

    //Returns a map of metric keys to labels. Will select the correct ones based off of resource kind
    internal fun getApplicableMetrics(resourceType: ResourceTypeConfiguration): Map<String, String> {
        // Comparisons are exact and case-sensitive. Any adapter other than "VMWARE", and any other
        // VMWARE kind, gets the three badge metrics. VirtualMachine gets 4 metrics, HostSystem 6
        // and Datastore 3.
        if(resourceType.vROps.type.adapterKind == "VMWARE") {
            return when {
                resourceType.vROps.type.resourceKind == "VirtualMachine" -> mapOf(
                    "cpu|readyPct" to "CPU Ready",
                    "cpu|usage_average" to "CPU Usage",
                    "mem|guest_usage" to "Guest Active Memory",
                    "mem|swapinRate_average" to "Swap In Rate")
                resourceType.vROps.type.resourceKind == "HostSystem" -> mapOf(
                    "cpu|usage_average" to "CPU Usage",
                    "mem|host_usagePct" to "Memory Usage",
                    "storage|totalReadLatency_average" to "Read Latency",
                    "storage|totalWriteLatency_average" to "Write Latency",
                    "storage|read_average" to "Read Throughput",
                    "storage|write_average" to "Write Throughput")
                resourceType.vROps.type.resourceKind == "Datastore" -> mapOf(
                    "capacity|total_capacity" to "Total Capacity",
                    "capacity|provisioned" to "Provisioned",
                    "capacity|used_space" to "Used Space")
                else -> return mapOf(
                    "badge|health" to "Health",
                    "badge|risk" to "risk",
                    "badge|efficiency" to "Efficiency") //The base metrics we would like to show
            }
        }
        return mapOf(
            "badge|health" to "Health",
            "badge|risk" to "risk",
            "badge|efficiency" to "Efficiency") //The base metrics we would like to show
    }

    /**
     * Extension form, called as element.property(name, value). It writes a Property empty element
     * with name and value attributes.
     */
    internal fun Xml.Element.property(name: String, value: String) {
        this.emptyElement("Property") {
            attribute("name", name)
            attribute("value", value)
        }
    }

    /**
     * On the JVM the extension above also compiles to property(Element, String, String), so this
     * overload needs a different JVM name to avoid a signature clash.
     */
    @JvmName("propertyOf")
    internal fun property(element: Xml.Element, name: String, value: String) =
        element.emptyElement("Property", block = PropertyAttributes(name, value))

    /**
     * nameUUIDFromBytes gives a name-based (MD5, version 3) UUID. It depends only on the string's
     * bytes, which gives generateViewUuid its repeatable result.
     */
    internal fun String.toUUID(): String {
        return UUID.nameUUIDFromBytes(this.toByteArray()).toString()
    }

    /**
     * Holds the parts of one filter condition and renders them as a single JSON object string for
     * the filter attributes.
     */
    private class Filter(val filterType: FilterType, val metricKey: String,
                         val condition: Condition, val isString: Boolean, val value: String) {
        fun generateString(): String {
            // The when expressions over the enums must be exhaustive. Adding a FilterType or
            // Condition constant will not compile until a string is given for it here.
            val propertiesString = when(filterType) {
                FilterType.PROPERTIES -> "properties"
                FilterType.METRICS -> "metrics"
            }
            val conditionString = when(condition) {
                Condition.EQUALS -> "EQUALS"
            }
            return """{"filterType":"$propertiesString","metricKey":"$metricKey","condition":"$conditionString","metricValue":{"value":"$value","isStringMetric":$isString}}"""
        }
        enum class FilterType {
            PROPERTIES,
            METRICS
        }
        enum class Condition {
            EQUALS
        }
    }
}
