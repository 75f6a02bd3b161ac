#!/bin/bash
# Builds the MIDlet, starts the stand-in server (stubs/standin) on port 8471, runs the MIDlet in
# MicroEmulator's window with jalrelia.jad, and stops the server when the window closes.
# Arguments go to the stand-in server, e.g. --sms or --latest 2.2.0.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.StandInServer 8471 "$@" &
SERVER=$!
trap 'kill $SERVER' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8471) 2>/dev/null; do sleep 0.2; done
java -cp "$CP" org.microemu.app.Main --appclassloader system jalrelia.JalreLiaMidlet --propertiesjad jalrelia.jad
