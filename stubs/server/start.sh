#!/bin/bash
# Stand-in for the back office's PostgreSQL database, written from the waiter app's own queries.
# Starts a throwaway cluster "waiterstub" on 127.0.0.1:${STUB_PG_PORT:-55432} (user postgres, no
# password: trust) and recreates database "restaurant" from schema.sql and seed.sql. Idempotent.
# Prints the address to type into the app's Settings screen (ADDRESS; DB_NAME stays "restaurant").
# Tests clone it: CREATE DATABASE x TEMPLATE restaurant (no connection to it is left open).
set -euo pipefail
PORT=${STUB_PG_PORT:-55432}
DIR=$(cd "$(dirname "$0")" && pwd)
command -v pg_createcluster >/dev/null ||
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null; }
V=$(ls /usr/lib/postgresql | sort -n | tail -1)
OLD=$(pg_lsclusters -h | awk -v v="$V" '$1 == v && $2 == "waiterstub" {print $3}')
if [ -z "$OLD" ]; then
  pg_createcluster -p "$PORT" "$V" waiterstub -- --auth=trust >/dev/null
elif [ "$OLD" != "$PORT" ]; then                             # STUB_PG_PORT changed: move the cluster
  pg_ctlcluster "$V" waiterstub stop >/dev/null 2>&1 || true
  pg_conftool "$V" waiterstub set port "$PORT"
fi
pg_ctlcluster "$V" waiterstub status >/dev/null || pg_ctlcluster "$V" waiterstub start
pg_isready -q -h 127.0.0.1 -p "$PORT" -t 30
PSQL=(psql -X -q -h 127.0.0.1 -p "$PORT" -U postgres -v ON_ERROR_STOP=1)
"${PSQL[@]}" -d postgres -c 'SET client_min_messages = warning' -c 'DROP DATABASE IF EXISTS restaurant WITH (FORCE)' -c 'CREATE DATABASE restaurant'
"${PSQL[@]}" -d restaurant -f "$DIR/schema.sql" -f "$DIR/seed.sql" >/dev/null
echo "127.0.0.1:$PORT"
