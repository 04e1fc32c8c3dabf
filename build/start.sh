#!/bin/bash
# Starts the app under Robolectric from its launcher intent, follows the activities it starts,
# prints each screen's visible texts and saves target/screenshots/launch.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
