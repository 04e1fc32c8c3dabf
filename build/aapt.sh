#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every AAR to target/aars/. Needs Debian's aapt and android-framework-res.
#  - puts each AAR's classes.jar (and libs/*.jar) into target/classes (compile + test class path)
#  - aapt: target/generated-sources/r/**/R.java for the app and every AAR with an R.txt,
#          target/resources.ap_ (resources.arsc, compiled res, binary manifest, assets)
#  - target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
command -v aapt >/dev/null || { echo "aapt missing: run build/setup.sh" >&2; exit 1; }
cd "$(dirname "$0")/.."
T=$PWD/target
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }   # manifest package

mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=() EXTRA=()
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}/; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d"res ] && RES+=(-S "$d"res)
  [ -s "$d"R.txt ] && EXTRA+=("$(pkg "$d"AndroidManifest.xml)")
done

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOF
