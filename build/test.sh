#!/bin/bash
# Installs what is missing, starts the server stand-in, builds and runs every test.
# -B, not -q: Surefire's "Tests run: ..." summary must reach the log.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -B test "$@"
