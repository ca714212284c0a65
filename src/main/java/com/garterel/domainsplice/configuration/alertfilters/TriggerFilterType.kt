package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Represents a type of filter that is applied to an alert after it has been received by Domain
 * Splice.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
/**
 * The "type" property picks the subclass, e.g. {"type": "impacts"} deserializes as Impact. Jackson
 * rejects a name not listed here, so each new subclass needs an entry.
 */
@JsonSubTypes(
        JsonSubTypes.Type(name = "alertTypes", value = AlertTypes::class),
        JsonSubTypes.Type(name = "impacts", value = Impact::class),
        JsonSubTypes.Type(name = "alertDefinitions", value = AlertDefinitions::class)
)
sealed class TriggerFilterType {
    /**
     * Determines if the trigger applies to an Alert.
     * @param alert The alert to check
     * @return True if this trigger applies to this alert
     */
    abstract fun appliesTo(alert: VROpsAlert): Boolean

    /**
     * Performs any validation on the AlertFilter
     * @param vrOpsClient a VROps client for API retrieval if necessary
     */
    internal abstract suspend fun validate(vrOpsClient: VROpsClient)
}
