/*
 * Fills a dashboard builder with a fixed grid of widgets for a group cost analysis, then wires
 * them together so that a selection in one widget drives the others. The top row always holds the
 * group selector, the child count and the cost summary. The VM, ESXi and datastore rows below
 * depend on owner.childSelector, and a relationship widget goes under whichever rows were built. A
 * running y offset, contentStart, places each row, so the order of the three row blocks fixes the
 * layout. Widgets from skipped rows are null, and the interaction step at the end links only the
 * widgets that exist.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.ColumnField
import com.garterel.domainsplice.generators.builders.ColumnState
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.DashboardJson.InteractionType
import com.garterel.domainsplice.generators.builders.EnvironmentLayout
import com.garterel.domainsplice.generators.builders.EnvironmentState
import com.garterel.domainsplice.generators.builders.Widget
import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * Holds the owning GroupCostAnalysisDashboard, whose groupType and childSelector decide the
 * titles, resource kinds and which rows get built.
 */
internal class DashboardContents(
    private val owner: GroupCostAnalysisDashboard
) : WriteJson<DashboardJson.Dashboard> {
    /**
     * Builds the whole dashboard in one pass. Each builder.widget call returns the Widget handle
     * that the interaction calls at the end use as provider or receiver, so every widget must be
     * created before it is linked.
     */
    override fun invoke(builder: DashboardJson.Dashboard) {
        /**
         * Resource Kind IDs
         */
        val serviceNowGroupResourceKindId = builder.resourceKindEntry(owner.groupType)
        // All three VMware kind ids are requested for every child selector, including those whose
        // rows are skipped later.
        val vmResourceKindId = builder.resourceKindEntry(VROpsResourceType("VMWARE", "VirtualMachine"))
        val esxiResourceKindId = builder.resourceKindEntry(VROpsResourceType("VMWARE", "HostSystem"))
        val datastoreResourceKindId = builder.resourceKindEntry(VROpsResourceType("VMWARE", "Datastore"))

        /**
         * That disgusting column order IDs
         */
        val columnOrder: MutableMap<Int, Boolean> = (1..46).associate { Pair(it, true) }.toMutableMap()
        // Columns h1 to h46 start visible and only h2 is switched off, so the shared state carries
        // 46 fields with just the second one false.
        columnOrder[2] = false

        // associate and toMutableMap keep insertion order, so the fields come out as h1, h2, up to
        // h46 in key order.
        val theDisgustingListOfTrueFalse = columnOrder
            .map { ColumnField("h${it.key}", it.value) }

        //Column visibility state shared by the resource list widgets
        val listWidgetState = ColumnState("permResGrid_widget", theDisgustingListOfTrueFalse)

        //All the dashboard's widgets to connect
        val selector = builder.widget(
            title = "${owner.groupType.resourceKind} Selector",
            type = "ResourceList",
            coords = DashboardJson.Coords(
                height = 7,
                width = 4,
                x = 1,
                y = 1
            ),
            states = listOf(listWidgetState),
            config = SelectorWidget(serviceNowGroupResourceKindId, owner)
        )
        // Has no config or state of its own; it gets its resource only through the interaction
        // from the selector at the end.
        val numberOfSelector = builder.widget(
            title = "${owner.groupType.resourceKind} Child Count",
            type = "IntSummaryEnvironment",
            coords = DashboardJson.Coords(
                height = 7,
                width = 4,
                x = 5,
                y = 1
            )
        )

        /**
         * Select different views based on the child selector
         */
        val (costSummaryResType, costSummaryViewId) = when (owner.childSelector) {
            // This when must cover every selector value. Each value gives a label used in the
            // widget name and a view id passed to SummaryViewWidget.
            GroupCostAnalysisDashboard.CostAnalysisChildSelector.VM ->
                "Virtual Machine" to "cb43156a-1821-42df-bceb-cb796dbcc218"
            GroupCostAnalysisDashboard.CostAnalysisChildSelector.HOST_SYSTEM ->
                "Host System" to "8fcecb1b-6132-46e6-98eb-a51b6ff02498"
            GroupCostAnalysisDashboard.CostAnalysisChildSelector.DATASTORE ->
                "Datastore" to "ad64099e-3177-4419-b4a9-c29ea84ff729"
        }

        // The title joins the group kind with the label picked above, so a VM selector gives
        // "<kind> Virtual Machine Monthly Costs".
        val selectedTypeCost = builder.widget(
            title = "${owner.groupType.resourceKind} $costSummaryResType Monthly Costs",
            type = "View",
            coords = DashboardJson.Coords(
                height = 7,
                width = 4,
                x = 9,
                y = 1
            ),
            config = SummaryViewWidget(costSummaryViewId)
        )

        /**
         * Set the start for dynamic content and start increasing by 8
         */
        var contentStart = 8

        /**
         * Set up VM Side
         */
        val vInfraVmList: Widget?
        val vmKpiList: Widget?
        if (owner.childSelector == GroupCostAnalysisDashboard.CostAnalysisChildSelector.VM) {
            // Rows are 7 or 6 high but contentStart steps by 8. With VM selected, the rows sit at y=8
            // (VMs), 16 (ESXi), 24 (datastores), and the relationship widget at 32.
            vInfraVmList = builder.widget(
                title = "Virtual Machines",
                type = "ResourceList",
                coords = DashboardJson.Coords(
                    height = 7,
                    width = 6,
                    x = 1,
                    y = contentStart
                ),
                states = listOf(listWidgetState),
                config = VmListWidget(owner, vmResourceKindId)
            )

            // Shares the VM list's row at x=7, and takes its selection from the VM list rather
            // than from the group selector.
            vmKpiList = builder.widget(
                title = "VM KPIs",
                type = "Scoreboard",
                coords = DashboardJson.Coords(
                    height = 7,
                    width = 6,
                    x = 7,
                    y = contentStart
                ),
                config = ScoreboardWidgetBuilder(owner, vmResourceKindId)
            )

            //Increase for new line
            contentStart += 8
        } else {
            // A null VM list is the signal the interaction step uses to feed the ESXi and
            // datastore lists straight from the group selector.
            vInfraVmList = null
            vmKpiList = null
        }

        /**
         * Set up ESXi side
         */
        val esxiHostsList: Widget?
        val esxiKpiList: Widget?
        if (owner.childSelector == GroupCostAnalysisDashboard.CostAnalysisChildSelector.VM ||
            owner.childSelector == GroupCostAnalysisDashboard.CostAnalysisChildSelector.HOST_SYSTEM) {
            // Built for VM and HOST_SYSTEM. With HOST_SYSTEM the VM row is skipped, so
            // contentStart is still 8: this row lands at y=8 and, with no datastore row, the
            // relationship widget lands at y=16.
            esxiHostsList = builder.widget(
                title = "ESXi Hosts",
                type = "ResourceList",
                coords = DashboardJson.Coords(
                    width = 6,
                    height = 6,
                    x = 1,
                    y = contentStart
                ),
                states = listOf(listWidgetState),
                config = HostCostWidget(owner, esxiResourceKindId)
            )

            esxiKpiList = builder.widget(
                title = "ESXi KPIs",
                type = "Scoreboard",
                coords = DashboardJson.Coords(
                    width = 6,
                    height = 6,
                    x = 7,
                    y = contentStart
                ),
                config = HostMetricWidget(owner, esxiResourceKindId)
            )

            //Increase for new line
            contentStart += 8
        } else {
            esxiHostsList = null
            esxiKpiList = null
        }

        /**
         * Set up Datastore side
         */
        val datastoresList: Widget?
        val datastoreKpiList: Widget?
        if (owner.childSelector == GroupCostAnalysisDashboard.CostAnalysisChildSelector.VM ||
            owner.childSelector == GroupCostAnalysisDashboard.CostAnalysisChildSelector.DATASTORE) {
            // Built for VM and DATASTORE. With DATASTORE both earlier rows are skipped, so this
            // row sits at y=8 and the relationship widget at y=16.
            datastoresList = builder.widget(
                title = "Datastores",
                type = "ResourceList",
                coords = DashboardJson.Coords(
                    width = 6,
                    height = 6,
                    x = 1,
                    y = contentStart
                ),
                states = listOf(listWidgetState),
                config = DatastoreResourceWidget(owner, datastoreResourceKindId)
            )

            datastoreKpiList = builder.widget(
                title = "Datastore KPIs",
                type = "Scoreboard",
                coords = DashboardJson.Coords(
                    width = 6,
                    height = 6,
                    x = 7,
                    y = contentStart
                ),
                config = MetricWidget(owner, datastoreResourceKindId)
            )

            //Increase for new line
            contentStart += 8
        } else {
            datastoresList = null;
            datastoreKpiList = null
        }



        /**
         * Finish building out the right column and then the dashboard
         */
        val relationshipWidget = builder.widget(
            title = "${owner.groupType.resourceKind} Relationships",
            type = "ResourceRelationshipAdvanced",
            coords = DashboardJson.Coords(
                width = 7,
                height = 12,
                x = 7,
                y = contentStart
            ),
            states = listOf(EnvironmentState("perm_viewerType_widget", EnvironmentLayout.TREE))
        )

        /**
         * Finally, make all the build connections
         */
        listOf(
            numberOfSelector,
            relationshipWidget,
            vInfraVmList,
            selectedTypeCost
        ).forEach {
            // The selector always feeds the count, the relationship widget and the cost summary.
            // vInfraVmList is the only entry here that can be null.
            if (it != null) builder.widgetInteraction(
                type = InteractionType.RESOURCE_ID,
                provider = selector,
                receiver = it
            )
        }

        // With VM selected all three lists exist, and the VM list, not the group selector, drives
        // the VM KPIs and the ESXi and datastore lists.
        if (vInfraVmList != null) {
            listOf(
                vmKpiList,
                datastoresList,
                esxiHostsList
            ).forEach {
                if (it != null) builder.widgetInteraction(
                    type = InteractionType.RESOURCE_ID,
                    provider = vInfraVmList,
                    receiver = it
                )
            }
        } else {
            // Without a VM row, whichever of the ESXi or datastore lists was built takes its
            // selection straight from the group selector, and the other is null and skipped.
            listOf(
                datastoresList,
                esxiHostsList
            ).forEach {
                if (it != null) builder.widgetInteraction(
                    type = InteractionType.RESOURCE_ID,
                    provider = selector,
                    receiver = it
                )
            }
        }

        // Each list drives its own KPI scoreboard. The list and its scoreboard are always built in
        // the same branch, so these null checks pass or fail together.
        if (datastoresList != null && datastoreKpiList != null) builder.widgetInteraction(
            type = InteractionType.RESOURCE_ID,
            provider = datastoresList,
            receiver = datastoreKpiList
        )

        // With VM selected this makes a chain: the VM list feeds the ESXi list, which in turn
        // feeds the ESXi KPI scoreboard.
        if (esxiHostsList != null && esxiKpiList != null) builder.widgetInteraction(
            type = InteractionType.RESOURCE_ID,
            provider = esxiHostsList,
            receiver = esxiKpiList
        )
    }
}
