/*
 * Sealed base holding the key and operator shared by string and numeric conditions.
 */
package com.garterel.domainsplice.model.vrops.grouprules

sealed class PropertyCondition (val key: String, val compareOperator: CompareOperator)
