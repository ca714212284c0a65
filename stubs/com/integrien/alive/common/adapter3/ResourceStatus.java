// Stand-in for the monitoring platform SDK's ResourceStatus (a parameter type only).
package com.integrien.alive.common.adapter3;

public class ResourceStatus {
}
