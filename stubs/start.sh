#!/bin/bash
# Usage: start.sh <port> <target dir>. Starts the server replacement in the background,
# keeping what clients post in <target dir>/stub-state.json and its log in <target dir>/stub-server.log.
# The server stops by itself once the Maven run that started this script ($PPID) has ended.
D=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$2"
nohup python3 "$D/server.py" "$1" "$2/stub-state.json" "$PPID" > "$2/stub-server.log" 2>&1 < /dev/null &
S=$!
for i in $(seq 50); do
  grep -q listening "$2/stub-server.log" && exit 0
  kill -0 "$S" 2>/dev/null || break
  sleep 0.1
done
echo "stub server did not start: see $2/stub-server.log" >&2; exit 1
