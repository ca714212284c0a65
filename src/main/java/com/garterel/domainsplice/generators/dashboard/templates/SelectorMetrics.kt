/*
 * Builds the list of metrics offered by dashboard selectors from three parts, in this order. First
 * comes a fixed set for VMware datastores, hosts and virtual machines. Next come health, risk and
 * efficiency badges for every other configured VMware resource kind. Last come population-average
 * metrics for each group type that the configured resource types reference.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson.Metric
import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * Shared resource-type values that tag the fixed metrics below; the filter further down compares
 * plain strings rather than these values.
 */
val dataStoreResourceType =
    VROpsResourceType("VMWARE", "Datastore")
val hostSystemResourceType =
    VROpsResourceType("VMWARE", "HostSystem")
val virtualMachineResourceType =
    VROpsResourceType("VMWARE", "VirtualMachine")

fun getStandardMetricConfiguration(configuration: DomainSpliceConfiguration): List<Metric> {
    // The same display label, such as "Read - Latency", appears under more than one resource type,
    // so a label alone does not identify a metric.
    val standardMetrics = listOf(
        Metric(dataStoreResourceType, "capacity|total_capacity", "Total Capacity"),
        Metric(dataStoreResourceType, "capacity|provisioned", "Provisioned"),
        Metric(dataStoreResourceType, "capacity|used_space", "Used Space"),
        Metric(dataStoreResourceType, "capacity|available_space", "Available Space"),
        Metric(dataStoreResourceType, "datastore|totalReadLatency_average", "Read - Latency"),
        Metric(dataStoreResourceType, "datastore|totalWriteLatency_average", "Write - Latency"),
        Metric(dataStoreResourceType, "datastore|numberReadAveraged_average", "Read - IOPS"),
        Metric(dataStoreResourceType, "datastore|numberWriteAveraged_average", "Write - IOPS"),
        Metric(hostSystemResourceType, "cpu|usage_average", "CPU Usage"),
        Metric(hostSystemResourceType, "mem|host_usagePct", "Memory Usage"),
        Metric(hostSystemResourceType, "storage|totalReadLatency_average", "Read - Latency"),
        Metric(hostSystemResourceType, "storage|totalWriteLatency_average", "Write - Latency"),
        Metric(hostSystemResourceType, "storage|numberReadAveraged_average", "Read - IOPS"),
        Metric(hostSystemResourceType, "storage|numberWriteAveraged_average", "Write - IOPS"),
        Metric(hostSystemResourceType, "storage|read_average", "Read - Throughput"),
        Metric(hostSystemResourceType, "storage|write_average", "Write - Throughput"),
        Metric(virtualMachineResourceType, "cpu|readyPct", "CPU % Ready"),
        Metric(virtualMachineResourceType, "cpu|usage_average", "CPU Usage"),
        Metric(virtualMachineResourceType, "mem|guest_usage", "Guest Active Memory"),
        Metric(virtualMachineResourceType, "mem|swapinRate_average", "Swap In Rate")
    )

    // VMware resource kinds not already covered by the standard metrics above
    val resourceTypeMetrics = configuration.resourceTypes
        .filter {
            // A configured kind passes only if its adapter is VMWARE and it is not one of the
            // three kinds in the fixed list. For example, VMWARE/ClusterComputeResource is kept,
            // while VMWARE/HostSystem and any non-VMWARE kind are dropped.
            it.vROps.type.adapterKind == "VMWARE" &&
            it.vROps.type.resourceKind != "VirtualMachine" &&
            it.vROps.type.resourceKind != "HostSystem" &&
            it.vROps.type.resourceKind != "Datastore"
        }
        .flatMap {
            // Each kind that passes adds three badge metrics; if a kind is configured twice, its
            // metrics appear twice.
            listOf(
                Metric(it.vROps.type, "badge|health", "Health"),
                Metric(it.vROps.type, "badge|risk", "Risk"),
                Metric(it.vROps.type, "badge|efficiency", "Efficiency")
            )
        }

    // When several resource types reference the same group type, toSet keeps metrics that compare
    // equal only once.
    val groupMetrics = configuration.resourceTypes.flatMap { resourceType  ->
        resourceType.groupConfigurations.flatMap { groupConfig ->
            listOf(
                Metric(groupConfig.groupType, "Health|populationAverage", "Average Health"),
                Metric(groupConfig.groupType, "Risk|populationAverage", "Average Risk"),
                Metric(groupConfig.groupType, "Efficiency|populationAverage", "Average Efficiency")
            )
        }
    }.toSet()

    // Appending the set to the lists yields a single list, ordered standard, then per-kind, then
    // group metrics.
    return standardMetrics + resourceTypeMetrics + groupMetrics
}
