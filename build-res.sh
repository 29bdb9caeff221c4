#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs, puts their classes on the
# class path, and has aapt compile the manifest, res/ and assets/ into R.java and the resources
# file that Robolectric loads. Arguments: base dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aar; rdir=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$rdir"
res=(); pkgs=""
for kind in main test; do
  out=$target/classes; [ $kind = test ] && out=$target/test-classes
  for aar in "$aars/$kind"/*.aar; do
    dir=${aar%.aar}; rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$rdir" --extra-packages "${pkgs#:}" -F "$target/eshare.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quavilin.eshare\n' \
  "$base/src/main/AndroidManifest.xml" "$target/eshare.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
