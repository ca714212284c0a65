/*
 * Runs whole collection cycles of the adapter against the ServiceNow and platform APIs of
 * StandIns, checking alerting records and notes after each cycle. The first cycle opens the
 * records. The second repeats the full window after edits made in ServiceNow. The third follows a
 * closed record, a canceled alert and an alert that starts again. tables and alertsByTable read
 * every destination table, and alertOf ties a record to its alert by the last two characters of
 * its description. Each step relies on the records of the cycles before it, so all run in one
 * test.
 */
package com.garterel.domainsplice

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.io.ObjectInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Alert Sync in collection cycles with the sample configuration, ServiceNow records and platform alerts changed between cycles. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AlertSyncTest {
    private val standIns = StandIns()

    @AfterAll
    fun stop() = standIns.close()

    @Test
    fun `alerts open one record each, updates flow both ways and nothing is opened twice`() {
        assertEquals("Collection passed", standIns.run("collect"))
        // The CRITICAL VM alert and the canceled IMMEDIATE VM alert become incidents, the host HEALTH alert an event,
        // the datastore alert an em_alert; the cluster EFFICIENCY alert opens nothing.
        val opened = tables()
        // Alerts 01 and 04 go to incident, 02 to em_event and 03 to em_alert; this map is compared
        // after each cycle to show that no record was added.
        val sample = mapOf("incident" to listOf("01", "04"), "em_event" to listOf("02"), "em_alert" to listOf("03"))
        assertEquals(sample, alertsByTable())
        val vm = sysId("cmdb_ci_vmware_instance", "name=app-vm-01")
        opened.getValue("incident").getValue("01").let {
            assertEquals("Virtual machine has CPU contention - ${ID}01", it["short_description"].asText())
            assertEquals(vm, it["cmdb_ci"]["value"].asText())
            assertEquals(sysId("sys_user", "user_name=aria.operations"), it["caller_id"]["value"].asText())
            assertEquals("Critical", it["severity"].asText())
            assertTrue(it["comments"].asText().endsWith("/object/all/df2ee274-afb2-5af4-b243-63a01058f45b/alertsAndSymptoms/alerts/${ID}01"))
        }
        // The canceled alert's incident is created already inactive, in state 7.
        assertEquals("false" to "7", opened.getValue("incident").getValue("04").let { it["active"].asText() to it["state"].asText() })
        // The cache file holds a Java-serialized map keyed by alert id, one key for each of the
        // four alerts sent.
        val cache = ObjectInputStream(File(standIns.work, "alert_cache.bin").inputStream()).use { it.readObject() as Map<*, *> }
        assertEquals((1..4).map { "${ID}0$it" }.toSet(), cache.keys.map { it.toString() }.toSet())
        // Four notes after the first cycle; the same count after the second shows that no note was
        // written twice.
        assertEquals(4, notes("04").size)

        // Next cycle over the whole window again: a CI changed and an assignee set in ServiceNow.
        File(standIns.work, "last_collection.properties").delete()
        put("incident/${sysIdOf(opened, "incident", "01")}", """{"cmdb_ci":"${sysId("cmdb_ci_vmware_instance", "name=db-vm-02")}"}""")
        put("em_alert/${sysIdOf(opened, "em_alert", "03")}", """{"assigned_to":"aria.operations"}""")
        assertEquals("Collection passed", standIns.run("collect"))
        val second = tables()
        assertEquals(sample, alertsByTable())
        // The CI changed in ServiceNow is set back to app-vm-01's row.
        assertEquals(vm, second.getValue("incident").getValue("01")["cmdb_ci"]["value"].asText())
        assertEquals(listOf("ServiceNow 'Assigned To Name' is set to 'Aria Operations'", "ServiceNow 'State' is set to 'Open'"), notes("03"))
        assertEquals(4, notes("04").size)

        // A record closed in ServiceNow, an alert canceled on the platform, a closed record whose alert starts again.
        put("incident/${sysIdOf(opened, "incident", "01")}", """{"state":"7"}""")
        standIns.restartSuiteApi { data ->
            data["alerts"].map { it as ObjectNode }.forEach {
                // Alerts are picked by the last two characters of their id, as in alertOf.
                when (it["alertId"].asText().takeLast(2)) {
                    "02" -> it.put("status", "CANCELED").put("cancelMinutesAgo", 0)
                    "04" -> it.put("status", "ACTIVE").put("startMinutesAgo", 0).remove("cancelMinutesAgo")
                }
            }
        }
        put("incident/${sysIdOf(opened, "incident", "04")}", """{"urgency":"3"}""")
        assertEquals("Collection passed", standIns.run("collect"))
        val third = tables()
        assertEquals(sample, alertsByTable())
        // The closed incident 01 suspends its alert on the platform.
        assertEquals("SUSPENDED", standIns.suiteApi("alerts/${ID}01")["controlState"].asText())
        assertEquals("Closing", third.getValue("em_event").getValue("02")["resolution_state"].asText())
        // Alert 04 starting again reopens its closed incident, now active and back in state 1.
        assertEquals("true" to "1", third.getValue("incident").getValue("04").let { it["active"].asText() to it["state"].asText() })
    }

    /** The alerting records of each destination by the last two characters of their alert id. */
    private fun tables(): Map<String, Map<String, JsonNode>> = listOf("incident", "em_event", "em_alert").associateWith { table ->
        standIns.serviceNow("api/now/table/$table")["result"].associateBy { alertOf(it) }
    }

    /** The alerts that have a record, per destination, one entry per record. */
    private fun alertsByTable() = listOf("incident", "em_event", "em_alert").associateWith { table ->
        standIns.serviceNow("api/now/table/$table")["result"].map { alertOf(it) }.sorted()
    }

    /**
     * Records without short_description fall back to description. ID plus two digits makes a full
     * UUID, so the last two characters name the alert.
     */
    private fun alertOf(record: JsonNode) = (record["short_description"] ?: record["description"]).asText().takeLast(2)

    private fun sysIdOf(records: Map<String, Map<String, JsonNode>>, table: String, alert: String) =
        records.getValue(table).getValue(alert)["sys_id"].asText()

    private fun sysId(table: String, query: String) = standIns.serviceNow("api/now/table/$table?sysparm_query=$query")["result"][0]["sys_id"].asText()

    private fun notes(alert: String) = standIns.suiteApi("alerts/${ID}$alert/notes")["alertNotes"].map { it["note"].asText() }

    /**
     * Writes as the sample user to the ServiceNow table API on port 80; on a status other than 200
     * the response body becomes the failure message.
     */
    private fun put(path: String, body: String) {
        val auth = Base64.getEncoder().encodeToString("aria.operations:aria.password".toByteArray())
        val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("http://127.0.0.1/api/now/table/$path"))
            .header("Authorization", "Basic $auth").header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, response.statusCode(), response.body())
    }

    private companion object {
        const val ID = "6a1d3c52-7b1e-4c3f-9d21-0b7a5e8f1c"
    }
}
