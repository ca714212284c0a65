/*
 * Checks the dashboards, reports and KPI file that a collection cycle generates, and that they are
 * installed with their group type and removed when it goes. The tests share one StandIns and run
 * in a fixed order. The first writes an expanded configuration and collects. The second reads the
 * dashboards the first left in the work folder. The third deletes the generated folders and runs
 * collection in a separate JVM with the work folder read-only. writeConfiguration rebuilds
 * work/servicenow_config.json from the sample on each call, and local, installed and expected give
 * the name sets that the assertions compare.
 */
package com.garterel.domainsplice

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garterel.domainsplice.StandIns.Companion.MAPPER
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory

/** The supplemental files (upload_dashboards and upload_reports are on in the sample instance). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GeneratorTest {
    /**
     * One StandIns serves the whole class because of the per-class lifecycle, so the servers and
     * the adapter home persist across the ordered tests and are closed once, in stop.
     */
    private val standIns = StandIns()
    /**
     * The configuration the cycle reads; writeConfiguration overwrites it and leaves the sample in
     * conf unchanged.
     */
    private val config = File(standIns.work, "servicenow_config.json")
    /**
     * The folder under the adapter home in which installed dashboards and reports are listed by
     * installed().
     */
    private val installed = standIns.home.resolve("alive/tools/opscli/installed").toFile()

    @AfterAll
    fun stop() = standIns.close()

    /** The sample configuration with its VM resource type repeated for hosts and datastores, less [dropGroup]. */
    private fun writeConfiguration(dropGroup: String? = null) {
        // Rereads the sample on every call, so copies added by an earlier call never accumulate;
        // each call appends two copies of the first resource type to a fresh read.
        val sample = MAPPER.readTree(File(standIns.conf, "servicenow_config.json")) as ObjectNode
        val types = sample["resourceTypes"] as ArrayNode
        listOf("HostSystem" to "cmdb_ci_esx_server", "Datastore" to "cmdb_ci_vcenter_datastore").forEach { (kind, ciClass) ->
            types.add(types[0].deepCopy<ObjectNode>().apply {
                (at("/vROps/type") as ObjectNode).put("resourceKind", kind)
                (at("/serviceNow/type") as ObjectNode).put("cmdbCiClass", ciClass)
                // The copies match by name, replacing the identifier mapping copied from the first
                // type.
                set<ArrayNode>("identifierMapping", MAPPER.readTree("""[{"serviceNowId":{"column":"name"},"vropsId":{"type":"NAME"}}]"""))
            })
        }
        // Removes the group from every resource type, both from its group types and from the first
        // hierarchy, so no type still refers to it.
        if (dropGroup != null) types.forEach { type ->
            (type["groupTypes"] as ArrayNode).removeAll { it["vROpsGroupType"].asText() == dropGroup }
            (type["groupHierarchies"][0] as ArrayNode).removeAll { it["resourceKind"].asText() == dropGroup }
        }
        MAPPER.writeValue(config, sample)
    }

    /**
     * Work-folder names are URL-decoded and stripped of their extension before comparison, e.g. a
     * file ServiceNow+Group+Overview.json gives "ServiceNow Group Overview".
     */
    private fun local(folder: String) = File(standIns.work, folder).listFiles()!!.map { URLDecoder.decode(it.nameWithoutExtension, "UTF-8") }.toSet()
    /**
     * Installed names are taken as listed, with no decoding and no extension removed, so they must
     * equal the plain names.
     */
    private fun installed(folder: String) = File(installed, folder).list()!!.toSet()

    /** The dashboard names and the report names for [groups]. */
    private fun expected(vararg groups: String) = Pair(groups.flatMap { group ->
        listOf("Details", "Cost Analysis by Virtual Machine", "Cost Analysis by Host System", "Cost Analysis by Datastore")
            .map { "ServiceNow $group $it" }
    }.toSet() + "ServiceNow Group Overview", groups.map { "$it Orphans" }.toSet())

    /**
     * With the two sample group types, expected gives 2 × 4 + 1 = 9 dashboard names and 2 report
     * names.
     */
    @Test
    @Order(1)
    fun `two group types on three VMware types give kpis, dashboards and reports, installed, and deleted by name with the group`() {
        writeConfiguration()
        assertEquals("Collection passed", standIns.run("collect"))

        val kpis = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(standIns.work, "reskndmetrics/servicenow_kpis.xml"))
        // Collects the resourceKindKey of every ResourceKind element in document order; the
        // assertion fixes the group kinds first, then the VMware kinds alphabetically.
        val kinds = kpis.getElementsByTagName("ResourceKind").let { list -> (0 until list.length).map { list.item(it).attributes.getNamedItem("resourceKindKey").nodeValue } }
        assertEquals(listOf("SN Company", "SN Department", "Datastore", "HostSystem", "VirtualMachine"), kinds)
        val (dashboards, reports) = expected("SN Company", "SN Department")
        assertEquals(dashboards, local("dashboards"))
        assertEquals(dashboards, installed("dashboards"))
        assertEquals(reports, local("reports"))
        assertEquals(reports, installed("reports"))
        // Each dashboard file must hold exactly one dashboard, and each report file must parse as
        // XML, since parse throws on malformed input.
        File(standIns.work, "dashboards").listFiles()!!.forEach { assertEquals(1, MAPPER.readTree(it)["dashboards"].size()) }
        File(standIns.work, "reports").listFiles()!!.forEach { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }

        // Recollecting without SN Department must remove its four dashboards and its Orphans
        // report from both folders, leaving 5 dashboards and 1 report.
        writeConfiguration(dropGroup = "SN Department")
        assertEquals("Collection passed", standIns.run("collect"))
        val (left, leftReports) = expected("SN Company")
        assertEquals(left, local("dashboards"))
        assertEquals(left, installed("dashboards"))
        assertEquals(leftReports, local("reports"))
        assertEquals(leftReports, installed("reports"))
    }

    @Test
    @Order(2)
    fun `no two widgets of a generated dashboard overlap`() {
        // Reads the dashboards generated by the first test, so it depends on the test order.
        File(standIns.work, "dashboards").listFiles()!!.flatMap { MAPPER.readTree(it)["dashboards"] }.forEach { dashboard ->
            val boxes = dashboard["widgets"].map { it["gridsterCoords"] }
            // Each box is compared only with the boxes after it, so each pair is checked once.
            boxes.forEachIndexed { i, a ->
                boxes.drop(i + 1).forEach { b ->
                    fun apart(p: String, size: String) = a[p].asInt() + a[size].asInt() <= b[p].asInt() || b[p].asInt() + b[size].asInt() <= a[p].asInt()
                    // Boxes are apart on an axis when one ends at or before the other starts, so
                    // touching edges pass: x=0, w=6 against x=6 gives 0+6 <= 6. They overlap only
                    // if they are apart on neither axis.
                    assertTrue(apart("x", "w") || apart("y", "h"), "${dashboard["name"]}: $a overlaps $b")
                }
            }
        }
    }

    @Test
    @Order(3)
    fun `with the work folder not writable the cycle fails naming upload_dashboards`() {
        writeConfiguration()
        // The generated folders are removed, so the final check on dashboards sees only what this
        // run creates.
        listOf("reskndmetrics", "dashboards", "reports").forEach { File(standIns.work, it).deleteRecursively() }
        // The separate JVM reads the instance from this file.
        val instance = File(standIns.home.toFile(), "instance.json").also { MAPPER.writeValue(it, standIns.instance) }
        // Root passes any mode bits unless it drops the capability to override them.
        val asUser = if (System.getProperty("user.name") == "root")
            listOf("setpriv", "--inh-caps=-dac_override,-dac_read_search", "--bounding-set=-dac_override,-dac_read_search") else listOf()
        // ownerOnly false clears write permission for everyone, not only the owner.
        standIns.work.setWritable(false, false)
        try {
            // Runs the host in a fresh JVM on the test classpath, so that its exit code and merged
            // output can be checked.
            val host = ProcessBuilder(asUser + listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp",
                System.getProperty("java.class.path"), "host.HostKt", instance.path, "collect")).redirectErrorStream(true).start()
            val output = host.inputStream.bufferedReader().readText()
            // Exit code 1 marks the failed cycle.
            assertEquals(1, host.waitFor())
            assertTrue(output.trimEnd().endsWith("Otherwise, disable upload_dashboards in the advanced configuration."), output)
            // The failure comes before any dashboards folder is created.
            assertFalse(File(standIns.work, "dashboards").exists())
        } finally {
            // Restores write permission so that close can delete the home.
            standIns.work.setWritable(true, false)
        }
    }
}
