#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs that Maven copied to target/aars into the class folders,
# and runs Debian's aapt over the app's and the libraries' resources: R classes go to
# target/generated-sources/r, the resource apk to target/resources.ap_, and Robolectric's
# test_config.properties points at both.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "resources.sh: aapt is missing (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "resources.sh: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "resources.sh: unzip is missing (apt-get install unzip)" >&2; exit 1; }

res_args=(-S "$base/src/main/res")
packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aars/$kind/*.aar; do
    [ -f "$aar" ] || continue
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$kind" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.aj.chatreader
EOF
