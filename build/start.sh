#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher, with the server stand-in on this machine.
# usage: build/start.sh [USER_HASH]  (a user of stubs/backend/data.json, e.g. u_anna, to start
# signed in). Prints the visible texts of the screen reached; its picture is target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.user="${1:-}"
cat target/start.txt
echo "picture: target/start.png"
