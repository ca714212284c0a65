/*
 * Writes each dashboard template as a JSON file into one output directory and returns the
 * templates. createDashboards creates the directory and writes the overview dashboard. For each
 * unique group it then writes a details dashboard, plus a cost analysis dashboard for each of VM,
 * datastore and host system that the configuration links to that group. File names are the
 * URL-encoded template names, and getDashboardName reverses that mapping. Every file is generated
 * with a supplier that returns a new random UUID on each call.
 */
package com.garterel.domainsplice.generators.dashboard

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.dashboard.templates.GroupCostAnalysisDashboard
import com.garterel.domainsplice.generators.dashboard.templates.GroupDetailsDashboard
import com.garterel.domainsplice.generators.dashboard.templates.OverviewDashboard
import com.garterel.domainsplice.generators.dashboard.templates.dataStoreResourceType
import com.garterel.domainsplice.generators.dashboard.templates.hostSystemResourceType
import com.garterel.domainsplice.generators.dashboard.templates.virtualMachineResourceType
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.garterel.domainsplice.model.vrops.VROpsResourceType

import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.util.UUID

class DashboardGenerator(
    val configuration: DomainSpliceConfiguration,
    outDirectory: String
) {
    private val dashboardsDir = File(outDirectory)

    fun createDashboards(): List<IDashboardTemplate> {
        // createDirectories does not fail if the directory already exists, so repeated runs write
        // into the same place.
        Files.createDirectories(dashboardsDir.toPath())

        val overviewDashboard = OverviewDashboard(configuration).also(::writeToFile)

        val groupDashboards = configuration.uniqueGroups().flatMap { group ->
            val groupDashboard = GroupDetailsDashboard(configuration, group)
            // listOfNotNull drops the resource kinds the group does not have, so a group gets
            // between zero and three cost dashboards.
            val costAnalysisDashboards = listOfNotNull(
                if (checkForType(virtualMachineResourceType, group)) GroupCostAnalysisDashboard(
                    configuration,
                    group,
                    GroupCostAnalysisDashboard.CostAnalysisChildSelector.VM
                ) else null,
                if (checkForType(dataStoreResourceType, group)) GroupCostAnalysisDashboard(
                    configuration,
                    group,
                    GroupCostAnalysisDashboard.CostAnalysisChildSelector.DATASTORE
                ) else null,
                if (checkForType(hostSystemResourceType, group)) GroupCostAnalysisDashboard(
                    configuration,
                    group,
                    GroupCostAnalysisDashboard.CostAnalysisChildSelector.HOST_SYSTEM
                ) else null
            )

            // onEach writes each file and returns the same list, so flatMap collects every group
            // dashboard that was written.
            listOf(groupDashboard).plus(costAnalysisDashboards).onEach(::writeToFile)
        }

        // The overview is written first but comes last in the returned list.
        return groupDashboards
            .plus(overviewDashboard)
    }

    /**
     * URL encoding keeps names that contain slashes or spaces usable as file names; for example,
     * "A/B C" becomes "A%2FB+C.json".
     */
    fun getDashboardFile(dashboardTemplate: IDashboardTemplate) =
        File(dashboardsDir, URLEncoder.encode(dashboardTemplate.name, "UTF-8") + ".json")

    /**
     * If the name has no ".json", substringBeforeLast returns it whole before decoding.
     */
    fun getDashboardName(dashboardFile: File): String =
        URLDecoder.decode(dashboardFile.name.substringBeforeLast(".json"), "UTF-8")

    private fun writeToFile(dashboardTemplate: IDashboardTemplate) {
        // use closes the stream once generate returns, since the writer may only flush it.
        FileOutputStream(getDashboardFile(dashboardTemplate))
            .use { dashboardTemplate.generate(it) { UUID.randomUUID().toString() } }
    }

    /**
     * True when some configured resource type has the given vROps type and a group configuration
     * whose group type equals the group's resourceKind.
     */
    private fun checkForType(vrOpsResourceType: VROpsResourceType, groupType: VROpsGroupType) =
        configuration
            .resourceTypes
            .any { resourceType ->
                resourceType.vROps.type == vrOpsResourceType &&
                    resourceType.groupConfigurations.any { groupConfig ->
                        groupConfig.vROpsGroupType == groupType.resourceKind
                    }
            }
}
