#!/usr/bin/env bash
# Starts the stand-in scheduling server (stubs/standin) and the client against it.
# Usage: bash stubs/run-with-standin.sh [port]   (from the project root; builds first)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${1:-41250}"
mvn -q -B -DskipTests package
# The client reads its settings from the preferences folder beside its jar.
mkdir -p target/preferences
cat > target/preferences/servers.xml <<XML
<?xml version="1.0" encoding="UTF-8"?>
<timeedit>
  <servers>
    <preferences>
      <auto_connect>1</auto_connect>
      <selected_server>0</selected_server>
    </preferences>
    <server>
      <name>Stand-in</name>
      <host>localhost</host>
      <port>$PORT</port>
    </server>
  </servers>
</timeedit>
XML
java -cp target/classes:target/test-classes standin.StandInServer "$PORT" stubs/accounts.txt &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java ${CLIENT_OPTS:-} -jar target/client.jar
