/*
 * Maps resource types to fixed string codes and resolves codes back to types.
 */
package com.garterel.domainsplice.model.vrops

enum class Type {

    APPLICATION {
        override val value: String
            get() = "15"
    },
    VIRTUALIZATION {
        override val value: String
            get() = "16"
    },
    HARDWARE {
        override val value: String
            get() = "17"
    },
    STORAGE {
        override val value: String
            get() = "18"
    },
    NETWORK {
        override val value: String
            get() = "19"
    };

    /**
     * Each constant supplies its own code by overriding this getter, and no two Type codes are the
     * same.
     */
    abstract val value: String

    companion object {

        /**
         * Scans the constants in declaration order using exact string equality. For example,
         * fromValue("17") returns HARDWARE, while an unlisted code such as "20" returns null.
         */
        fun fromValue(value: String): Type? {
            Type.values().forEach {
                if(it.value == value) {
                    return it
                }
            }

            return null
        }
    }
}
