/*
 * Two constants that choose between throwing an exception and logging the failure.
 */
package com.garterel.domainsplice.configuration

enum class AclFailBehavior {
    THROW_EXCEPTION,
    LOG_FALIURE
}
