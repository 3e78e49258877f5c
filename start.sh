#!/usr/bin/env bash
# Builds the plug-in and starts ImageJ with it installed:
# target/imagej/plugins/EvraVio_.jar, its dependency jars in target/imagej/plugins/jars.
set -eu
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
mkdir -p target/imagej/plugins
cp target/EvraVio_.jar target/imagej/plugins/
exec java -jar target/imagej/ij.jar -ijpath target/imagej "$@"
