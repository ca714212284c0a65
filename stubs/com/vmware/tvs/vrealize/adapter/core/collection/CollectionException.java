// Stand-in for the monitoring platform SDK's CollectionException: a failed collection cycle.
package com.vmware.tvs.vrealize.adapter.core.collection;

public class CollectionException extends Exception {
    public CollectionException(String message) {
        super(message);
    }

    public CollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
