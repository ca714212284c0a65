package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.model.vrops.VROpsResource

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Represents a discovery object: the Aria Operations field that holds the host of a vCenter server, and how it is
 * turned into the URL stored in CMDB.
 */
abstract class DiscoveryUrl(
    val vropsDataType: DiscoveryFieldType,
    val hostField: String
) {
    /**
     * The column of the vCenter CIs within CMDB that this attribute should be inserted into. The value of this column
     * is the same for all discovery objects.
     */
    val cmdbColumn = "datacenter_url"

    /**
     * Given the host field that this is based on, generates all possible instances the value can present as instead of
     * just the single value that is here. This includes the resolved host names and addresses.
     */
    fun getAcceptableHostValues(
        resource: VROpsResource,
        logger: SimpleLogger?
    ): Set<String> {
        // A missing field or a null value yields an empty set, so a resource without this host
        // field matches nothing rather than matching on an empty string.
        val returnedValue = resource.getFieldForResourceMatchType(
            vropsDataType.dataType, hostField
        )?.stringValue ?: return emptySet()

        // getByName takes either a literal address or a host name, and a name may need a DNS
        // lookup. An unresolvable host is logged at info level and only leaves this null, so the
        // raw forms below are still returned.
        val ipv4 = try {
            InetAddress.getByName(returnedValue)
        } catch (e: UnknownHostException) {
            logger?.info("Could not get InetAddress for Discovery Resource with host field ${returnedValue}")
            null
        } catch (e: SecurityException) {
            logger?.warnAndDebug(
                "Could not get InetAddress for Discovery Resource with host field '${returnedValue}' due to a security issue",
                e
            )
            null
        }

        // Lookup failures here are handled as above: this stays null and the remaining forms are
        // still returned.
        val ipv6 = try {
            Inet6Address.getByName(returnedValue)
        } catch (e: UnknownHostException) {
            logger?.info("Could not get Inet6Address for Discovery Resource with host field ${returnedValue}")
            null
        } catch (e: SecurityException) {
            logger?.warnAndDebug(
                "Could not get Inet6Address for Discovery Resource with host field '${returnedValue}' due to a security issue",
                e
            )
            null
        }

        return setOfNotNull(
            returnedValue,
            returnedValue.substringBefore("."),

            ipv4?.hostName,
            ipv4?.hostName?.substringBefore("."),
            ipv4?.hostAddress,

            ipv6?.hostName,
            ipv6?.hostName?.substringBefore("."),
            ipv6?.hostAddress,
        )
    }

    /**
     * Given the vROps property value, converts it into the URL string that would go into the CMDB attribute.
     */
    abstract fun toUrl(propValue: String): String
}
