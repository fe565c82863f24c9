#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --appclassloader system app.MidletHolder
