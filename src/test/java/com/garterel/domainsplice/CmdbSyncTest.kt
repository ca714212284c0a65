/*
 * Runs CMDB Sync end to end against StandIns and checks the CMDB tables, the relations and
 * managed_cis.txt after each cycle. It then checks payload building, the choice between
 * duplicates, table reading and the IRE error text in-process. The first two tests change platform
 * data, the CMDB, the sample configuration, an identification rule and the custom tree, and each
 * puts back the files and rule it changed. Under OrderAnnotation the tests without @Order run
 * after those two. The StandIns extensions at the end read and write ServiceNow tables by name.
 */
package com.garterel.domainsplice

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garterel.domainsplice.collection.ManagedCisFile
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.DATACENTER_IDENTIFIER
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.DATASTORE_IDENTIFIER
import com.garterel.domainsplice.collection.cmdbSync.ire.DiscoveryOptions
import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.collection.cmdbSync.ire.IREPayload
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.CmdbSyncMode
import com.garterel.domainsplice.httpclients.payloaderror.impl.DuplicatePayloadRecords
import com.garterel.domainsplice.httpclients.payloaderror.impl.DuplicatePayloadRecordsDefinition
import com.garterel.domainsplice.model.servicenow.ServiceNowColumn
import com.garterel.domainsplice.model.servicenow.ServiceNowObjectInstance
import com.garterel.domainsplice.model.servicenow.getServiceNowResources
import com.garterel.domainsplice.model.vrops.VROpsIdentifier
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** The stand-ins keep their state across the tests, which run in this order; the adapter's paths are fixed once per JVM. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CmdbSyncTest {
    private val s = StandIns()

    @AfterAll
    fun stop() = s.close()

    @Test
    @Order(1)
    fun `a collection cycle syncs both trees into the CMDB and deletes what the platform removed`() {
        // Both VMs already exist in the CMDB before any cycle, as sysId fails on a missing row.
        val appVm = s.sysId("cmdb_ci_vmware_instance", "app-vm-01")
        val dbVm = s.sysId("cmdb_ci_vmware_instance", "db-vm-02")
        // An earlier run of the program managed app-vm-01 and an IRE duplicate of it.
        val duplicate = s.write("POST", "cmdb_ci_vmware_instance", """{"name":"app-vm-01","object_id":"vm-101","vcenter_uuid":"4f1c2a3b-5d6e-4f70-8192-a3b4c5d6e7f8"}""")
        // managed_cis.txt is a comma-separated list of sys_ids; listing the duplicate as managed
        // lets the cycle delete it.
        File(s.work, "managed_cis.txt").writeText("$appVm,$duplicate")

        assertEquals("Collection passed", s.run("collect"))
        // The duplicate is gone, the template and vCLS-1 (nameFilter) are not synced; the custom tree takes the Linux guests.
        assertEquals(listOf("app-vm-01", "db-vm-02"), s.names("cmdb_ci_vmware_instance"))
        assertEquals(listOf("app-vm-01", "tmpl-linux", "vCLS-1"), s.names("cmdb_ci_linux_server"))
        assertEquals(listOf("esx-01.lab.local", "esx-02.lab.local"), s.names("cmdb_ci_esx_server"))
        assertEquals(listOf("ds-01", "ds-02"), s.names("cmdb_ci_vcenter_datastore"))
        assertEquals(listOf("DC1", "Cluster1", "vcenter.lab.local"),
            listOf("cmdb_ci_vcenter_datacenter", "cmdb_ci_vcenter_cluster", "cmdb_ci_vcenter").flatMap { s.names(it) })
        val app = s.row("cmdb_ci_vmware_instance", "app-vm-01")
        // Numbers come back as decimal strings, 8192 as "8192.0".
        assertEquals(listOf("8192.0", "false", "VMwareTVS"), listOf("memory", "template", "discovery_source").map { app[it].asText() })
        assertEquals("1024.0", s.row("cmdb_ci_vcenter_datastore", "ds-01")["freespace"].asText())
        assertEquals("https://vcenter.lab.local/sdk", s.row("cmdb_ci_vcenter", "vcenter.lab.local")["url"].asText())
        assertEquals("10.0.1.101", s.row("cmdb_ci_linux_server", "app-vm-01")["ip_address"].asText())
        val account = s.sysId("cmdb_ci_cloud_service_account", "vcenter.lab.local")
        val dc = s.sysId("cmdb_ci_vcenter_datacenter", "DC1")
        val ds1 = s.sysId("cmdb_ci_vcenter_datastore", "ds-01")
        assertEquals(20, s.serviceNow("api/now/table/cmdb_rel_ci")["result"].size())
        assertEquals(1, s.relations(dc, account))
        assertEquals(1, s.relations(ds1, appVm))
        // Every CI the cycle synced plus the cloud service account: the file must list exactly
        // these, in any order.
        val managed = listOf("cmdb_ci_vmware_instance", "cmdb_ci_linux_server", "cmdb_ci_esx_server", "cmdb_ci_vcenter_datastore",
            "cmdb_ci_vcenter_datacenter", "cmdb_ci_vcenter_cluster", "cmdb_ci_vcenter")
            .flatMap { table -> s.names(table).map { s.sysId(table, it) } } + account
        assertEquals(managed.toSet(), File(s.work, "managed_cis.txt").readText().split(",").toSet())

        // The platform drops db-vm-02, app-vm-01 leaves ds-01, and vCLS-1 no longer exists.
        s.restartSuiteApi { data ->
            val resources = data["resources"] as ArrayNode
            resources.removeAll { it["name"].asText() == "db-vm-02" }
            resources.first { it["name"].asText() == "app-vm-01" }.let { vm ->
                (vm["parents"] as ArrayNode).removeAll { it.asText() == "8e1809f5-117f-5e69-aaf7-efadee4b2713" }
            }
            (resources.first { it["name"].asText() == "vCLS-1" }["states"][0] as ObjectNode).put("resourceState", "NOT_EXISTING")
        }
        assertEquals("Collection passed", s.run("collect"))
        // Under the sample's delete-when-removed mode db-vm-02 is deleted, and its sys_id leaves
        // the file too.
        assertEquals(listOf("app-vm-01"), s.names("cmdb_ci_vmware_instance"))
        assertEquals(0, s.relations(ds1, appVm))
        // app-vm-01 keeps its relation to DC1 although it left ds-01.
        assertEquals(1, s.relations(dc, appVm))
        // vCLS-1 no longer exists on the platform, yet it stays in the table with
        // operational_status "6".
        assertEquals("6", s.row("cmdb_ci_linux_server", "vCLS-1")["operational_status"].asText())
        assertTrue(dbVm !in File(s.work, "managed_cis.txt").readText())

        // An identification rule gone from the CMDB makes IRE answer with errors, and CMDB Sync fails.
        val rule = s.sysId("cmdb_identifier", "Hardware Rule")
        // The rule is reactivated right after the failing cycle so that the later cycles can pass.
        s.write("PUT", "cmdb_identifier/$rule", """{"active":"false"}""")
        val failed = assertThrows<CollectionException> { s.run("collect") }
        assertEquals("The following features could not be completed: [CMDB Sync]. See log for further details.", failed.message)
        s.write("PUT", "cmdb_identifier/$rule", """{"active":"true"}""")

        // The custom guests move to cmdb_ci_server, the ESX servers' parent table, and the only cluster goes from the
        // platform: CIs that another class matched stay, and the last CI of a class is deleted.
        val tree = File(s.work, "custom_trees/linux_guests.json")
        val linuxTree = tree.readText()
        tree.writeText(linuxTree.replace("cmdb_ci_linux_server", "cmdb_ci_server"))
        // The ESX sys_ids are taken before the cycle and must come back unchanged after it.
        val esx = s.names("cmdb_ci_esx_server").map { s.sysId("cmdb_ci_esx_server", it) }
        val cluster = s.sysId("cmdb_ci_vcenter_cluster", "Cluster1")
        s.restartSuiteApi { data -> (data["resources"] as ArrayNode).removeAll { it["name"].asText() == "Cluster1" } }
        assertEquals("Collection passed", s.run("collect"))
        assertEquals(esx, s.names("cmdb_ci_esx_server").map { s.sysId("cmdb_ci_esx_server", it) })
        // Cluster1 was the only cluster, and its table ends up empty.
        assertEquals(listOf<String>(), s.names("cmdb_ci_vcenter_cluster"))
        assertTrue(cluster !in File(s.work, "managed_cis.txt").readText())
        // The tree is written back so that later cycles use the original custom classes.
        tree.writeText(linuxTree)
    }

    @Test
    @Order(2)
    fun `only the delete mode that says so deletes, and CIs without a match id are no duplicates`() {
        // Two managed CIs that share no match id; app-vm-01 goes from the platform, db-vm-02 no longer exists there.
        val noMatch = (1..2).map { s.write("POST", "cmdb_ci_vmware_instance", """{"name":"no-match-$it"}""") }
        // The two new rows have only a name and are added to the managed list below.
        val managed = File(s.work, "managed_cis.txt")
        val earlier = managed.readText()
        // An empty file reads as an empty set, not as one blank sys_id.
        managed.writeText("")
        assertEquals(setOf<String>(), ManagedCisFile.read())
        // The earlier managed ids come back with the two new ones appended.
        managed.writeText(earlier + "," + noMatch.joinToString(","))
        // The block finds db-vm-02, which an earlier restart removed, so each restart starts again
        // from data that holds it.
        s.restartSuiteApi { data ->
            val resources = data["resources"] as ArrayNode
            resources.removeAll { it["name"].asText() == "app-vm-01" }
            (resources.first { it["name"].asText() == "db-vm-02" }["states"][0] as ObjectNode).put("resourceState", "NOT_EXISTING")
        }
        val config = File(s.conf, "servicenow_config.json")
        val sample = config.readText()

        // POPULATE_ONLY deletes nothing: the removed app-vm-01, the non-existing db-vm-02 and both
        // no-match rows all stay.
        config.writeText(sample.replace("POPULATE_AND_DELETE_WHEN_REMOVED", "POPULATE_ONLY"))
        assertEquals("Collection passed", s.run("collect"))
        assertEquals(listOf("app-vm-01", "db-vm-02", "no-match-1", "no-match-2"), s.names("cmdb_ci_vmware_instance"))

        // This mode deletes only db-vm-02, whose resource is NOT_EXISTING; app-vm-01, merely
        // removed, stays, as do both no-match rows.
        config.writeText(sample.replace("POPULATE_AND_DELETE_WHEN_REMOVED", "POPULATE_AND_DELETE_WHEN_NOT_EXISTING"))
        assertEquals("Collection passed", s.run("collect"))
        assertEquals(listOf("app-vm-01", "no-match-1", "no-match-2"), s.names("cmdb_ci_vmware_instance"))
        // The sample configuration is put back for any later cycle.
        config.writeText(sample)
    }

    @Test
    fun `payloads hold at most 1000 items and keep each dependent CI with the item it depends on`() = runBlocking {
        val configuration = CmdbSyncConfiguration(syncMode = CmdbSyncMode.POPULATE_AND_DELETE_WHEN_REMOVED)
        val tree = configuration.enabledTrees.single()
        val dc = resource("Datacenter", "dc", "datacenter-1")
        // 1200 datastores can't fit in one 1000-item payload, hence two payloads.
        val datastores = (1..1200).map { resource("Datastore", "ds$it", "datastore-$it") }
        // orphan has no relation to the datacenter and must end up in no payload.
        val orphan = resource("Datastore", "orphan", "datastore-0")
        val resources = (datastores + dc + orphan).associateBy { it.uuid }

        val payloads = IREPayload.createRelationsPayload(configuration, tree, resources,
            mapOf(dc.uuid to datastores.map { it.uuid }.toSet()), DiscoveryOptions(false, false, mapOf()), null)

        assertEquals(2, payloads.size)
        // Only the datastore uuids start with ds, not dc or orphan, so their count summed over the
        // payloads must be 1200.
        assertEquals(1200, payloads.sumOf { p -> p.uuidToIndex.keys.count { it.startsWith("ds") } })
        assertTrue(payloads.none { "orphan" in it.uuidToIndex })
        payloads.forEach { payload ->
            assertTrue(payload.items.size <= 1000)
            // The datacenter is in every payload, and in each one it contains exactly the
            // datastores of that payload.
            val dcIndex = payload.uuidToIndex.getValue(dc.uuid)
            val children = payload.relations.filter { it.parent == dcIndex && it.type == "Contains::Contained by" }.map { it.child }.toSet()
            assertEquals(payload.uuidToIndex.filterKeys { it.startsWith("ds") }.values.toSet(), children)
        }

        // A relationship that both its ends depend on for their identity is followed once from each end.
        tree.syncClasses.single { it.classIdentifier == DATACENTER_IDENTIFIER }.relationships
            .single { it.childClassIdentifier == DATASTORE_IDENTIFIER }.dependentIdentifierForParent = true
        val pair = IREPayload.createRelationsPayload(configuration, tree, (datastores.take(2) + dc).associateBy { it.uuid },
            mapOf(dc.uuid to setOf("ds1", "ds2")), DiscoveryOptions(false, false, mapOf()), null)
        // Three items fit one payload, each CI appearing once.
        assertEquals(setOf("dc", "ds1", "ds2"), pair.single().uuidToIndex.keys)
    }

    @Test
    fun `of two duplicates that differ only in the columns their class syncs, one is kept`() {
        val configuration = CmdbSyncConfiguration(syncMode = CmdbSyncMode.POPULATE_AND_DELETE_WHEN_REMOVED)
        val vmClass = configuration.enabledTrees.single().syncClasses.single { it.resourceType.serviceNow.cmdbCiClass == "cmdb_ci_vmware_instance" }
        // Both rows have the same company and differ in sys_id and object_id.
        val (first, second) = listOf("1", "2").map { n ->
            ServiceNowObjectInstance(listOf(ServiceNowColumn("sys_id", n.repeat(32)), ServiceNowColumn("object_id", "vm-$n"),
                ServiceNowColumn("company", "Acme")), listOf(), listOf())
        }
        // With nothing to tell them apart, the call on first returns first.
        assertEquals(first.sysId, first.chooseObjectWithMorePropsAndRelations(configuration, second, vmClass, mapOf(), mapOf()).sysId)
    }

    @Test
    fun `each CI read from a table keeps its own class, and a row without one is dropped`() {
        // Row 1 has no sys_class_name; rows 2 and 3 have different classes.
        val rows = StandIns.MAPPER.readTree("""{"result":[{"sys_id":"${"1".repeat(32)}"},
            {"sys_id":"${"2".repeat(32)}","sys_class_name":"cmdb_ci_esx_server"},
            {"sys_id":"${"3".repeat(32)}","sys_class_name":"cmdb_ci_linux_server"}]}""") as ObjectNode
        assertEquals(listOf("cmdb_ci_esx_server", "cmdb_ci_linux_server"), rows.getServiceNowResources().map { it.ciType.cmdbCiClass })
    }

    @Test
    fun `IRE duplicate-records errors are reported by their items, also beside one without item indices`() {
        // One message names the item indices and the other doesn't; both name
        // cmdb_ci_vmware_instance.
        val errors = listOf("(index 0 and 1) ", "").map { DuplicatePayloadRecords("Found duplicate items in the payload ${it}using className [cmdb_ci_vmware_instance]") }
        val items = List(2) { IREItem("cmdb_ci_vmware_instance", listOf(ServiceNowColumn("name", "app-vm-01"))) }
        // The two items share a name, so the report lists app-vm-01 once with count 2.
        assertEquals("Duplicate Payload Record Errors detected for CI Class cmdb_ci_vmware_instance:\n    Name: app-vm-01 Count: 2",
            DuplicatePayloadRecordsDefinition.combine(errors, items))
    }

    /**
     * The uuid fills both of the first two strings and the name, and every resource lies in
     * vCenter vc-1.
     */
    private fun resource(kind: String, uuid: String, objectId: String) = VROpsResource(VROpsResourceType("VMWARE", kind), uuid, uuid,
        listOf("VMEntityObjectID" to objectId, "VMEntityVCID" to "vc-1", "VMEntityName" to uuid)
            .map { (key, value) -> VROpsIdentifier(key, VROpsIdentifier.DataType.STRING, true, value) }, listOf())

    /**
     * Only the name field is fetched, and names are sorted so that the assertions don't depend on
     * row order.
     */
    private fun StandIns.names(table: String) =
        serviceNow("api/now/table/$table?sysparm_fields=name")["result"].map { it["name"].asText() }.sorted()

    /**
     * single() fails on zero rows or several, so each lookup also checks that the name is unique
     * in its table.
     */
    private fun StandIns.row(table: String, name: String) = serviceNow("api/now/table/$table?sysparm_query=name=${URLEncoder.encode(name, Charsets.UTF_8)}")["result"].single()

    private fun StandIns.sysId(table: String, name: String) = row(table, name)["sys_id"].asText()

    /**
     * %5E is the URL-encoded ^ that joins the two conditions of the ServiceNow query.
     */
    private fun StandIns.relations(parent: String, child: String) =
        serviceNow("api/now/table/cmdb_rel_ci?sysparm_query=parent=$parent%5Echild=$child")["result"].size()

    /** Writes to a ServiceNow table as the sample user and returns the row's sys_id. */
    private fun StandIns.write(method: String, tablePath: String, body: String): String {
        val auth = Base64.getEncoder().encodeToString("aria.operations:aria.password".toByteArray())
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1/api/now/table/$tablePath")).header("Authorization", "Basic $auth")
            .header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body)).build()
        val answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
        // Both POST and PUT answer with the row under result, and its sys_id is returned.
        return StandIns.MAPPER.readTree(answer)["result"]["sys_id"].asText()
    }
}
