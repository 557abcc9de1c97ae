#!/usr/bin/env bash
# The Android build step that Maven lacks, done with Debian's aapt (packages aapt and
# android-framework-res): unpacks the AARs that maven-dependency-plugin copied, puts their classes on
# the class path (test-scope ones on the test class path), and links the app's, Capacitor's and every
# AAR's resources with all assets into target/resources.apk, the apk Robolectric reads, with an R
# class for Capacitor and each AAR that has resources. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar) out=$t/classes
  case "$aar" in "$t"/aar-test/*) out=$t/test-classes;; esac
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id/> nor android:lStar (API 31, newer than framework-res here).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.apk"
rm "$t/generated-sources/r/com/brarinor/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
