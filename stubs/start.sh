#!/bin/bash
# Starts the ServiceNow and suite-api stand-ins on loopback, runs the host stand-in (the platform's collector)
# against them, and stops them again.
#   bash stubs/start.sh                                  -> `test`, then one `collect`, with the sample instance
#   bash stubs/start.sh INSTANCE_FILE COMMAND [ARG]      -> that one command (test | collect [N] | certificate [accept] | discard)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -o -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt 2>/dev/null ||
    mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p servicenow_adapter3/work/custom_trees servicenow_adapter3/work/platform
cp servicenow_adapter3/conf/config_samples/custom_trees/* servicenow_adapter3/work/custom_trees/
python3 stubs/servicenow/server.py > servicenow_adapter3/work/servicenow-stand-in.log 2>&1 & sn=$!
python3 stubs/vrops/server.py --port 8443 > servicenow_adapter3/work/suite-api-stand-in.log 2>&1 & vr=$!
trap 'kill $sn $vr 2>/dev/null' EXIT
for port in 80 443 8443; do
    until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
done
export VMWARE_PYTHON_3_BIN="${VMWARE_PYTHON_3_BIN:-$(command -v python3)}"
host() { java -cp "target/classes:$(cat target/classpath.txt)" host.HostKt "$@"; }
if [ $# -gt 0 ]; then
    host "$@"
else
    instance=servicenow_adapter3/conf/config_samples/adapter_instance.json
    host $instance test
    host $instance collect
fi
