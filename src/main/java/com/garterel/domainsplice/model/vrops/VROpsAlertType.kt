/*
 * Pairs an alert type with its subtype; both are required.
 */
package com.garterel.domainsplice.model.vrops

data class VROpsAlertType(val alertType: Type, val alertSubType: SubType)
