#!/usr/bin/env bash
# Starts the stand-ins (analytics/sign-in server on https://localhost:8443, DMS push server on
# wss://localhost:8444 with its push port on http://127.0.0.1:8090) and the agent, in an agent home
# laid out from conf/. The agent is started again while it exits with status 3 (restart).
# Usage: bin/agent.sh [AGENT_HOME]   (default: ./agent-home; stand-ins record under AGENT_HOME/standin)
set -euo pipefail
cd "$(dirname "$0")/.."
REPO=$(pwd)
HOME_DIR=$(realpath -m "${1:-agent-home}")
RECORD="$HOME_DIR/standin"
[ -f target/data-agent-1.0.jar ] || mvn -B -q package -DskipTests
CP="$REPO/target/data-agent-1.0.jar:$REPO/target/lib/*"

mkdir -p "$HOME_DIR/conf" "$HOME_DIR/bin" "$HOME_DIR/logs" "$HOME_DIR/lib/binaryFiles" "$RECORD"
ln -sfn "$REPO/stubs/odbc" "$HOME_DIR/lib/binaryFiles/odbc"
ln -sfn "$REPO/stubs/oledb" "$HOME_DIR/lib/binaryFiles/oledb"
for f in serveragent.config agentversion.properties drivers.json; do
    [ -f "$HOME_DIR/conf/$f" ] || cp "conf/$f" "$HOME_DIR/conf/$f"
done
if [ ! -f "$HOME_DIR/standin.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 365 -dname "CN=localhost" \
        -ext "SAN=dns:localhost,ip:127.0.0.1" -keystore "$HOME_DIR/standin.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit >/dev/null
    keytool -exportcert -alias standin -keystore "$HOME_DIR/standin.p12" -storepass changeit -file "$HOME_DIR/standin.crt" >/dev/null
fi
# The start's certificate step merges conf/cacerts into zcert/cacerts, copies that to the agent's JRE
# (-Djre.home) and adds the certificate files under zcert/ to it; the agent JVM trusts that file.
JRE_CACERTS="$HOME_DIR/jre/lib/security/cacerts"
if [ ! -f "$HOME_DIR/conf/cacerts" ]; then
    cp "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts" "$HOME_DIR/conf/cacerts"
    chmod u+w "$HOME_DIR/conf/cacerts"
    keytool -importcert -noprompt -alias standin -file "$HOME_DIR/standin.crt" -keystore "$HOME_DIR/conf/cacerts" \
        -storepass changeit >/dev/null
fi
mkdir -p "$(dirname "$JRE_CACERTS")"
[ -f "$JRE_CACERTS" ] || cp "$HOME_DIR/conf/cacerts" "$JRE_CACERTS"

java -cp "$CP" standin.server.AnalyticsServerStandIn 8443 "$HOME_DIR/standin.p12" changeit "$RECORD" localhost:8444 \
    > "$RECORD/analytics.out" 2>&1 &
SERVER_PID=$!
java -cp "$CP" standin.dms.DMSPushServer keystore="$HOME_DIR/standin.p12" storepass=changeit port=8444 pushport=8090 record="$RECORD" \
    > "$RECORD/dms.out" 2>&1 &
DMS_PID=$!
trap 'kill $SERVER_PID $DMS_PID 2>/dev/null || true' EXIT
sleep 2

status=3
while [ "$status" -eq 3 ]; do
    set +e
    java -Dagent.home="$HOME_DIR" -Djre.home="$HOME_DIR/jre" -Djavax.net.ssl.trustStore="$JRE_CACERTS" \
        -Djavax.net.ssl.trustStorePassword=changeit -cp "$CP" com.zoho.agent.system.starter.AgentStarter
    status=$?
    set -e
    echo "agent exited with status $status"
done
exit "$status"
