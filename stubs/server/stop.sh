#!/bin/sh
# Stops the stand-in backend server started by start.sh (by its pid file).
PID_FILE="$(cd "$(dirname "$0")" && pwd)/build/server.pid"
[ -f "$PID_FILE" ] || exit 0
PID=$(cat "$PID_FILE")
if kill "$PID" 2>/dev/null; then
    i=0
    while kill -0 "$PID" 2>/dev/null && [ $i -lt 20 ]; do sleep 1; i=$((i + 1)); done
fi
rm -f "$PID_FILE"
