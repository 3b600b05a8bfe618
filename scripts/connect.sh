#!/usr/bin/env bash
# Starts the plug-in in its host: InfluxDB, a single-node Kafka broker (KRaft) on 127.0.0.1:9092
# and a Kafka Connect standalone worker (REST on 127.0.0.1:8083) running the example connectors of
# config/. Stays in the foreground until Ctrl-C, then stops all it started.
set -eu
cd "$(dirname "$0")/.."
root=$PWD

# The plug-in's jar and its own runtime dependencies, and the host's classpath.
mvn -B -q -DskipTests package dependency:copy-dependencies \
  -DincludeScope=runtime -DoutputDirectory=target/plugin/kafka-connect-influxdb
cp target/kafka-connect-influxdb-*.jar target/plugin/kafka-connect-influxdb/
mvn -B -q -P connect dependency:build-classpath \
  -DincludeScope=compile -Dmdep.outputFile=target/connect.classpath
classpath=$(cat target/connect.classpath)

. scripts/influxdb.sh
run=$(mktemp -d)
pids=()
stop_all() {
  for ((i = ${#pids[@]} - 1; i >= 0; i--)); do
    { kill "${pids[i]}"; wait "${pids[i]}"; } 2>/dev/null || true
  done
  stop_influxdb
  rm -rf "$run"
}
trap stop_all EXIT
trap 'exit 0' INT TERM

# The source's measurement monitor needs the database to exist.
curl -sf -u "$INFLUXDB_USERNAME:$INFLUXDB_PASSWORD" "$INFLUXDB_URL/query" \
  --data-urlencode "q=CREATE DATABASE example" >/dev/null

cat > "$run/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$run/kafka
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
java -cp "$classpath" kafka.tools.StorageTool format -c "$run/server.properties" \
  -t "$(java -cp "$classpath" kafka.tools.StorageTool random-uuid 2>/dev/null)" >"$run/kafka.log" 2>&1
java -cp "$classpath" kafka.Kafka "$run/server.properties" >>"$run/kafka.log" 2>&1 &
pids+=($!)

cat > "$run/worker.properties" <<PROPS
bootstrap.servers=127.0.0.1:9092
listeners=http://127.0.0.1:8083
key.converter=org.apache.kafka.connect.json.JsonConverter
value.converter=org.apache.kafka.connect.json.JsonConverter
key.converter.schemas.enable=false
value.converter.schemas.enable=false
offset.storage.file.filename=$run/connect.offsets
plugin.path=$root/target/plugin
PROPS
java -cp "$classpath" org.apache.kafka.connect.cli.ConnectStandalone "$run/worker.properties" \
  config/influxdb-sink.properties config/influxdb-source.properties >"$run/connect.log" 2>&1 &
pids+=($!)

echo "Kafka on 127.0.0.1:9092, Kafka Connect on http://127.0.0.1:8083, InfluxDB on $INFLUXDB_URL."
echo "Logs in $run (kafka.log, connect.log). Ctrl-C stops them."
wait
