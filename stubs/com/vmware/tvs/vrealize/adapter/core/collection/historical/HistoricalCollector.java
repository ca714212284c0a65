// Stand-in for the monitoring platform SDK's HistoricalCollector (a return type only).
package com.vmware.tvs.vrealize.adapter.core.collection.historical;

public interface HistoricalCollector {
}
