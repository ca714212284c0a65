/*
 * Lists the allowed relationship types between objects; each value carries two labels joined by
 * "::", such as "Runs on::Runs", and CmdbRelationship stores that combined string.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

/**
 * Controls the valid relationship type between objects
 */

enum class  CmdbRelationshipType( val stringRepresentation: String) {
    HOSTED_ON_HOSTS("Hosted on::Hosts"),
    RUNS_ON_RUNS("Runs on::Runs"),
    MEMBERS_MEMBER_OF ("Members::Member of"),
    CONTAINS_CONTAINED_BY("Contains::Contained by"),
    PROVIDES_STORAGE_FOR_STORED_ON("Provides storage for::Stored on"),
    USED_BY_USES("Used by::Uses"),
    REGISTERED_ON_HAS_REGISTERED("Registered on::Has registered"),
    MANAGED_BY_MANAGES("Managed by::Manages")
}
