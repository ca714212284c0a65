package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.httpclients.HasValue
import com.garterel.domainsplice.httpclients.Limit
import com.garterel.domainsplice.httpclients.ListRequestParameter
import com.garterel.domainsplice.httpclients.Query
import com.garterel.domainsplice.httpclients.QuerySeparator
import com.garterel.domainsplice.httpclients.RequestParameter
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.ServiceNowClientException
import com.garterel.pendant.JsonException
import com.garterel.pendant.MissingKeyException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext

/**
 * Validates that the supplied user has the correct ACLs to perform adapter operations.
 *
 * If the user has the admin role and does not have ACL admin override, this verification step will be significantly
 * slower unless the supplied user has explicitly been assigned the required roles.
 *
 * Can throw [ConfigurationException] when validation fails.
 */
internal suspend fun DomainSpliceConfiguration.validateAcls(serviceNowClient: ServiceNowClient) {
    // Runs first so that an unreadable `security_acl_detail` table or operation reference fails
    // with an AclConfigurationException before any requirement queries are made.
    serviceNowClient.testAclPermission()

    val alertingAcls = getAlertingAclRequirements()
    val cmdbSyncAcls = getCmdbSyncAclRequirements(serviceNowClient)
    // Set union removes requirements shared between alerting, CMDB sync and resource types.
    val requirementsForConfiguration = alertingAcls + cmdbSyncAcls + getResourceTypeAclRequirements()

    // Any client failure here is reported as missing access to `sys_user_has_role`, whatever the
    // underlying cause.
    val userRoles = try {
        getUserRoleSysIdsToName(serviceNowClient)
    } catch (e: ServiceNowClientException) {
        throw createFailureForAclCheckTable("sys_user_has_role")
    }
    val errors = mutableListOf<String>()

    //This is a basic check for ITIL. If the user is not assigned ITIL, it is likely an any role in the ACL might be missed.
    if (userRoles.none { (_, roleName) -> roleName == "itil" }) {
        // This does not stop validation. It is collected and thrown together with any ACL errors
        // by the admin or standard check.
        errors.add("The supplied user does not have required `itil` role assigned to it.")
    }

    if (userRoles.any { (_, roleName) -> roleName == "admin" }) {
        validateAdminUser(serviceNowClient, requirementsForConfiguration, userRoles, errors)
    }
    else {
        validateStandardUser(serviceNowClient, userRoles, requirementsForConfiguration, errors)
    }
}

private suspend fun validateAdminUser(
    serviceNowClient: ServiceNowClient,
    requirementsForConfiguration: Set<Acl>,
    userRoles: Map<String, String>,
    errors: MutableList<String>
) {
    // These ACLs are not bypassed by the admin role, so any required ACL in this list must be
    // covered some other way.
    val aclsWithoutAdminOverride = getAdminAcls(serviceNowClient, false)
    val requiredAclsWithoutPermission = requirementsForConfiguration.filter {
        aclsWithoutAdminOverride.contains(it)
    }
    /*
    Admin ACL verification differs from a standard user because admin typically bypasses all ACL checks.
    Instead, we assume that admin has override ACL permission. If that has not been enabled, we check to see if the
    admin user has the required permissions assigned to it. If the user does not have those ACL's and also does not
    have ACL override permissions, then we validate that permission explicitly.
     */
    if (requiredAclsWithoutPermission.isNotEmpty()) {
        // Checks explicit role assignments before the broad override query, so that query only
        // runs when roles do not cover the requirement.
        val foundAcls = getAclsAssignedToUser(serviceNowClient, userRoles.keys)
        val aclsWithoutAdminOverrideOrExplicitRoleAssignedToUser = requiredAclsWithoutPermission.filterNot {
            foundAcls.contains(it)
        }
        if (aclsWithoutAdminOverrideOrExplicitRoleAssignedToUser.isNotEmpty()) {
            // Only ACLs with no row that has admin override enabled are reported, so an ACL also
            // listed with override passes.
            val aclsWithAdminOverride = getAdminAcls(serviceNowClient, true)
            val aclsAdminDoesNotHave = aclsWithoutAdminOverrideOrExplicitRoleAssignedToUser.filterNot {
                aclsWithAdminOverride.contains(it)
            }
            if (aclsAdminDoesNotHave.isNotEmpty()) {
                errors.add(
                    "The following required ACLs exist without admin override enabled, and are not explicitly " +
                            "assigned to a role this admin user has: $aclsAdminDoesNotHave"
                )
            }
        }
    }

    // Throws even when the only error is the missing `itil` role.
    if (errors.isNotEmpty()) throw ConfigurationException(errors.joinToString(separator = " "))
}

private suspend fun validateStandardUser(
    serviceNowClient: ServiceNowClient,
    userRoles: Map<String, String>,
    requirementsForConfiguration: Set<Acl>,
    errors: MutableList<String>
) {
    val foundAcls = getAclsAssignedToUser(serviceNowClient, userRoles.keys)
    // Any required ACL not granted through one of the user's active roles is reported.
    val requirementsNotMet = requirementsForConfiguration.filterNot { foundAcls.contains(it) }

    if (requirementsNotMet.isNotEmpty()) {
        errors.add(
            "The following required ACLs were not found on user roles associated with the provided user: " +
                    requirementsNotMet
        )
    }

    if (errors.isNotEmpty()) throw ConfigurationException(errors.joinToString(separator = " "))
}

/**
 * This ensures the supplied user has permission to query the table that holds acl information.
 * If this check fails, we supply a configuration exception indicating to the user that this check may
 * be purposefully ignored at save time.
 */
private suspend fun ServiceNowClient.testAclPermission() {
    /*
    We need to check if the table has the correct ACL for queries to go off of.
    A single-row query on the same table is made and its result is inspected.
     */
    val limit = Limit(1)

    val aclFields = ReturnedFields()
    aclFields.add("acl_operation.name")

    val parameters = listOf<RequestParameter>(limit, aclFields)

    val aclResult = getTable("security_acl_detail", parameters)
    // An unparsable response is treated like an empty one: both are reported as missing read
    // access to `security_acl_detail`.
    val result = try {
        val root = aclResult.asDocumentRoot()
        root.dig("result").asJsonArray().toList()
    } catch (e: JsonException) {
        emptyList()
    }

    if (result.isEmpty()) {
        throw createFailureForAclCheckTable("security_acl_detail")
    }

    // The row is readable, but the dot-walked operation name is absent, so the failure is
    // attributed to `sys_security_operation`.
    try {
        result.first().asJsonObject().dig("acl_operation.name")
    } catch (e: MissingKeyException) {
        //The user can still query the table but the result did not return the 'acl_operation.name' property.
        throw createFailureForAclCheckTable("sys_security_operation")
    }
}

private fun createFailureForAclCheckTable(table: String): AclConfigurationException {
    return AclConfigurationException(
        "Cannot validate ACLs because the assigned user does not have permission to access the '$table' table. " +
                "If you do not want to assign read permissions to '$table' to the user, " +
                "you can save the adapter instance despite this error, but collection will encounter errors if the " +
                "ACLs are incorrect. The list of required ACLs can be found in the product documentation."
    )
}

/**
 * Queries all acl's whose admin override flag matches [adminOverride].
 */
private suspend fun getAdminAcls(serviceNowClient: ServiceNowClient, adminOverride: Boolean): List<Acl> {
    val aclFields = ReturnedFields()
    aclFields.add("acl_name")
    aclFields.add("acl_operation.name")

    val aclQuery = Query(QuerySeparator.OR)
    aclQuery.add(HasValue("acl_admin_overrides", "$adminOverride"))

    val parameters = listOf<ListRequestParameter<*>>(aclFields, aclQuery)
    val aclResult = serviceNowClient.getTable("security_acl_detail", parameters)

    return parseAclResult(aclResult)
}

/**
 * For each role delivered to the configuration, we call and parse the ACL's that are associated to that role.
 */
private suspend fun getAclsAssignedToUser(serviceNowClient: ServiceNowClient, userRoleSysIds: Set<String>): List<Acl> {
    val aclFields = ReturnedFields()
    aclFields.add("acl_name")
    aclFields.add("acl_operation.name")

    // Queries run concurrently in a scope built from the current context; results are awaited in order.
    val currentScope = CoroutineScope(currentCoroutineContext())
    val deferred = userRoleSysIds.map { userRole ->
        currentScope.async(CoroutineName("User ACL Roles")) {
            val aclQuery = Query(QuerySeparator.OR)
            aclQuery.add(HasValue("aclrole_sys_user_role.sys_id", userRole))

            val parameters = listOf<ListRequestParameter<*>>(aclFields, aclQuery)
            val aclResult = serviceNowClient.getTable("security_acl_detail", parameters)
            parseAclResult(aclResult)
        }
    }
    // Results are awaited in role order and concatenated. Duplicates across roles are kept, which
    // only affects `contains` lookups, not correctness.
    return deferred.flatMap { it.await() }
}

/**
 * Parses the ACL information from the `security_acl_detail` table.
 */
private fun parseAclResult(aclResult: ObjectNode): List<Acl> {
    return try {
        val root = aclResult.asDocumentRoot()
        // A missing `result` array fails the whole validation, while single rows without an
        // operation or name are dropped.
        root.dig("result").asJsonArray().mapNotNull { element ->
            val obj = element.asJsonObject()
            try {
                val aclOperation = AclOperation.fromApi(obj.dig("acl_operation.name").asString())
                val aclName = obj.dig("acl_name").asString()
                Acl(aclName, aclOperation)
            }
            catch (e: JsonException) {
                /*
                We do not care about entries in this table that are not tied to an operation.
                 */
                null
            }
        }
    }
    catch (e: JsonException) {
        throw ConfigurationException("Could not parse ACL json. Cannot validate ACLs.")
    }
}

/**
 * Parses the [Pair] values of sys_id to name for the supplied user's assigned roles.
 * This can throw exception when the supplied user does not have permission to read the `sys_user_has_role` table.
 */
private suspend fun getUserRoleSysIdsToName(serviceNowClient: ServiceNowClient): Map<String, String> {
    val roleFields = ReturnedFields()
    roleFields.add("role.sys_id")
    roleFields.add("role.name")

    val roleQuery = Query()
    roleQuery.add(HasValue("user.user_name", serviceNowClient.username))
    roleQuery.add(HasValue("state", "active"))

    val parameters = listOf<ListRequestParameter<*>>(roleFields, roleQuery)
    val roleResult = serviceNowClient.getTable("sys_user_has_role", parameters)
    return try {
        val root = roleResult.asDocumentRoot()
        root.dig("result").asJsonArray().mapNotNull { element ->
            try {
                val sysId = element.asJsonObject().dig("role.sys_id").asString()
                // A role without a readable name is still kept by sys_id for ACL lookups, but it
                // can never match `itil` or `admin`.
                val name = try {
                    element.asJsonObject().dig("role.name").asString()
                } catch (e: JsonException) {
                    ""
                }
                Pair(sysId, name)
            } catch (e: JsonException) {
                null
            }
        }.toMap()
    }
    catch (e: JsonException) {
        throw ConfigurationException("Could not parse user roles json. Cannot validate ACLs.")
    }
}

/**
 * Collects the ACLs required by the configured alerting destinations.
 */
private fun DomainSpliceConfiguration.getAlertingAclRequirements(): Set<Acl> {
    val roleRequirements = mutableSetOf<Acl>()
    // Shared validation tables are required once when there is at least one alerting config. Each
    // destination table then needs both READ and WRITE.
    if (alertingConfigs.isNotEmpty()) {
        roleRequirements.addAll(AlertingConfig.tablesUsedForValidation.map { Acl(it, AclOperation.READ) })
    }
    alertingConfigs.forEach {
        roleRequirements.add(Acl(it.serviceNowDestination.table, AclOperation.READ))
        roleRequirements.add(Acl(it.serviceNowDestination.table, AclOperation.WRITE))
    }
    return roleRequirements
}

private suspend fun DomainSpliceConfiguration.getCmdbSyncAclRequirements(serviceNowClient: ServiceNowClient): Set<Acl> {
    val roleRequirements = mutableSetOf<Acl>()
    cmdbSyncConfiguration?.let { syncConfiguration ->
        roleRequirements.addAll(CmdbSyncConfiguration.tablesUsedForValidation.map { Acl(it, AclOperation.READ) })
        addSyncClassAclRequirements(roleRequirements, syncConfiguration)
        addDiscoveryAclRequirements(syncConfiguration, serviceNowClient, roleRequirements)
    }
    return roleRequirements
}

private suspend fun addDiscoveryAclRequirements(
    cmdbSyncConfiguration: CmdbSyncConfiguration,
    serviceNowClient: ServiceNowClient,
    roleRequirements: MutableSet<Acl>
) {
    val discoverySettings = cmdbSyncConfiguration.enabledTrees.mapNotNull { tree -> tree.discoverySettings }

    discoverySettings.forEach {
        // Optional discovery is only required when the instance reports it in use. Non-optional
        // discovery is always required.
        val usesDiscovery = if (it.discoveryIsOptional) {
            it.discoveryClass.discoveryIsInUse(
                serviceNowClient,
                null
            )
        } else true
        if (usesDiscovery) {
            roleRequirements.add(Acl(it.discoveryClass.resourceType.cmdbCiClass, AclOperation.READ))
            roleRequirements.add(Acl(it.discoveryClass.resourceType.cmdbCiClass, AclOperation.EDIT_CI_RELATIONS))
        }
    }
}

private fun addSyncClassAclRequirements(
    roleRequirements: MutableSet<Acl>,
    cmdbSyncConfiguration: CmdbSyncConfiguration
) {
    cmdbSyncConfiguration.enabledTrees.flatMap { tree -> tree.syncClasses }.forEach { syncClass ->
        roleRequirements.add(Acl(syncClass.resourceType.serviceNow.cmdbCiClass, AclOperation.READ))
        roleRequirements.add(Acl(syncClass.resourceType.serviceNow.cmdbCiClass, AclOperation.EDIT_CI_RELATIONS))
        // Every sync mode except POPULATE_ONLY can remove CIs, so DELETE is required on each
        // synced class.
        if (cmdbSyncConfiguration.syncMode != CmdbSyncMode.POPULATE_ONLY) {
            roleRequirements.add(Acl(syncClass.resourceType.serviceNow.cmdbCiClass, AclOperation.DELETE))
        }
    }
}

private fun DomainSpliceConfiguration.getResourceTypeAclRequirements(): Set<Acl> {
    val roleRequirements = mutableSetOf<Acl>()
    if (resourceTypes.isNotEmpty()) {
        resourceTypes.forEach {
            roleRequirements.add(Acl(it.serviceNow.type.cmdbCiClass, AclOperation.READ))
        }
        // Group validation tables are needed once if any resource type has group configurations.
        if (resourceTypes.any { it.groupConfigurations.isNotEmpty() }) {
            roleRequirements.addAll(GroupConfiguration.tablesUsedForValidation.map { Acl(it, AclOperation.READ) })
        }
        // `svc_ci_assoc` is read only when some group configuration uses the association table.
        if (resourceTypes.any { it.groupConfigurations.any { groupConfiguration -> groupConfiguration.useAssocTable } }) {
            roleRequirements.add(Acl("svc_ci_assoc", AclOperation.READ))
        }
    }
    return roleRequirements
}
