#!/usr/bin/env bash
# Stands in for the AWS back end (DynamoDB, S3, Cognito user pools and identity pools) and the company's HTTP relay:
# `stubs/services.sh start|stop|status` runs them on 127.0.0.1 (see stubs/server/README.md).
set -euo pipefail
SRV=$(cd "$(dirname "$0")/server" && pwd)
RUN=${STUBS_RUN_DIR:-/tmp/marlin-stubs}; PIDS=$RUN/pids; export S3_DIR=$RUN/s3
BUCKETS="marlinapp marlinfirmware marlinappandroid marlinrawdata marlin-unauth-var"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for _ in $(seq 150); do up "$1" && return; sleep 0.2; done; echo "$2 did not answer on port $1 (log: $RUN/$2.log)" >&2; exit 1; }
# launch NAME PORT DIR CMD...: starts CMD in DIR unless PORT already answers, then waits for PORT.
launch() {
  local name=$1 port=$2 dir=$3; shift 3
  if up "$port"; then echo "$name: already up on $port"; return; fi
  (cd "$dir" && exec nohup "$@" >"$RUN/$name.log" 2>&1 </dev/null) & echo "$name $!" >>"$PIDS"
  wait_up "$port" "$name"; echo "$name: up on 127.0.0.1:$port"
}

start() {
  mkdir -p "$RUN"
  [ -d "$SRV/node_modules" ] || (cd "$SRV" && npm ci --no-audit --no-fund --loglevel=error)
  local bin=$SRV/node_modules
  launch dynalite 4567 "$RUN" node "$bin/dynalite/cli.js" --host 127.0.0.1 --port 4567 --createTableMs 0
  node "$SRV/tables.js" >>"$RUN/dynalite.log"
  if ! up 4569; then rm -rf "$RUN/s3"; mkdir -p "$RUN/s3"; fi
  launch s3rver 4569 "$RUN" node "$SRV/s3.js" "$RUN/s3" $BUCKETS
  node "$SRV/seed.js"
  if ! up 9229; then  # fresh user pool with fixed ids on each start, like the in-memory tables
    rm -rf "$RUN/cognito"; mkdir -p "$RUN/cognito/.cognito/db"
    cp "$SRV/cognito/config.json" "$RUN/cognito/.cognito/"; cp "$SRV"/cognito/db/*.json "$RUN/cognito/.cognito/db/"
  fi
  launch cognito-local 9229 "$RUN/cognito" node "$SRV/cognito.js"
  launch identity 4570 "$RUN" node "$SRV/identity.js"
  launch relay 4571 "$RUN" node "$SRV/relay.js"
  wait_up 4572 relay
}

stop() {
  [ -f "$PIDS" ] || { echo "nothing started (no $PIDS)"; return; }
  while read -r name pid; do
    # only a process still running one of these stand-ins (a pid may have been reused since)
    if tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -qF "$SRV/" && kill "$pid"; then
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done; echo "$name: stopped"
    fi
  done <"$PIDS"
  rm -f "$PIDS"
}

status() { for p in dynalite:4567 s3rver:4569 cognito-local:9229 identity:4570 relay:4571 relay-tls:4572; do
  up "${p#*:}" && echo "${p%:*}: up on ${p#*:}" || echo "${p%:*}: down"; done; }

case "${1:-}" in
  start) start ;; stop) stop ;; status) status ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
