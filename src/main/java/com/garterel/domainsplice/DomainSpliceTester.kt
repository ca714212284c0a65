/*
 * Runs the adapter's connection test. It builds the adapter configuration from the instance
 * resource, validates it on its own and against that instance, and reads the configuration file it
 * names. It then opens both HTTP clients and runs the configuration's initialize and test steps on
 * a coroutine dispatcher backed by a cached thread pool. Any Exception becomes a TestException,
 * and the dispatcher is closed whether the test passes or fails.
 */
package com.garterel.domainsplice

import com.garterel.domainsplice.configuration.AclFailBehavior
import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.checkAdapterConfiguration
import com.garterel.domainsplice.helper.checkAdapterConfigurationAgainstInstance
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.httpclients.ClientController
import com.garterel.domainsplice.httpclients.ClientThreadFactory
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.integrien.alive.common.adapter3.TestParam
import com.vmware.tvs.vrealize.adapter.core.test.TestException
import com.vmware.tvs.vrealize.adapter.core.test.Tester
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

class DomainSpliceTester(private val loggerFactory: AdapterLoggerFactory) : Tester {

    internal val logger = loggerFactory.makeLogger(this.javaClass.name)

    override fun test(testParam: TestParam) {
        // Created before the try block so the finally block can always close it; each test call
        // gets its own thread pool.
        val coroutineDispatcher = Executors.newCachedThreadPool(ClientThreadFactory("Test Dispatcher")).asCoroutineDispatcher()
        try {
            val adapterInstanceResource = testParam.adapterConfig.adapterInstResource
            // Passes null as the third argument, where ServiceNowAdapter.configure passes its
            // adapterConfig.
            val adapterConfigurationDefinition = AdapterConfiguration.fromVROps(loggerFactory, adapterInstanceResource, null)

            //Perform AdapterConfiguration and Instance Validation.
            checkAdapterConfiguration(adapterConfigurationDefinition)
            checkAdapterConfigurationAgainstInstance(testParam.adapterConfig.adapterInstResource, adapterConfigurationDefinition, loggerFactory)

            //Read the configuration file named in the adapter configuration
            val configFile = adapterConfigurationDefinition.configFilePath
            val  domainSpliceConfiguration = DomainSpliceConfiguration.readFromFile(configFile)

            // withClients hands both clients to the lambda, and runBlocking holds the test thread
            // until both suspend calls finish.
            ClientController.withClients(loggerFactory, adapterConfigurationDefinition){
                serviceNowClient: ServiceNowClient, vROpsClient: VROpsClient ->
                runBlocking(coroutineDispatcher) {
                    domainSpliceConfiguration.initialize(serviceNowClient, vROpsClient, logger)
                    // initialize must complete before test runs, and THROW_EXCEPTION is passed as
                    // the ACL failure behaviour.
                    domainSpliceConfiguration.test(serviceNowClient, vROpsClient, AclFailBehavior.THROW_EXCEPTION, logger)
                }
            }
        }
        catch (e: Exception){
            // Keeps the original exception as the cause, so its stack trace reaches the framework.
            throw TestException(e.message, e)
        }
        finally {
            // Closing an executor-backed dispatcher shuts down its thread pool, so no test threads
            // are left running.
            coroutineDispatcher.close()
        }
    }
}
