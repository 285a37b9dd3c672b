#!/usr/bin/env bash
# Stand-in for the download server, which can't be had here: packs the stand-in application as the
# stable and beta jars, writes each one's MD5 sum file, and serves them on 127.0.0.1 (default port 8000).
set -eu
cd "$(dirname "$0")"
rm -rf build && mkdir -p build/classes
javac -d build/classes StandInApplication.java
for name in RealTraffic:RTsum RealTraffic-beta:RTsum-beta
do
	jar --create --file "build/${name%%:*}.jar" --main-class StandInApplication -C build/classes .
	md5sum "build/${name%%:*}.jar" | cut -d ' ' -f 1 > "build/${name##*:}.txt"
done
exec python3 -m http.server --bind 127.0.0.1 --directory build "${1:-8000}"
