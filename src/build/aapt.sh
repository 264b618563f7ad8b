#!/bin/bash
# Usage: aapt.sh <basedir> <build dir>
# Compiles the app's res plus every unpacked AAR's res with Debian's aapt (v1)
# against framework-res, writes R.java for the app package and for every
# AAR package (--extra-packages), and packages target/resources.ap_ (with assets) for Robolectric.
# The nested classes of the hand-made src/main/java/selmevia/timetracker/R.java are folded into the app's R.
set -euo pipefail
BASE=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
S_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
  # a library's code refers to its own R class if its R.txt is non-empty
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
A_ARGS=(); [ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FW" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
# fold the hand-made R's nested classes in before the generated R's closing brace
R=$GEN/selmevia/timetracker/R.java
HAND=$BASE/src/main/java/selmevia/timetracker/R.java
{ sed '$d' "$R"; awk 'f; /^{/ && !f {f=1}' "$HAND"; } > "$R.new" && mv "$R.new" "$R"
