/*
 * Names three kinds of time range: OPEN, UPDATE and CLOSE.
 */
package com.garterel.domainsplice.helper

enum class TimeRangeType {
    OPEN, UPDATE, CLOSE
}
