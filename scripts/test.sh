#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric, installing Debian's aapt and Android
# framework resources first where they are missing. Extra arguments go to Maven
# (-Dtest=StartTest runs only the start).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt > /dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res
fi
mvn -B test "$@"
