#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes for compiling and testing, their resources for aapt),
# runs Debian's aapt to generate R and the resources apk, and writes Robolectric's test config.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  # androidx.test AARs are Robolectric's own: their classes go on the test class path only
  case "$name" in androidx.*) classes=$target/test-aar-classes ;; *) classes=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" "${assets[@]}" \
  -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=fr.norvivan.andalous
PROPS
