#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started.
cd "$(dirname "$0")/.."
[ -f target/stubs.pids ] && kill $(cat target/stubs.pids) 2>/dev/null; rm -f target/stubs.pids
