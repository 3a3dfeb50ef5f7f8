#!/usr/bin/env bash
# Starts the mod on the stand-in host: ./run.sh (server, one joined player) or ./run.sh client.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -n 1)}
mvn -q -f stubs/pom.xml install >&2
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
agent=stubs/target/runeforged-stubs-1.0.jar
exec "$JAVA_HOME/bin/java" -javaagent:"$agent${1:+=$1}" -cp "target/classes:$agent:$(cat target/classpath.txt)" \
    net.fabricmc.loader.impl.Launcher "$@"
