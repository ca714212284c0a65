/*
 * Holds the number of relations added and deleted as one value.
 */
package com.garterel.domainsplice.collection.cmdbSync.helpers

data class RelationAddDeleteResult(val relationsAdded: Int, val relationsDeleted: Int)
