package com.garterel.domainsplice.httpclients

/**
 * Config Option
 *
 * Represents an option for the sysparm_display_value
 */
class Display(type: Type): SimpleRequestParameter() {

    /**
     * The value sent is the option string, not the enum name. For example, LABELS sends
     * sysparm_display_value=true.
     */
    enum class Type(val option: String) {
        ALL("all"), LABELS("true"), IDS("false")
    }

    override val parameterName: String = "sysparm_display_value"
    override val value: String = type.option

}
