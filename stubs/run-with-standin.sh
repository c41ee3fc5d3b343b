#!/usr/bin/env bash
# Starts the stand-in scheduling server (stubs/standin) and the client against it.
# Usage: bash stubs/run-with-standin.sh [port]   (from the project root; builds first)
# The stand-in's HTTP side listens on port+1; servers.xml's signature_url points there.
# Optional environment: SIGNATURE=<sig> (empty = asked at start) makes the server a signature-mode
# one; AUTO_CONNECT=0 shows the server dialog; ROOT_LOGIN=1 writes cert.xml (root login allowed);
# STANDIN_OPTS passes -D options to the stand-in (-Dstandin.upgrade=..., -Dstandin.disabled=...).
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${1:-41250}"
HTTP_PORT=$((PORT + 1))
mvn -q -B -DskipTests package
# The client reads its settings from the preferences folder beside its jar.
mkdir -p target/preferences
if [ -n "${SIGNATURE+set}" ]; then
  ADDRESS="<signature>$SIGNATURE</signature>"
else
  ADDRESS="<host>localhost</host>
      <port>$PORT</port>"
fi
cat > target/preferences/servers.xml <<XML
<?xml version="1.0" encoding="UTF-8"?>
<timeedit>
  <servers>
    <preferences>
      <auto_connect>${AUTO_CONNECT:-1}</auto_connect>
      <selected_server>0</selected_server>
      <signature_url>http://127.0.0.1:$HTTP_PORT/srvconf/</signature_url>
    </preferences>
    <server>
      <name>Stand-in</name>
      $ADDRESS
    </server>
  </servers>
</timeedit>
XML
if [ "${ROOT_LOGIN:-0}" = 1 ]; then
  cat > target/preferences/cert.xml <<XML
<timeedit>
  <root_login_cert>$(base64 -w0 stubs/rootlogin.p12)</root_login_cert>
  <root_login_password>changeit</root_login_password>
</timeedit>
XML
else
  rm -f target/preferences/cert.xml
fi
java ${STANDIN_OPTS:-} -cp target/classes:target/test-classes standin.StandInServer "$PORT" stubs/accounts.txt "$HTTP_PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java ${CLIENT_OPTS:-} -jar target/client.jar
