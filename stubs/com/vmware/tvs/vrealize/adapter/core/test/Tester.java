// Stand-in for the monitoring platform SDK's Tester: the test-connection call.
package com.vmware.tvs.vrealize.adapter.core.test;

import com.integrien.alive.common.adapter3.TestParam;

public interface Tester {
    void test(TestParam testParam) throws TestException;
}
