/*
 * Starts the two local Python servers and a private adapter home for a test, then offers calls
 * into them: run for adapter jobs, serviceNow and suiteApi for HTTP reads, and restartSuiteApi for
 * changed suite-api data. Construction copies the sample configuration, the custom trees and the
 * ops-cli script into a temporary home. It then derives the instance from the sample
 * adapter_instance.json with its paths pointing there. The suite-api token is acquired on first
 * use and cached until restartSuiteApi clears it. close stops both servers and deletes the home.
 */
package com.garterel.domainsplice

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import host.AdapterInstance
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Test support, as the README's start does it: the ServiceNow and suite-api stand-in servers on loopback, an
 * adapter home of the test's own (the sample configuration copied in) and the host stand-in to run the jobs.
 */
class StandIns(vropsData: File = VROPS_DATA, snData: File = SN_DATA) : AutoCloseable {
    /**
     * Property initializers run in declaration order, so home exists before start writes the
     * servers' logs into it.
     */
    val home: Path = Files.createTempDirectory("servicenow-adapter-home")
    val conf: File = home.resolve("servicenow_adapter3/conf/config_samples").toFile()
    val work: File = home.resolve("servicenow_adapter3/work").toFile()
    /**
     * Assigned in init, after the sample files are copied.
     */
    val instance: AdapterInstance
    /**
     * Port 80 for ServiceNow and 8443 for the suite-api are the ports start waits on.
     */
    private var serviceNow = start("servicenow", snData, 80)
    private var suiteApi = start("vrops", vropsData, 8443)
    /**
     * Cached suite-api token: null until the first suiteApi call and again after a restart.
     */
    private var token: String? = null

    init {
        // Paths are relative to the working directory, so the tests must run from the project
        // root.
        File("servicenow_adapter3/conf/config_samples").copyRecursively(conf)
        // The custom trees are also copied into work.
        File(conf, "custom_trees").copyRecursively(File(work, "custom_trees"))
        File("stubs/alive/tools/opscli/ops-cli.py").copyTo(home.resolve("alive/tools/opscli/ops-cli.py").toFile())
        val sample: AdapterInstance = MAPPER.readValue(File(conf, "adapter_instance.json"))
        // Only the home-related paths change; the platform user and data folders both point at
        // work/platform.
        instance = sample.copy(adapterHome = home.toString(), aliveBase = home.resolve("alive").toString(),
            vcopsBaseUser = File(work, "platform").path, vcopsDataVcops = File(work, "platform").path)
    }

    /** Runs one job through the host stand-in, with the sample instance changed by [identifiers] and [credentials]. */
    fun run(command: String, argument: String? = null, identifiers: Map<String, String> = mapOf(),
             credentials: Map<String, String> = mapOf(), id: Long = instance.id): String =
        host.run(instance.copy(id = id, identifiers = instance.identifiers + identifiers,
            credentials = instance.credentials + credentials), command, argument)

    /** Restarts the suite-api stand-in with the sample data changed by [edit]. */
    fun restartSuiteApi(edit: (ObjectNode) -> Unit) {
        // Always starts from VROPS_DATA, so each call's edit replaces any earlier one rather than
        // adding to it.
        val data = MAPPER.readTree(VROPS_DATA) as ObjectNode
        edit(data)
        val file = home.resolve("vrops-data.json").toFile().also { MAPPER.writeValue(it, data) }
        // The old server must have exited before the new one starts, or start's port check could
        // succeed against the old process.
        suiteApi.destroy()
        suiteApi.waitFor()
        suiteApi = start("vrops", file, 8443)
        // Forces the next suiteApi call to acquire a token from the new server.
        token = null
    }

    /** Reads a ServiceNow table through the Table API as the sample user. */
    fun serviceNow(pathAndQuery: String): JsonNode {
        // Basic authentication: the user and password joined by a colon, base64-encoded.
        val auth = Base64.getEncoder().encodeToString("aria.operations:aria.password".toByteArray())
        // Plain HTTP on the default port 80, where the ServiceNow server listens.
        return send(HttpRequest.newBuilder(URI("http://127.0.0.1/$pathAndQuery")).header("Authorization", "Basic $auth"))
    }

    /** Calls the suite-api stand-in as the platform's admin user. */
    fun suiteApi(pathAndQuery: String, postBody: String? = null): JsonNode {
        val base = "https://127.0.0.1:8443/suite-api/api/"
        // Acquires a token only when none is cached, then reuses it for every later call.
        val acquired = token ?: send(HttpRequest.newBuilder(URI(base + "auth/token/acquire"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("""{"username":"admin","password":"ops-Stand1n"}""")))["token"].asText()
            .also { token = it }
        val request = HttpRequest.newBuilder(URI(base + pathAndQuery)).header("Authorization", "vRealizeOpsToken $acquired")
            .header("Content-Type", "application/json")
        // Sends GET when no body is given and POST with one.
        return send(if (postBody == null) request else request.POST(HttpRequest.BodyPublishers.ofString(postBody)))
    }

    override fun close() {
        // Each server is destroyed and waited for before the home holding their logs is deleted.
        listOf(serviceNow, suiteApi).forEach { it.destroy(); it.waitFor() }
        home.toFile().deleteRecursively()
    }

    private fun start(server: String, data: File, port: Int): Process {
        // Server output and errors go to <server>.log in the home, which the failure message below
        // quotes.
        val process = ProcessBuilder("python3", "stubs/$server/server.py", "--data", data.absolutePath)
            .redirectErrorStream(true).redirectOutput(home.resolve("$server.log").toFile()).start()
        // Polls the port up to 100 times, 100 ms apart, giving a server about ten seconds to
        // accept a connection.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return process
            Thread.sleep(100)
        }
        throw IllegalStateException("The $server stand-in did not start: ${home.resolve("$server.log").toFile().readText()}")
    }

    /**
     * The body is parsed as JSON whatever the status code.
     */
    private fun send(request: HttpRequest.Builder): JsonNode =
        MAPPER.readTree(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body())

    companion object {
        // Registers the Kotlin module, so readValue can build Kotlin data classes such as
        // AdapterInstance through their constructors.
        val MAPPER = jacksonObjectMapper()
        val VROPS_DATA = File("stubs/vrops/data.json")
        val SN_DATA = File("stubs/servicenow/data.json")
        private val CLIENT: HttpClient = HttpClient.newBuilder().sslContext(SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }), null)
        }).build()
    }
}
