/*
 * Builds the KPI metric definitions for the configured resource types and writes them to the given
 * stream as XML. Resource kinds are grouped under a Container adapter kind, a VMWARE adapter kind,
 * and one adapter kind for each other adapter kind that the resource types use. The finished list
 * is handed to ResKndMetricFileWriter. Any resource kind without its own metric list shares
 * basicKpis.
 */
package com.garterel.domainsplice.generators.reskndmetrics.templates

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.reskndmetrics.AdapterKindElement
import com.garterel.domainsplice.generators.reskndmetrics.IReskndMetricFile
import com.garterel.domainsplice.generators.reskndmetrics.MetricKindElement
import com.garterel.domainsplice.generators.reskndmetrics.ResKndMetricFileWriter
import com.garterel.domainsplice.generators.reskndmetrics.ResourceKindElement
import java.io.OutputStream

class KpiReskndMetricFile(
        override val configuration: DomainSpliceConfiguration
) : IReskndMetricFile {


    override val name: String = "servicenow_kpis"


    /**
     * This is the default three-metric set for every resource kind without a dedicated list. It is
     * used for custom containers, for all kinds under unrecognised adapter kinds, and for VMWARE
     * kinds other than Datastore, HostSystem and VirtualMachine.
     */
    private val basicKpis = listOf(
            MetricKindElement("badge|health", "Health"),
            MetricKindElement("badge|risk", "Risk"),
            MetricKindElement("badge|efficiency", "Efficiency")
    )

    override fun generate(xmlStream: OutputStream) {

        // Each unique group becomes a Container resource kind that reports population averages of
        // health, risk and efficiency, rather than the badge metrics in basicKpis.
        val containers = configuration.uniqueGroups().map {  ResourceKindElement(it.resourceKind,
                listOf(
                        MetricKindElement("Health|populationAverage", "Average Health"),
                        MetricKindElement("Risk|populationAverage", "Average Risk"),
                        MetricKindElement("Efficiency|populationAverage", "Average Efficiency")
                )
        ) }
        // Container resource types that are not already covered by one of the unique groups
        val customContainers = configuration.resourceTypes.filter { it.vROps.type.adapterKind == "Container" && !configuration.uniqueGroups().any { g -> g.resourceKind == it.vROps.type.resourceKind } }

        // Groups and custom containers share one Container adapter kind, with groups first. For
        // example, groups A and B plus a Container resource type of kind C give resource kinds A,
        // B, C, and only C uses basicKpis.
        val containerWriters = AdapterKindElement("Container", containers + customContainers.map { ResourceKindElement(it.vROps.type.resourceKind, basicKpis)})

        // Every adapter kind other than Container and VMWARE gets its own element. Because toSet
        // keeps first-seen order, each kind appears once in that order. For example, types with
        // adapter kinds X, Y, X give X with two resource kinds, then Y with one.
        val unknowns = configuration.resourceTypes.map { it.vROps.type.adapterKind }.toSet().filter { it != "Container" && it != "VMWARE"}.map { adapterKind -> AdapterKindElement(adapterKind, configuration.resourceTypes.filter { it.vROps.type.adapterKind == adapterKind}.map { ResourceKindElement(it.vROps.type.resourceKind, basicKpis) }) }

        // Remaining VMWARE types are filtered to drop the three kinds that have fixed metric lists
        // below. Without this filter, a configured VirtualMachine type would be written a second
        // time with basicKpis.
        val others = configuration.resourceTypes.filter { it.vROps.type.adapterKind == "VMWARE" && it.vROps.type.resourceKind != "VirtualMachine" && it.vROps.type.resourceKind != "HostSystem" && it.vROps.type.resourceKind != "Datastore" }.map { ResourceKindElement(it.vROps.type.resourceKind, basicKpis) }
        // Datastore, HostSystem and VirtualMachine are written with fixed metrics whether or not
        // the configuration lists them. Any other VMWARE kinds are appended after these three.
        val externalWriter = AdapterKindElement("VMWARE",
                listOf(
                        ResourceKindElement(
                                "Datastore",
                                listOf(
                                        MetricKindElement("capacity|total_capacity", "Total Capacity"),
                                        MetricKindElement("capacity|provisioned", "Provisioned"),
                                        MetricKindElement("capacity|used_space", "Used Space"),
                                        MetricKindElement("capacity|available_space", "Available Space"),
                                        MetricKindElement("datastore|totalReadLatency_average", "Read - Latency"),
                                        MetricKindElement("datastore|totalWriteLatency_average", "Write - Latency"),
                                        MetricKindElement("datastore|numberReadAveraged_average", "Read - IOPS"),
                                        MetricKindElement("datastore|numberWriteAveraged_average", "Write - IOPS")
                                )
                        ),
                        ResourceKindElement(
                                "HostSystem",
                                listOf(
                                        MetricKindElement("cpu|usage_average", "CPU Usage"),
                                        MetricKindElement("mem|host_usagePct", "Memory Usage"),
                                        MetricKindElement("storage|totalReadLatency_average", "Read - Latency"),
                                        MetricKindElement("storage|totalWriteLatency_average", "Write - Latency"),
                                        MetricKindElement("storage|numberReadAveraged_average", "Read - IOPS"),
                                        MetricKindElement("storage|numberWriteAveraged_average", "Write - IOPS"),
                                        MetricKindElement("storage|read_average", "Read - Throughput"),
                                        MetricKindElement("storage|write_average", "Write - Throughput")
                                )
                        ),
                        ResourceKindElement(
                                "VirtualMachine",
                                listOf(
                                        MetricKindElement("cpu|readyPct", "CPU % Ready"),
                                        MetricKindElement("cpu|usage_average", "CPU Usage"),
                                        MetricKindElement("mem|guest_usage", "Guest Active Memory"),
                                        MetricKindElement("mem|swapinRate_average", "Swap In Rate")
                                )
                        )
                ) + others
        )

        // Container comes first, then VMWARE, then the other adapter kinds in first-seen order.
        // The writer receives the whole set at once, together with the output stream.
        ResKndMetricFileWriter(listOf(containerWriters, externalWriter) + unknowns).writeFile(xmlStream)
    }
}
