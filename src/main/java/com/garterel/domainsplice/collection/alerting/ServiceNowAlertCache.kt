package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.DomainSplicePaths
import java.io.File

/**
 * Cache of alerts we've previously sent. Allows us to keep track of alerts we've sent to an external system
 * and alerts that failed to be sent that should be retried.
 */
object ServiceNowAlertCache : AlertCache(File(DomainSplicePaths.ALERT_CACHE_FILE_PATH))
