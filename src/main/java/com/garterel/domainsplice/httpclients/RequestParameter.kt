package com.garterel.domainsplice.httpclients

/**
 * Request Parameter
 *
 * The 'toString()' method builds the URL parameter; two parameters are equal when their URL forms are equal.
 */
sealed class RequestParameter
{
    protected abstract val parameterName: String
    abstract override fun toString(): String

    // Equality compares rendered URL strings only, so any two empty lists compare equal.
    override fun equals(other: Any?) =
        if(other is RequestParameter)
            other.toString() == toString()
        else false
}
