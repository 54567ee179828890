#!/bin/bash
# Usage: start.sh <port> <target dir>. (Re)starts the server replacement in the background,
# keeping what clients post in <target dir>/stub-state.json and its log in <target dir>/stub-server.log.
D=$(cd "$(dirname "$0")" && pwd)
pkill -f "stubs/server.py $1 " || true
mkdir -p "$2"
nohup python3 "$D/server.py" "$1" "$2/stub-state.json" > "$2/stub-server.log" 2>&1 < /dev/null &
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null && exit 0; sleep 0.1; done
echo "stub server did not start: see $2/stub-server.log" >&2; exit 1
