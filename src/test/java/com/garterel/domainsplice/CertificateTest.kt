/*
 * Drives the adapter's certificate command through StandIns and checks the line it prints:
 * fingerprints still to accept and aliases imported by this run.
 */
package com.garterel.domainsplice

import com.vmware.tvs.vrealize.adapter.core.test.TestException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.io.File

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CertificateTest {
    private val standIns = StandIns()
    private val verify = mapOf("sn_ssl_config" to "Verify")

    @AfterAll
    fun stop() = standIns.close()

    @Test
    fun `with Verify the certificate is offered, imported once accepted, then trusted, and test connection passes`() {
        // Test connection fails before any certificate has been accepted.
        val untrusted = assertThrows<TestException> { standIns.run("test", identifiers = verify) }
        assertTrue(untrusted.message!!.startsWith("PKIX path building failed"), untrusted.message)

        // One fingerprint of 64 uppercase hex characters waits for acceptance, and nothing is
        // imported yet.
        assertTrue(Regex("To accept: \\[[0-9A-F]{64}]; imported: \\[]").matches(standIns.run("certificate", identifiers = verify)))
        // Accepting imports the certificate under an alias. The next listing then has nothing left
        // to accept, and test connection passes.
        assertEquals("To accept: []; imported: [bm-localhost--1204607085]", standIns.run("certificate", "accept", identifiers = verify))
        assertEquals("To accept: []; imported: []", standIns.run("certificate", identifiers = verify))
        assertEquals("Test connection passed", standIns.run("test", identifiers = verify))
    }

    @Test
    fun `only Verify checks the certificate, and the alias comes from the host as configured`() {
        // A platform folder of its own, without a truststore: the JVM's trust store setting is left as it is.
        val platform = File(standIns.home.toFile(), "other-platform")
        val other = standIns.instance.copy(vcopsDataVcops = platform.path)
        // Any mode but Verify gets the base class's answer.
        assertEquals("To accept: []; imported: []", host.run(other, "certificate", null))

        val mixedCase = other.copy(identifiers = other.identifiers + verify + ("sn_host" to "https://LocalHost:443/"))
        // The host is written in mixed case with scheme, port and slash; the alias comes out in
        // lower case, with a suffix other than the first test's.
        assertEquals("To accept: []; imported: [bm-localhost-798407571]", host.run(mixedCase, "certificate", "accept"))
    }
}
