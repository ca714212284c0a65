/*
 * Writes the body of an orphans report as a Content element holding a Views section and then a
 * Reports section, each built by its own block.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class OrphansReportContent(
    private val resourceTypeConfigurations: List<ResourceTypeConfiguration>,
    private val orphansReport: OrphansReport,
    private val counter: Ref.IntRef
) : (Xml.Document) -> Unit {

    override fun invoke(rootElement: Xml.Document) {
        rootElement.comment("Copyright \u00a9 Example Corp. All Rights Reserved.")

        // The IntRef counter goes only to the views block, and because it is a mutable holder, any
        // change the block makes is seen by whoever passed it in.
        rootElement.element("Content") {
            //Build views
            this.element("Views") { ViewsBlock(resourceTypeConfigurations, orphansReport, counter).invoke(this) }

            //Build reports
            this.element("Reports") { ReportsBlock(orphansReport, resourceTypeConfigurations).invoke(this) }
        }
    }
}
