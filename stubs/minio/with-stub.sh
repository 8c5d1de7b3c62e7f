#!/usr/bin/env bash
# Runs a command beside the MinIO stand-in: installs and starts stubs/minio (s3rver on 127.0.0.1:9000),
# waits for it, runs the command given, stops the stand-in and exits with the command's status.
set -u
here=$(cd "$(dirname "$0")" && pwd)
npm ci --prefix "$here" --no-audit --no-fund >/dev/null || exit 1
setsid npm start --prefix "$here" >"$here/s3rver.log" 2>&1 &
stub=$!
trap 'kill -- -$stub 2>/dev/null' EXIT
for _ in $(seq 100); do
    (echo >/dev/tcp/127.0.0.1/9000) 2>/dev/null && break
    sleep 0.2
done
"$@"
