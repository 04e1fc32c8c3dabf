#!/bin/bash
# Once per machine (root): the Debian packages the build needs, then the back office's stand-in
# database (stubs/server/start.sh, which installs PostgreSQL when it is missing).
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
bash "$(dirname "$0")/../stubs/server/start.sh"
