#!/bin/sh
# Builds the game, starts the stand-in server on port 8765, then the game in MicroEmulator (240x320).
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath || exit 1
java stubs/GameServer.java 8765 &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
java -cp "$(cat target/run.classpath)" org.microemu.app.Main --appclasspath target/classes --quit \
    --resizableDevice 240 320 --propertiesjad game.jad Application
