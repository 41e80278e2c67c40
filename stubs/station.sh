#!/usr/bin/env bash
# Runs a test station on this machine: one pty pair per channel (socat), one Acuma module stand-in
# on one end of each, and the library's example (the pad's side) on the other ends; then ends all
# that it started.
# Usage: [KEY_COUNT=N] [NEED_MAJOR_MINOR=true] bash stubs/station.sh "<module 1 options>" ["<module 2 options>" ...]
# Module options (see AcumaModule.java): keys=N imei=X imsi=X major=N readonly; "" for the defaults.
set -u
cd "$(dirname "$0")/.." || exit 1
if [ $# -lt 1 ] || [ $# -gt 4 ]; then
    echo "usage: bash stubs/station.sh \"<module 1 options>\" [... up to 4 modules]" >&2
    exit 2
fi
command -v socat >/dev/null || { apt-get update && apt-get install -y socat; } >/dev/null || exit 1
dir=$(mktemp -d)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait; rm -rf "$dir"' EXIT
ports=
i=0
for options in "$@"; do
    socat pty,raw,echo=0,link="$dir/module$i" pty,raw,echo=0,link="$dir/pad$i" & pids+=($!)
    for _ in $(seq 50); do [ -e "$dir/module$i" ] && [ -e "$dir/pad$i" ] && break; sleep 0.1; done
    # shellcheck disable=SC2086 # the options are words
    java stubs/station/com/syrafen/coldchainpad/station/AcumaModule.java "$dir/module$i" $options & pids+=($!)
    ports="$ports${ports:+,}$dir/pad$i"
    i=$((i + 1))
done
STATION_PORTS=$ports mvn -B -q test -Dtest=StationExample
