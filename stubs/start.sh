#!/usr/bin/env bash
# Starts the stand-ins (not the real hosts): installs the device host (Appium, the fake driver and
# the stub driver in device-host/), makes a self-signed TLS cert and PKCS#8 key in tls/ for the
# recorder and debugger servers, then starts Appium on 127.0.0.1:${APPIUM_PORT:-4723} and the
# recording server on 127.0.0.1:${RECORDING_PORT:-8089}. Logs go to logs/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
appium_port=${APPIUM_PORT:-4723}
recording_port=${RECORDING_PORT:-8089}

(cd "$here/device-host" && npm install --no-audit --no-fund --loglevel=error)

mkdir -p "$here/tls" "$here/logs"
if [ ! -f "$here/tls/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
    -keyout "$here/tls/key.pem" -out "$here/tls/cert.pem" 2>/dev/null
fi

APPIUM_HOME="$here/device-host" nohup "$here/device-host/node_modules/.bin/appium" \
  --address 127.0.0.1 --port "$appium_port" > "$here/logs/appium.log" 2>&1 &
nohup "$java" "$here/RecordingServer.java" "$recording_port" > "$here/logs/recording.log" 2>&1 &

for url in "http://127.0.0.1:$appium_port/status" "http://127.0.0.1:$recording_port/_requests"; do
  for _ in $(seq 60); do
    curl -sf "$url" > /dev/null && continue 2
    sleep 1
  done
  echo "stand-in at $url did not start" >&2
  exit 1
done
echo "stand-ins ready: Appium 127.0.0.1:$appium_port, recording server 127.0.0.1:$recording_port"
