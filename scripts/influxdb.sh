# Sourced by test.sh and connect.sh: installs InfluxDB 1.x (Debian's influxdb package) when
# influxd is missing, starts it on 127.0.0.1:8086 with auth enabled, its data in a temporary folder
# and usage reporting off, creates the admin user and waits for it. The caller stops it with
# stop_influxdb.
INFLUXDB_URL=${INFLUXDB_URL:-http://127.0.0.1:8086}
INFLUXDB_USERNAME=${INFLUXDB_USERNAME:-admin}
INFLUXDB_PASSWORD=${INFLUXDB_PASSWORD:-admin-secret}
export INFLUXDB_URL INFLUXDB_USERNAME INFLUXDB_PASSWORD

if ! command -v influxd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq influxdb >/dev/null
fi

INFLUXDB_DIR=$(mktemp -d)
INFLUXDB_REPORTING_DISABLED=true \
INFLUXDB_BIND_ADDRESS=127.0.0.1:8088 \
INFLUXDB_META_DIR="$INFLUXDB_DIR/meta" \
INFLUXDB_DATA_DIR="$INFLUXDB_DIR/data" \
INFLUXDB_DATA_WAL_DIR="$INFLUXDB_DIR/wal" \
INFLUXDB_HTTP_BIND_ADDRESS=127.0.0.1:8086 \
INFLUXDB_HTTP_AUTH_ENABLED=true \
  influxd run -config /dev/null >"$INFLUXDB_DIR/influxd.log" 2>&1 &
INFLUXDB_PID=$!

stop_influxdb() {
  { kill "$INFLUXDB_PID"; wait "$INFLUXDB_PID"; } 2>/dev/null || true
  rm -rf "$INFLUXDB_DIR"
}

for _ in $(seq 60); do
  curl -sf "$INFLUXDB_URL/ping" >/dev/null && break
  sleep 0.5
done
# The first user may be created without credentials, and must be an admin.
curl -sf "$INFLUXDB_URL/query" \
  --data-urlencode "q=CREATE USER \"$INFLUXDB_USERNAME\" WITH PASSWORD \$password WITH ALL PRIVILEGES" \
  --data-urlencode "params={\"password\": \"$INFLUXDB_PASSWORD\"}" >/dev/null || { cat "$INFLUXDB_DIR/influxd.log"; stop_influxdb; exit 1; }
