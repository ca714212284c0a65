/*
 * Maps alert subtypes to fixed string codes and resolves codes back to subtypes.
 */
package com.garterel.domainsplice.model.vrops

enum class SubType {

    AVAILABILITY {
        override val value: String
            get() = "18"
    },
    PERFORMANCE {
        override val value: String
            get() = "19"
    },
    CAPACITY {
        override val value: String
            get() = "20"
    },
    COMPLIANCE {
        override val value: String
            get() = "21"
    },
    CONFIGURATION {
        override val value: String
            get() = "22"
    };

    /**
     * Each constant supplies its own code by overriding this getter, and no two SubType codes are
     * the same.
     */
    abstract val value: String

    companion object {

        /**
         * Scans the constants in declaration order using exact string equality. For example,
         * fromValue("20") returns CAPACITY, while an unlisted code such as "23" returns null.
         */
        fun fromValue(value: String): SubType? {
            SubType.values().forEach {
                if(it.value == value) {
                    return it
                }
            }

            return null
        }
    }
}
