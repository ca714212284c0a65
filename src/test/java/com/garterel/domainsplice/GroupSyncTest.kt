/*
 * Tests group synchronisation, both end to end through collection cycles and directly on the
 * helper functions. The first test runs cycles through StandIns and reads groups and stats back
 * over the suite-api. The grouping test builds CIs with ci and VM resources with vms, runs
 * matchResourcesForGroupsAndAlerts, then addGroupProperties, createGroups and addHierarchyRules in
 * that order, and inspects the result. The matching test stops after
 * matchResourcesForGroupsAndAlerts. The last test drives ConfigurationManager through refresh and
 * updateConfigurationFile. withoutDepartment supplies the sample configuration less SN Department
 * to both the cycle test and the ConfigurationManager test.
 */
package com.garterel.domainsplice

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.configuration.ConfigurationManager
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.addGroupProperties
import com.garterel.domainsplice.helper.addHierarchyRules
import com.garterel.domainsplice.helper.createGroups
import com.garterel.domainsplice.helper.matchResourcesForGroupsAndAlerts
import com.garterel.domainsplice.httpclients.VROpsBodyBuilder
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.VROpsStringProperty
import com.garterel.domainsplice.model.vrops.getVROpsGroups
import com.garterel.domainsplice.model.vrops.getVROpsResources
import com.garterel.domainsplice.model.vrops.grouprules.CompareOperator
import com.garterel.domainsplice.model.vrops.grouprules.Rule
import com.garterel.domainsplice.model.vrops.grouprules.StringPropertyCondition
import com.garterel.pendant.jackson.asDocumentRoot
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPICredential
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.io.File

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GroupSyncTest {
    private val standIns = StandIns().also { host.platform(it.instance) }
    /**
     * The sample configuration in conf, read by the direct tests without any cycle.
     */
    private val sample = File(standIns.conf, "servicenow_config.json")
    /**
     * Keys the assertions compare against: the VMware VirtualMachine type and the two group types
     * of the sample.
     */
    private val vm = VROpsResourceType("VMWARE", "VirtualMachine")
    private val company = VROpsGroupType("SN Company")
    private val department = VROpsGroupType("SN Department")

    @AfterAll
    fun stop() = standIns.close()

    @Test
    fun `a cycle syncs groups, statistics and licensing, a removed group type goes once, one instance runs at a time`() {
        assertEquals("Collection passed", standIns.run("collect"))
        assertTrue(File(standIns.work, "previous_adapter_configuration.json").exists())
        // Snapshot of all groups with their ids; the later comparison includes the ids, so a group
        // deleted and recreated by the next cycle would fail it even with the same rules.
        val groups = groups()
        // Seven groups: Included and Excluded for CMDB State and, for each SN group type, its
        // values plus Unassigned.
        assertEquals(setOf("CMDB State::Included", "CMDB State::Excluded", "SN Company::Acme Corp", "SN Company::Unassigned",
            "SN Department::Engineering", "SN Department::Finance", "SN Department::Unassigned"), groups.keys)
        // The company group holds the VMs whose company equals the name and, through the
        // hierarchy, the department groups whose company property contains the name between ||
        // bars.
        assertEquals(listOf("VirtualMachine CMDB|SN Company EQ Acme Corp", "SN Department CMDB|SN Company CONTAINS ||Acme Corp||"),
            groups.getValue("SN Company::Acme Corp").second)
        assertEquals(listOf("VirtualMachine CMDB|Included EQ False"), groups.getValue("CMDB State::Excluded").second)
        // Looks up app-vm-01 by name to read the CMDB properties the cycle wrote on it.
        val app = standIns.suiteApi("resources?name=app-vm-01")["resourceList"][0]["identifier"].asText()
        val properties = standIns.suiteApi("resources/properties/latest/query", """{"resourceIds":["$app"],
            "propertyKeys":["CMDB|SN Company","CMDB|SN Department","CMDB|Included"]}""")["values"][0]["property-contents"]["property-content"]
        assertEquals(mapOf("CMDB|SN Company" to "Acme Corp", "CMDB|SN Department" to "Engineering", "CMDB|Included" to "True"),
            properties.associate { it["statKey"].asText() to it["values"][0].asText() })
        // single fails unless exactly one licensing resource matches, and its identifier must be
        // the adapter instance id.
        val licensing = standIns.suiteApi("resources?regex=Licensing&resourceKind=servicenow_licensing")["resourceList"].single()
        assertEquals(ADAPTER_INSTANCE, licensing["resourceKey"]["resourceIdentifiers"][0]["value"].asText())
        // The licensing count of synchronised resources must equal the adapter's matched count.
        assertEquals(stat(ADAPTER_INSTANCE, "Statistics|Resource|ServiceNow / vROps Resources Matched"),
            stat(licensing["identifier"].asText(), "summary|cmdb_resources_synchronized"))
        // Three group types created without failure: CMDB State, SN Company and SN Department.
        assertEquals(listOf(3.0, 0.0), listOf("Succeeded", "Failed").map { stat(ADAPTER_INSTANCE, "Statistics|Group Type|Created|$it") })

        // A cycle with no change creates and deletes nothing.
        assertEquals("Collection passed", standIns.run("collect"))
        assertEquals(groups, groups())

        // Without SN Department its group type and groups are deleted, each once.
        File(standIns.work, "servicenow_config.json").writeText(withoutDepartment())
        assertEquals("Collection passed", standIns.run("collect"))
        // Filtering out SN Company leaves only the CMDB State keys, proving every SN Department
        // group is gone.
        assertEquals(setOf("CMDB State::Included", "CMDB State::Excluded"), groups().keys.filterNot { it.startsWith("SN Company") }.toSet())
        // Exactly one group-type deletion succeeded and no group deletion failed.
        assertEquals(listOf(1.0, 0.0), listOf("Group Type|Deleted|Succeeded", "Group|Deleted|Failed")
            .map { stat(ADAPTER_INSTANCE, "Statistics|$it") })

        // A second instance is refused until the first is discarded.
        val second = mapOf("sn_host" to "127.0.0.1")
        // A second instance with another id and sn_host is refused while the first is active.
        assertEquals("Only one ServiceNow Adapter Instance can be running at the same time.",
            assertThrows<CollectionException> { standIns.run("collect", identifiers = second, id = 1002) }.message)
        // discard runs with the default id, that of the first instance, after which the second
        // instance collects.
        standIns.run("discard")
        assertEquals("Collection passed", standIns.run("collect", identifiers = second, id = 1002))
    }

    @Test
    fun `each group value gets a rule per resource type, an Unassigned group and hierarchy rules, read back as posted`() {
        val configuration = DomainSpliceConfiguration.readFromFile(sample.path)
        // vm-101 is in Finance and vm-102 has no department; both are in Acme Corp on vCenter A,
        // matching the two VMs.
        val matched = matchResourcesForGroupsAndAlerts(configuration,
            mapOf(CLASS to listOf(ci("vm-101", "A", "Acme Corp", "Finance"), ci("vm-102", "A", "Acme Corp", ""))),
            mapOf(vm to vms("vm-101" to "A", "vm-102" to "A")))
        addGroupProperties(matched, mapOf())
        // addHierarchyRules runs on the created groups before they are keyed, so acme's rules
        // below include the hierarchy rule.
        val groups = createGroups(matched, mapOf()).also { configuration.addHierarchyRules(it) }.associateBy { it.key }

        // Each group type gets an Unassigned group even when every CI has a company, and vm-102's
        // empty department gives the department Unassigned group.
        assertEquals(setOf("$company::Acme Corp", "$company::Unassigned", "$department::Finance", "$department::Unassigned"), groups.keys)
        val acme = groups.getValue("$company::Acme Corp")
        // The company group has one VM rule on equality and one department rule on containment.
        assertEquals(setOf(Rule(vm, condition("CMDB|SN Company", "Acme Corp")),
            Rule(department, condition("CMDB|SN Company", "||Acme Corp||", CompareOperator.CONTAINS))), acme.rules)
        assertEquals(setOf(Rule(vm, condition("CMDB|SN Department", "Unassigned"))), groups.getValue("$department::Unassigned").rules)
        // The department group carries its company between || bars, so CONTAINS matches whole
        // names: "||Acme Corporation||" does not contain "||Acme Corp||".
        assertEquals("||Acme Corp||", groups.getValue("$department::Finance").properties.single { it.key == "CMDB|SN Company" }.stringValue)

        // The posted body plus an id, the field the groups listing carries.
        val posted = VROpsBodyBuilder.buildGroupBody(acme).put("id", "g1")
        // The same group with its rule edited on the platform to keep no property condition, a form the adapter cannot read.
        val edited = posted.deepCopy().apply { (get("membershipDefinition")["rules"][0] as ObjectNode).remove("propertyConditionRules") }
        // Reads both through getVROpsGroups: the unedited body must give back the same key and
        // rules, and the edited one a group with no rules.
        val (readBack, unreadable) = (StandIns.MAPPER.createObjectNode().set<JsonNode>("groups",
            StandIns.MAPPER.createArrayNode().add(posted).add(edited)) as ObjectNode).getVROpsGroups()
        assertEquals(acme.key, readBack.key)
        assertTrue(readBack.hasSameRulesAs(acme))
        assertEquals(setOf<Rule>(), unreadable.rules)
    }

    @Test
    fun `resources match only when every mapped identifier is equal, and a CI without one is skipped`() {
        val configuration = DomainSpliceConfiguration.readFromFile(sample.path)
        // A CI without object_id, which the matching must skip.
        val withoutObjectId = ci("vm-104", "A").apply { (json.node as ObjectNode).remove("object_id") }
        // Only vm-101 matches: vm-102 differs in vCenter, the VM vm-103 has no VMEntityVCID and
        // the CI vm-104 has no object_id.
        val matched = matchResourcesForGroupsAndAlerts(configuration,
            mapOf(CLASS to listOf(ci("vm-101", "A"), ci("vm-102", "A"), ci("vm-103", "A"), withoutObjectId)),
            mapOf(vm to vms("vm-101" to "A", "vm-102" to "B", "vm-103" to null))).values.single()
        assertEquals(listOf("vm-101" to "vm-101"), matched.map {
            it.vROpsResource.getIdentifierValue("VMEntityObjectID") to it.serviceNowResource.json.dig("object_id").asString()
        })
    }

    @Test
    fun `a change is detected once, with the group types to add and to delete`() {
        // A copy of the sample that the test rewrites; no test writes previous.json before this,
        // so the first refresh sees a new configuration.
        val current = File(standIns.home.toFile(), "changing_config.json").apply { writeText(sample.readText()) }
        val manager = ConfigurationManager(null, AdapterConfiguration(current.path, "localhost", "u", "p",
            SuiteAPICredential("https://localhost:8443/suite-api", "admin", "p"), vROpsUiHostname = "localhost"),
            File(standIns.home.toFile(), "previous.json").path)
        manager.refresh()
        // With no previous file, every group type is to be added.
        assertTrue(manager.configurationIsNew())
        assertEquals(setOf(company, department), manager.groupTypesToAdd.toSet())
        // updateConfigurationFile makes the current configuration the baseline, so
        // configurationChanged is false even without another refresh.
        manager.updateConfigurationFile()
        assertFalse(manager.configurationChanged())

        current.writeText(withoutDepartment())
        manager.refresh()
        // Against the saved baseline only SN Department differs, so it is to be deleted and
        // nothing is added.
        assertTrue(manager.configurationChanged())
        assertEquals(listOf(department), manager.groupTypesToDelete)
        assertEquals(listOf<VROpsGroupType>(), manager.groupTypesToAdd)
        // Once saved and refreshed, the change is not reported again, so each change is detected
        // only once.
        manager.updateConfigurationFile()
        manager.refresh()
        assertFalse(manager.configurationChanged())
    }

    /** The sample configuration without the SN Department group type (SN Company alone in the hierarchy). */
    private fun withoutDepartment() = (StandIns.MAPPER.readTree(sample) as ObjectNode).apply {
        (get("resourceTypes")[0] as ObjectNode).apply {
            (get("groupTypes") as ArrayNode).remove(1)
            // Index 1 of the first resource type's groupTypes is removed, so the sample must list
            // SN Department second; the hierarchy is replaced by SN Company alone.
            set<JsonNode>("groupHierarchies", StandIns.MAPPER.readTree("""[[{"resourceKind":"SN Company"}]]"""))
        }
    }.toString()

    /** The adapter's groups by "type::name", with their ids and their rules as "kind key operator value". */
    private fun groups() = standIns.suiteApi("resources/groups")["groups"].associate { group ->
        "${group["resourceKey"]["resourceKindKey"].asText()}::${group["resourceKey"]["name"].asText().trimStart('\u200b', '\u200c')}" to
            (group["id"].asText() to group["membershipDefinition"]["rules"].flatMap { rule ->
                rule["propertyConditionRules"].map {
                    "${rule["resourceKindKey"]["resourceKind"].asText()} ${it["key"].asText()} ${it["compareOperator"].asText()} ${it["stringValue"].asText()}"
                }
            })
    }

    /**
     * Takes the first data point of the first stat returned for the key on the resource.
     */
    private fun stat(resource: String, key: String) = standIns.suiteApi("resources/stats/latest/query",
        """{"resourceId":["$resource"],"statKey":["$key"]}""")["values"][0]["stat-list"]["stat"][0]["data"][0].asDouble()

    private fun condition(key: String, value: String, operator: CompareOperator = CompareOperator.EQ) =
        StringPropertyCondition(VROpsStringProperty(key, value), operator)

    /**
     * sys_id is the object id's digits left-padded with zeros to 32 characters: "vm-101" gives 29
     * zeros then "101". Company and department go under flat dotted keys, empty by default.
     */
    private fun ci(objectId: String, vCenter: String, company: String = "", department: String = "") = ServiceNowResource(CLASS,
        (StandIns.MAPPER.createObjectNode().put("sys_id", objectId.filter(Char::isDigit).padStart(32, '0')).put("object_id", objectId)
            .put("vcenter_uuid", vCenter).put("company.name", company).put("department.name", department)).asDocumentRoot())

    /** VirtualMachine resources as the suite-api lists them, by object id and vCenter id (null: without one). */
    private fun vms(vararg ids: Pair<String, String?>) = StandIns.MAPPER.createObjectNode().set<ObjectNode>("resourceList",
        StandIns.MAPPER.valueToTree(ids.map { (objectId, vCenter) ->
            mapOf("identifier" to "uuid-$objectId", "resourceKey" to mapOf("name" to objectId, "adapterKindKey" to "VMWARE",
                "resourceKindKey" to "VirtualMachine", "resourceIdentifiers" to (listOf("VMEntityObjectID" to objectId, "VMEntityVCID" to vCenter))
                    .filter { it.second != null }.map { (name, value) ->
                        mapOf("identifierType" to mapOf("name" to name, "dataType" to "STRING", "isPartOfUniqueness" to true), "value" to value)
                    }), "resourceStatusStates" to listOf<Any>())
        })).getVROpsResources()

    companion object {
        // The adapter instance id used to read its statistics and expected as the licensing
        // resource's identifier.
        const val ADAPTER_INSTANCE = "4c35fbc8-7817-5320-a7e2-704e9a2b652f"
        // The CI class by which both CI lists and every ci() resource are keyed.
        val CLASS = ServiceNowResourceType("cmdb_ci_vmware_instance")
    }
}
