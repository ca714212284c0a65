/*
 * Fills a widget's "configs" array with heat map definitions chosen by the resource type's adapter
 * and resource kind. A HeatMapWidget is called like a function on a widget JSON object. The four
 * constructor values go unchanged to every heat map builder, whether that is an inline
 * heatMapConfig call or a dedicated heat map class. The three kind checks compare against
 * different strings, so at most one block of kind-specific configs is added. The health config is
 * appended after that block in every case.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

/**
 * Implements (Json.Object) -> Unit, so an instance can be passed wherever a widget-building
 * function is expected; it keeps no state beyond the four constructor values.
 */
class HeatMapWidget(
        private val resourceConfigurationType: ResourceTypeConfiguration,
        private val groupDetailsDashboard: GroupDetailsDashboard,
        private val hierarchy: HierarchyConfiguration,
        private val dashboard : DashboardJson.Dashboard) : (Json.Object) -> Unit {
    /**
     * Entries are added in the order written. A VMWARE VirtualMachine gives 5 kind-specific
     * configs plus health, 6 in all; a Datastore gives 6 + 1 = 7; a HostSystem gives 8 + 1 = 9;
     * any other adapter or kind gives only the health config.
     */
    override fun invoke(widget: Json.Object) {
        //------------------------------------------------------------------------------------------------------------------
        //  Create Heat Map configs for the "Heat Map" widget
        //------------------------------------------------------------------------------------------------------------------
        widget.arrayField("configs") {
            // This is an exact, case-sensitive comparison: an adapter kind of "vmware", or any
            // other value, skips all three kind-specific blocks below.
            val isVcenterAdapter = resourceConfigurationType.vROps.type.adapterKind == "VMWARE"

            // Propose VM metrics
            if (isVcenterAdapter && resourceConfigurationType.vROps.type.resourceKind == "VirtualMachine") {
                // Used Space
                obj {
                    // In the inline form, this is the array entry being built. After it come the
                    // label, the metric key, the colour option and a bound reference to the
                    // dashboard's resourceKindEntry, all passed to heatMapConfig.
                    groupDetailsDashboard.heatMapConfig(
                            this,
                            hierarchy,
                            resourceConfigurationType,
                            "Used Space",
                            "capacity|used_space",
                            GroupDetailsDashboard.ColorOption.GREEN_TO_RED,
                            dashboard::resourceKindEntry
                    )
                }
                // The remaining VM configs come from dedicated classes that receive the same four
                // collaborators; each instance is passed to obj in place of an inline lambda.
                obj(CpuUsageHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(VmMemoryUsageHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(VmReadLatencyHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(WriteLatencyHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
            }

            // Propose Datastore metrics
            if (isVcenterAdapter && resourceConfigurationType.vROps.type.resourceKind == "Datastore") {
                // For datastores, total capacity comes first, ahead of the inline Used Space
                // config that shares its label and metric key with the VM block.
                obj(TotalCapacityHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                //Used Space
                obj {
                    groupDetailsDashboard.heatMapConfig(
                            this,
                            hierarchy,
                            resourceConfigurationType,
                            "Used Space",
                            "capacity|used_space",
                            GroupDetailsDashboard.ColorOption.GREEN_TO_RED,
                            dashboard::resourceKindEntry
                    )
                }
                //Read IOPS
                obj {
                    // Read and write IOPS here use datastore metric keys inline, while the host
                    // branch builds its IOPS configs through ReadIopsHeatMap and WriteIopsHeatMap.
                    groupDetailsDashboard.heatMapConfig(
                            this,
                            hierarchy,
                            resourceConfigurationType,
                            "Read IOPS",
                            "datastore|numberReadAveraged_average",
                            GroupDetailsDashboard.ColorOption.GREEN_TO_RED,
                            dashboard::resourceKindEntry
                    )
                }
                //Write IOPS
                obj {
                    groupDetailsDashboard.heatMapConfig(
                            this,
                            hierarchy,
                            resourceConfigurationType,
                            "Write IOPS",
                            "datastore|numberWriteAveraged_average",
                            GroupDetailsDashboard.ColorOption.GREEN_TO_RED,
                            dashboard::resourceKindEntry
                    )
                }
                //Read Latency
                obj {
                    groupDetailsDashboard.heatMapConfig(
                            this,
                            hierarchy,
                            resourceConfigurationType,
                            "Read Latency",
                            "datastore|totalReadLatency_average",
                            GroupDetailsDashboard.ColorOption.GREEN_TO_RED,
                            dashboard::resourceKindEntry
                    )
                }
                // Datastore write latency uses its own class rather than the WriteLatencyHeatMap
                // used for virtual machines.
                obj(DatastoreWriteLatencyHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
            }

            //Propose Host System metrics
            if (isVcenterAdapter && resourceConfigurationType.vROps.type.resourceKind == "HostSystem") {
                // Host systems get only class-built configs, eight in total, with no inline
                // heatMapConfig calls; HealthHeatMap still follows after this block.
                obj(HostCpuUsageHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(MemoryUsageHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(ReadLatencyHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(WriteLatencyPercentHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(ReadIopsHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(WriteIopsHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(ReadThroughputHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
                obj(WriteThroughputHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
            }
            // Common Metrics
            obj(HealthHeatMap(groupDetailsDashboard, hierarchy, resourceConfigurationType, dashboard))
        }
        //------------------------------------------------------------------------------------------------------------------
        //  End Heat Map Config Widget Creation
        //------------------------------------------------------------------------------------------------------------------
    }
}
