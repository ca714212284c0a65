package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * Contains the configuration settings for a vROps resource type.
 */
data class VROpsResourceConfig(val type: VROpsResourceType)
