/*
 * Declares the contract for reading and changing ServiceNow alerting records: two retrieve
 * overloads fetch records, and four batch operations take a scope name plus records and report
 * results through a RestResultStatisticHolder.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.helper.TimeRange
import com.garterel.domainsplice.helper.TimeRangeType
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecords
import com.garterel.domainsplice.model.vrops.VROpsAlert

/**
 * Client for alerting records in ServiceNow.
 */
interface IServiceNowAlertingClient {
    val states: Map<String, Any>

    suspend fun retrieve(timeRangeType: TimeRangeType, timeRange: TimeRange): ServiceNowAlertingRecords

    /**
     * Second retrieve overload, keyed by a scope name and a list of vROps alerts instead of a time
     * range.
     */
    suspend fun retrieve(scopeName: String, vROpsAlerts: List<VROpsAlert>): ServiceNowAlertingRecords

    /**
     * Open, reopen, update and close share one shape: a scope name and a batch of records go in,
     * and statistics typed by ServiceNowAlertingRecord come out.
     */
    suspend fun open(scopeName: String, alertingRecords: ServiceNowAlertingRecords): RestResultStatisticHolder<ServiceNowAlertingRecord>

    suspend fun reopen(scopeName: String, alertingRecords: ServiceNowAlertingRecords): RestResultStatisticHolder<ServiceNowAlertingRecord>

    suspend fun update(scopeName: String, alertingRecords: ServiceNowAlertingRecords): RestResultStatisticHolder<ServiceNowAlertingRecord>

    suspend fun close(scopeName: String, alertingRecords: ServiceNowAlertingRecords): RestResultStatisticHolder<ServiceNowAlertingRecord>
}
