#!/usr/bin/env bash
# Starts the media server stand-in and MobiClient in MicroEmulator (under Xvfb when there is no display).
# Usage: ./start.sh   The server listens on 127.0.0.1:8765 (REQUEST::HOST in defaults.txt); its log goes to target/server.log.
set -e
cd "$(dirname "$0")"
mvn -q compile
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" server.MediaServer 8765 > target/server.log 2>&1 &
server=$!
trap 'kill $server $xvfb 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
    Xvfb :77 -screen 0 800x600x24 > /dev/null 2>&1 &
    xvfb=$!
    export DISPLAY=:77
    sleep 1
fi
java -cp "$cp" org.microemu.app.Main --usesystemclassloader --propertiesjad MobiClient.jad MobiClient
