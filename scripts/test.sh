#!/usr/bin/env bash
# Builds the plug-in and runs its tests against a real InfluxDB, started and stopped here.
set -eu
cd "$(dirname "$0")/.."
. scripts/influxdb.sh
trap stop_influxdb EXIT
mvn -B verify
