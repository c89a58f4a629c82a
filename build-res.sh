#!/bin/bash
# Unpacks the support library's AARs: their classes go next to ours (the test-only ones next to
# the tests), and aapt builds R and the resource package from our res/ and assets/ (with the test
# layouts) and theirs.
set -e
target=$1; framework=$2
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res); pkgs=(); assets=()
[ -d src/test/res ] && res+=(-S src/test/res)
[ -d src/main/assets ] && assets=(-A src/main/assets)
for file in "$target"/aar/*/*.aar; do
  aar="${file%.aar}"; scope=$(basename "$(dirname "$file")")
  rm -rf "$aar"; mkdir -p "$aar"; unzip -qo "$file" -d "$aar"
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$out"
  [ "$scope" = main ] || continue
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -s "$aar/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
