#!/bin/bash
# Run by pom.xml once it has copied every AAR into target/aar: puts their classes into
# target/classes, links the app's and their resources with Debian's aapt (API 29) into
# target/app.ap_ and R sources (one R per package), and tells Robolectric where these are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target res=(-S src/main/res) pkgs=()
rm -rf "$t/aar/x" && mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar) && mkdir "$d" && (cd "$d" && jar xf "$a" classes.jar AndroidManifest.xml res)
  (cd "$t/classes" && jar xf "$d/classes.jar")
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # Debian's aapt reads no <id name="x"/> (newer activity, lifecycle, savedstate): make it <item type="id" .../>.
  { grep -rlZ '<id ' "$d/res" || true; } | xargs -0r sed -i -E 's/<id( [^>]*name=)/<item type="id"\1/g'
  res+=(-S "$d/res")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
