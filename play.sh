#!/usr/bin/env bash
# Builds the game, starts the stand-in for the game's server (stubs/gateway) and then the game in
# MicroEmulator's window, with a hosts file that points gateway.example at this machine.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" gateway.Server stubs/levels &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Djdk.net.hosts.file=stubs/hosts -cp "$CP" org.microemu.app.Main --appclassloader system app.MidletHolder
