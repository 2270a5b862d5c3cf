#!/bin/bash
# Unpacks the AARs' classes and links the app's resources with the AARs' through Debian's aapt2.
# Writes R.java for the app's packages and each AAR's, the linked resource APK, and the
# test_config.properties through which Robolectric reads them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r" "$target/res-compiled"
mkdir -p "$work" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/res-compiled"

unpack() { # aar, classes folder
  local name dir
  name=$(basename "$1" .aar); dir=$work/$name
  mkdir -p "$dir"
  unzip -o -q "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -o -q "$dir/classes.jar" -d "$2" -x 'META-INF/*'; fi
}

overlays=(); packages=(com.valrezo.iSyncr)
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$target/res-compiled/$(basename "$aar" .aar).zip"
    overlays+=(-R "$target/res-compiled/$(basename "$aar" .aar).zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$target/test-aar-classes"
done

aapt2 compile --dir "$base/src/main/res" -o "$target/res-compiled/app.zip"
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  -A "$base/src/main/assets" --java "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -o "$target/resources.ap_" "$target/res-compiled/app.zip" "${overlays[@]}"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=iTunes.Sync.Android
PROPS
