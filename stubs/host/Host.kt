// Stand-in for the monitoring platform's collector, the host program that loads the adapter. It does the
// collector's part and no more: reads an adapter-instance file, builds the ResourceConfig and AdapterConfig,
// creates ServiceNowAdapter and runs one of its jobs:
//   java ... host.HostKt INSTANCE_FILE test | collect [CYCLES] | certificate [accept] | discard
// The instance file (JSON) holds "id", "identifiers", "credentials", "suiteApi" {url, user, password} and the
// folders "adapterHome", "aliveBase", "vcopsBaseUser" and "vcopsDataVcops" (relative to the current directory).
package host

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.garterel.domainsplice.ServiceNowAdapter
import com.integrien.alive.common.adapter3.CheckCertificateParam
import com.integrien.alive.common.adapter3.ResourceStatus
import com.integrien.alive.common.adapter3.TestParam
import com.integrien.alive.common.adapter3.config.AdapterConfig
import com.integrien.alive.common.adapter3.config.CertificateConfig
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import java.io.File
import kotlin.system.exitProcess

data class AdapterInstance(
    val id: Long,
    val identifiers: Map<String, String>,
    val credentials: Map<String, String>,
    val suiteApi: Map<String, String>,
    val adapterHome: String,
    val aliveBase: String,
    val vcopsBaseUser: String,
    val vcopsDataVcops: String
)

/** Sets the platform's settings for [instance] and returns its adapter config. */
fun platform(instance: AdapterInstance): AdapterConfig {
    System.setProperty("adapter.home", instance.adapterHome)
    System.setProperty("ALIVE_BASE", File(instance.aliveBase).absolutePath)
    System.setProperty("vcops.base.user", instance.vcopsBaseUser)
    System.setProperty("VCOPS_DATA_VCOPS", File(instance.vcopsDataVcops).absolutePath)
    instance.suiteApi.forEach { (key, value) -> System.setProperty("suiteapi.$key", value) }
    // The platform keeps its truststore's password beside it.
    File(instance.vcopsDataVcops, "user/conf/ssl/storePass.properties").takeUnless { it.exists() }
        ?.apply { parentFile.mkdirs(); writeText("truststore.password=changeit\n") }
    // The platform trusts what its truststore holds, as the adapter's certificate check leaves it.
    val trustStore = File(instance.vcopsDataVcops, "user/conf/ssl/tcserver.truststore")
    if (trustStore.exists()) {
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword",
            java.util.Properties().apply { File(trustStore.parentFile, "storePass.properties").reader().use(::load) }
                .getProperty("truststore.password"))
    }
    return AdapterConfig(ResourceConfig(instance.id, instance.identifiers, instance.credentials))
}

/** Runs one job of the adapter as the collector would and returns what came back. */
fun run(instance: AdapterInstance, command: String, argument: String?): String {
    val config = platform(instance)
    val resource = config.adapterInstResource
    val adapter = ServiceNowAdapter()
    adapter.init(config, mapOf())
    return when (command) {
        "test" -> {
            adapter.getTester(ResourceStatus(), resource).test(TestParam(config))
            "Test connection passed"
        }
        "collect" -> {
            adapter.configure(ResourceStatus(), resource)
            val collector = adapter.getLiveDataCollector(ResourceStatus(), resource)
            repeat(argument?.toInt() ?: 1) { collector.getCurrentMetrics(resource, ResourceCollection()) }
            "Collection passed"
        }
        "certificate" -> {
            var result = adapter.onCheckCertificate(CheckCertificateParam(config))
            if (argument == "accept" && result.certificatesToAccept.isNotEmpty()) {
                // The user accepts the offered certificates, and the platform checks again.
                adapter.init(config, result.certificatesToAccept.associate {
                    it.thumbprint to CertificateConfig(it.thumbprint, it.pem, true)
                })
                result = adapter.onCheckCertificate(CheckCertificateParam(config))
            }
            "To accept: ${result.certificatesToAccept.map { it.thumbprint }}; imported: ${result.importedAliases}"
        }
        "discard" -> {
            adapter.onDiscard()
            "Discarded"
        }
        else -> throw IllegalArgumentException("Unknown command $command")
    }
}

fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: INSTANCE_FILE test | collect [CYCLES] | certificate [accept] | discard")
        exitProcess(2)
    }
    val instance: AdapterInstance = jacksonObjectMapper().readValue(File(args[0]))
    try {
        println(run(instance, args[1], args.getOrNull(2)))
    } catch (e: Exception) {
        println("${e.javaClass.simpleName}: ${e.message}")
        exitProcess(1)
    }
    exitProcess(0)
}
