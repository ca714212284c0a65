/*
 * Pairs an adapter instance ID with the state it reports; VROpsResource.exists() looks for
 * NOT_EXISTING.
 */
package com.garterel.domainsplice.model.vrops

data class VROpsStatusState(val adapterId: String, val resourceState: State) {

    enum class State {
        STOPPED,
        STARTING,
        STARTED,
        STOPPING,
        UPDATING,
        FAILED,
        MAINTAINED,
        MAINTAINED_MANUAL,
        REMOVING,
        NOT_EXISTING,
        NONE,
        UNKNOWN
    }

}
