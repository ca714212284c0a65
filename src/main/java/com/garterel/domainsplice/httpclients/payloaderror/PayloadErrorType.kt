/*
 * Turns the error-type name in a JSON error object into one of these enum constants, each of which
 * holds a factory lambda that builds the matching PayloadError from a message string. Resolving a
 * type with fromErrorJson and then calling that constant's createError with a message yields the
 * error object. Names that match no constant resolve to UNKNOWN rather than failing.
 */
package com.garterel.domainsplice.httpclients.payloaderror

import com.garterel.domainsplice.httpclients.payloaderror.impl.Abandoned
import com.garterel.domainsplice.httpclients.payloaderror.impl.DuplicateLookupPayload
import com.garterel.domainsplice.httpclients.payloaderror.impl.DuplicatePayloadRecords
import com.garterel.domainsplice.httpclients.payloaderror.impl.DuplicateRelatedPayload
import com.garterel.domainsplice.httpclients.payloaderror.impl.DuplicateRelationshipTypes
import com.garterel.domainsplice.httpclients.payloaderror.impl.IdentificationRuleForLookupMissing
import com.garterel.domainsplice.httpclients.payloaderror.impl.IdentificationRuleForRelatedItemMissing
import com.garterel.domainsplice.httpclients.payloaderror.impl.IdentificationRuleMissing
import com.garterel.domainsplice.httpclients.payloaderror.impl.InsertFailed
import com.garterel.domainsplice.httpclients.payloaderror.impl.InsertNotAllowedForSource
import com.garterel.domainsplice.httpclients.payloaderror.impl.InvalidInputData
import com.garterel.domainsplice.httpclients.payloaderror.impl.LockTimeout
import com.garterel.domainsplice.httpclients.payloaderror.impl.MetadataRuleMissing
import com.garterel.domainsplice.httpclients.payloaderror.impl.MissingDependency
import com.garterel.domainsplice.httpclients.payloaderror.impl.MissingMatchingAttributes
import com.garterel.domainsplice.httpclients.payloaderror.impl.MultiMatch
import com.garterel.domainsplice.httpclients.payloaderror.impl.MultipleDependencies
import com.garterel.domainsplice.httpclients.payloaderror.impl.MultipleDuplicateRecords
import com.garterel.domainsplice.httpclients.payloaderror.impl.NoClassNameForIndependentCi
import com.garterel.domainsplice.httpclients.payloaderror.impl.NoLookupRulesForDependentCi
import com.garterel.domainsplice.httpclients.payloaderror.impl.QualificationLoop
import com.garterel.domainsplice.httpclients.payloaderror.impl.ReclassificationNotAllowed
import com.garterel.domainsplice.httpclients.payloaderror.impl.RequiredAttributeEmpty
import com.garterel.domainsplice.httpclients.payloaderror.impl.TypeConflictInQualification
import com.garterel.domainsplice.httpclients.payloaderror.impl.Unknown
import com.garterel.pendant.JsonObject

/**
 * This is the list of error types that are translated using [createError].
 */
enum class PayloadErrorType(internal val createError: (message: String) -> PayloadError?){
    /**
     * Each constant's name must equal the "error" string exactly, because valueOf is
     * case-sensitive: "LOCK_TIMEOUT" resolves to LOCK_TIMEOUT, but "lock_timeout" falls back to
     * UNKNOWN. Renaming a constant therefore changes which payloads it matches.
     */
    IDENTIFICATION_RULE_MISSING({ IdentificationRuleMissing(it) }),
    MISSING_MATCHING_ATTRIBUTES({ MissingMatchingAttributes(it) }),
    NO_CLASS_NAME_FOR_INDEPENDENT_CI({ NoClassNameForIndependentCi(it) }),
    IDENTIFICATION_RULE_FOR_LOOKUP_MISSING({ IdentificationRuleForLookupMissing(it) }),
    IDENTIFICATION_RULE_FOR_RELATED_ITEM_MISSING({ IdentificationRuleForRelatedItemMissing(it) }),
    NO_LOOKUP_RULES_FOR_DEPENDENT_CI({ NoLookupRulesForDependentCi(it) }),
    /**
     * Unlike most entries, this one calls a helper on InvalidInputData instead of a constructor.
     * Because createError is declared to return PayloadError?, callers must handle a null result
     * from any entry.
     */
    INVALID_INPUT_DATA({ InvalidInputData.getInvalidInputDataImpl(it) }),
    DUPLICATE_RELATIONSHIP_TYPES({ DuplicateRelationshipTypes(it) }),
    DUPLICATE_PAYLOAD_RECORDS({ DuplicatePayloadRecords(it) }),
    LOCK_TIMEOUT({ LockTimeout(it) }),
    MULTIPLE_DUPLICATE_RECORDS({ MultipleDuplicateRecords(it) }),
    REQUIRED_ATTRIBUTE_EMPTY({ RequiredAttributeEmpty(it) }),
    MISSING_DEPENDENCY({ MissingDependency(it) }),
    METADATA_RULE_MISSING({ MetadataRuleMissing(it) }),
    MULTIPLE_DEPENDENCIES({ MultipleDependencies.getMultipleDependenciesImpl(it) }),
    ABANDONED({ Abandoned.getAbandonedImpl(it) }),
    MULTI_MATCH({ MultiMatch.getMultiMatchImpl(it) }),
    QUALIFICATION_LOOP({ QualificationLoop(it) }),
    TYPE_CONFLICT_IN_QUALIFICATION({ TypeConflictInQualification(it) }),
    RECLASSIFICATION_NOT_ALLOWED({ ReclassificationNotAllowed(it) }),
    DUPLICATE_RELATED_PAYLOAD({ DuplicateRelatedPayload(it) }),
    DUPLICATE_LOOKUP_PAYLOAD({ DuplicateLookupPayload(it) }),
    INSERT_NOT_ALLOWED_FOR_SOURCE({ InsertNotAllowedForSource(it) }),
    INSERT_FAILED({ InsertFailed(it) }),
    /**
     * UNKNOWN is the fallback that fromErrorJson returns, so it must stay in the list. The
     * semicolon ends the constant list and is required before the companion body.
     */
    UNKNOWN({ Unknown(it) });
    /**
     * Placing fromErrorJson in the companion lets callers invoke it on the enum type itself, with
     * no constant in hand.
     */
    companion object{
        /**
         * Helper function used to work with json objects.
         * Uses the [error] param to get the string value at the path "error".
         * Then uses that to try and return a [PayloadErrorType] instance from its name.
         * If it fails to do this, it simply returns the [UNKNOWN] [PayloadErrorType].
         */
        fun fromErrorJson(error: JsonObject): PayloadErrorType{
            // Only the "error" field is read here. Any message text elsewhere in the object is
            // left for the caller to pass to createError.
            val errorNode = error.dig("error")
            val errorType = errorNode.asString()
            // Only the valueOf lookup is guarded. Anything thrown while reading the field above
            // propagates to the caller.
            return try{
                // valueOf throws IllegalArgumentException when no constant has this name. The
                // catch below turns that into UNKNOWN.
                PayloadErrorType.valueOf(errorType)
            } catch (e: Exception){
                // For example, a name such as "SOME_NEW_ERROR" with no matching constant lands
                // here. It then maps to an Unknown error instead of throwing.
                UNKNOWN
            }
        }
    }
}
