package com.garterel.domainsplice.httpclients.payloaderror

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.payloaderror.impl.Unknown
import com.garterel.pendant.JsonObject
import com.garterel.pendant.MissingKeyException

/**
 * Represents errors that can arise when sending IRE payloads to the API, for example due to a bad payload or invalid credentials.
 * See [PayloadErrorType] for currently supported options.
 *
 * @param message Contains the error message as it appears in the raw error. This should not be exposed
 * to the customer, and instead invokers should pull relevant parts out to display.
 * For example, take the PayloadError for missing attributes. If a class is returned after
 * the "missing attributes" text along with attribute names, those attribute names should be
 * shown to the customer.
 */
abstract class PayloadError(val message: String) {
    abstract val definition: PayloadErrorDefinition

    /**
     * (Parsing Helper) Returns the string between [valueBefore] and [valueAfter]
     */
    protected fun String.getDesiredPart(valueBefore: String, valueAfter: String, useLastOccurrence: Boolean = false): String {
        return if (useLastOccurrence) {
            // If valueBefore is absent, the whole receiver is kept before cutting at valueAfter.
            // For "a=1;a=2;" with "a=" and ";", the first occurrence gives "1" and the last gives
            // "2".
            substringAfterLast(valueBefore).substringBefore(valueAfter)
        } else {
            substringAfter(valueBefore).substringBefore(valueAfter)
        }
    }

    @JvmName("getDesiredPartOf")
    protected fun getDesiredPart(text: String, valueBefore: String, valueAfter: String, afterLastOccurrence: Boolean = false) =
        text.getDesiredPart(valueBefore, valueAfter, afterLastOccurrence)

    companion object {
        private const val MAX_MESSAGE_SIZE = 400

        /**
         * Converts an error Json object from query results into a [PayloadError] of
         * the appropriate type. If one cannot be created, an [Unknown]
         * is returned
         */
        fun createPayloadError(error: JsonObject): PayloadError? {
            val message = try {
                error.dig("message").asString()
            } catch (e: MissingKeyException) {
                return null //we have no handle on what this error is
            }

            // Any failure identifying the type or building the error falls back to Unknown, so a
            // message that was read is never dropped.
            try {
                return PayloadErrorType.fromErrorJson(error).createError(message)
            } catch (e: Exception) {
                return Unknown(message)
            }
        }

        /**
         * Produces a message intending to inform the user of the errors encountered while pushing a payload to ServiceNow. Combines the
         * recommended action when appropriate and removes duplicates. The IRE items themselves are not returned with this message and should
         * instead be included in a support bundle for the sake of formatting and brevity
         */
        fun getCombinedErrorMessage(errors: List<PayloadError>, items: List<IREItem>, logger: SimpleLogger?): String {
            // Errors with equal definitions are combined together, and groups keep the order of
            // their first error.
            val payloadErrorsByDefinition = errors.groupBy { it.definition }
            val definitionGroupedMessages = payloadErrorsByDefinition.mapNotNull { (definition, definitionErrors) ->
                //Expose error message, catch errors that are most relevant to user, but still surface errors converting messages
                val errorMessage = try {
                    // A null from combine removes the group from the output and skips its logging.
                    definition.combine(definitionErrors, items) ?: return@mapNotNull null
                } catch (e: Exception) {
                    // If combining throws, the group is still reported, labelled with the
                    // definition's class name.
                    logger?.warnAndDebug("Could not combine error messages of type ${definition.javaClass.simpleName}", e)
                    definition.defaultCombine(definition.javaClass.simpleName, definitionErrors)
                }

                logger?.error(errorMessage)
                logger?.error(definition.recommendedAction)
                return@mapNotNull (errorMessage)
            }

            val combinedErrorMessages = definitionGroupedMessages.joinToString("\n")

            // The limit counts the joined group messages only, not the header. Above 400
            // characters the details are replaced by a pointer to the logs, where each group was
            // already written.
            return if (combinedErrorMessages.length > MAX_MESSAGE_SIZE) {
                "Detected several errors when attempting to send payload. For details and recommended action, see logs"
            } else {
                "Detected errors when attempting to send payload. For recommended action, see logs.\n$combinedErrorMessages"
            }
        }
    }
}
