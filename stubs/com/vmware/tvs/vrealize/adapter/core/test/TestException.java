// Stand-in for the monitoring platform SDK's TestException: a failed connection test, with its reason.
package com.vmware.tvs.vrealize.adapter.core.test;

public class TestException extends Exception {
    public TestException(String message) {
        super(message);
    }

    public TestException(String message, Throwable cause) {
        super(message, cause);
    }
}
