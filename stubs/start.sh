#!/usr/bin/env bash
# Starts the stand-ins and the plug-in in its host, as the tests do: the vCenter stand-in on
# $NET.2:443, the TrueNAS stand-in on $NET.3 (JSON-RPC and legacy) and on $NET.4 (legacy protocol
# only), and the plug-in on $NET.1:8080 (NET defaults to 127.0.0). Binding ports 80 and 443 needs
# root. Ctrl-C stops them all. RUN_DIR (default /tmp/truenas-vcp-run) holds their files and APP_HOME.
set -euo pipefail
cd "$(dirname "$0")/.."
NET=${NET:-127.0.0}
RUN=${RUN_DIR:-/tmp/truenas-vcp-run}
mkdir -p "$RUN/vcenter"
if ! command -v go >/dev/null || [ ! -d /usr/share/gocode/src/github.com/vmware/govmomi ]; then
  apt-get update -qq && apt-get install -y -qq golang-go golang-github-vmware-govmomi-dev
fi
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
(cd stubs/vcenter && GOPATH=/usr/share/gocode GO111MODULE=off go build -o "$RUN/vcenter-stub" .)
trap 'kill 0' EXIT
rm -f "$RUN/vcenter/vcenter-truststore.p12"
"$RUN/vcenter-stub" -addr "$NET.2" -dir "$RUN/vcenter" -user administrator@vsphere.local -password 'Admin!23' &
sed "s/127\.0\.0\.3/$NET.3/g" stubs/truenas/state.json > "$RUN/truenas.json"
java -cp "$CP" stub.truenas.TrueNasStub "$RUN/truenas.json" --address "$NET.3" &
sed "s/127\.0\.0\.3/$NET.4/g" stubs/truenas/state.json > "$RUN/truenas-legacy.json"
java -cp "$CP" stub.truenas.TrueNasStub "$RUN/truenas-legacy.json" --address "$NET.4" --legacy-only &
while [ ! -s "$RUN/vcenter/vcenter-truststore.p12" ]; do sleep 0.2; done
java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$CP" -Dtruenas.vcp.home="$RUN/home" \
  -Djavax.net.ssl.trustStore="$RUN/vcenter/vcenter-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 -Dvcenter.url="https://$NET.2/sdk" \
  -Dvcenter.user=administrator@vsphere.local '-Dvcenter.password=Admin!23' \
  stub.vsphere.client.VsphereClientHost "$NET.1:8080"
