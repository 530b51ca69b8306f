#!/usr/bin/env bash
# Starts the stand-ins on 127.0.0.1 (backend API + PG page: stubs/api; Ethereum node + Etherscan API: stubs/ethnode)
# in the background, waits until they listen, and writes their pids to target/stubs.pids. Logs: target/stubs-*.log
set -e
cd "$(dirname "$0")/.."
mkdir -p target
[ -d stubs/ethnode/node_modules ] || (cd stubs/ethnode && npm ci --no-audit --no-fund --loglevel=error)
node stubs/ethnode/server.js > target/stubs-ethnode.log 2>&1 & echo $! > target/stubs.pids
node stubs/api/server.js > target/stubs-api.log 2>&1 & echo $! >> target/stubs.pids
for i in $(seq 1 120); do
  if grep -q 'ethnode ready' target/stubs-ethnode.log && (exec 3<>/dev/tcp/127.0.0.1/${KWAPP_API_PORT:-18080}) 2>/dev/null; then
    echo "stand-ins ready (api :${KWAPP_API_PORT:-18080}, ethnode :${KWAPP_ETH_PORT:-18545}, etherscan :${KWAPP_ETHERSCAN_PORT:-18546})"
    exit 0
  fi
  sleep 0.5
done
echo "stand-ins did not start"; cat target/stubs-*.log; exit 1
