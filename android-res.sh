#!/bin/bash
# usage: android-res.sh BASEDIR TARGETDIR   (run by exec-maven-plugin in generate-sources)
# Needs: bash, unzip, Debian packages aapt + android-framework-res.
# Input: TARGETDIR/aars/*.aar (maven-dependency-plugin copy-dependencies, includeTypes=aar).
#  1. unzips each AAR to TARGETDIR/aar/<name>/ and its classes.jar (+ libs/*.jar) into TARGETDIR/classes
#  2. aapt: src/main/res (first = wins) + every AAR res -> TARGETDIR/resources.ap_ and R.java for the
#     app package and for every AAR package that has a non-empty R.txt -> TARGETDIR/generated-sources/r
#  3. writes TARGETDIR/test-classes/com/android/tools/test_config.properties for Robolectric, with
#     the AARs' assets (fonts of the date picker and icon libraries) and src/main/assets merged into
#     TARGETDIR/assets
# TARGETDIR/classes and TARGETDIR/aars are emptied each run so no AAR removed from the pom lingers.
set -euo pipefail
B=$1 T=$2
rm -rf "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
res=(-S "$B/src/main/res") pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(pkg_of "$d/AndroidManifest.xml")"); fi
done
extra=() assets=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"); fi
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/assets/"; fi
if [ -n "$(ls -A "$T/assets")" ]; then assets=(-A "$T/assets"); fi
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$B/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk "${extra[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg_of "$B/src/main/AndroidManifest.xml")
PROPS

# the project keeps its own Manifest class (the custom permission's name): drop aapt's copy
for m in $(cd "$T/generated-sources/r" && find . -name Manifest.java); do
  if [ -f "$B/src/main/java/$m" ]; then rm "$T/generated-sources/r/$m"; fi
done
rm -rf "$T/aars"
