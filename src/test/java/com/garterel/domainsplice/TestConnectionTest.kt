/*
 * Runs "test" through one shared StandIns three ways. With no overrides it expects the passed
 * message. With a wrong sn_password credential, or with an http sn_host under Verify, it expects a
 * TestException carrying the reason.
 */
package com.garterel.domainsplice

import com.vmware.tvs.vrealize.adapter.core.test.TestException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TestConnectionTest {
    private val standIns = StandIns()

    @AfterAll
    fun stop() = standIns.close()

    @Test
    fun `the sample configuration passes the test connection`() {
        assertEquals("Test connection passed", standIns.run("test"))
    }

    @Test
    fun `a wrong password or an http host with Verify fails with the reason`() {
        val unauthorized = assertThrows<TestException> { standIns.run("test", credentials = mapOf("sn_password" to "wrong")) }
        assertEquals("ServiceNow client unauthorized. Check the supplied username and password.", unauthorized.message)

        val http = assertThrows<TestException> {
            standIns.run("test", identifiers = mapOf("sn_host" to "http://localhost", "sn_ssl_config" to "Verify"))
        }
        assertEquals("Hostname 'sn_host' beginning with http:// was defined, but the SSL Configuration is set to Verify.", http.message)
    }
}
