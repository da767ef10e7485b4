#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar: its classes go to target/classes, and the res/ of
# those whose R the code uses is linked with the app's by aapt, which writes R.java for every package
# and the resource package Robolectric loads. The assets are gathered into target/assets.
set -e
cd "$(dirname "$0")/.."
S=""; P=""
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*'
  case "$d" in */media3-ui|*/recyclerview|*/core|*/customview-poolingcontainer) ;; *) continue;; esac
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf target/assets; cp -r src/main/assets target/assets
sh build/quran-assets.sh target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  ${P:+--extra-packages ${P#:}} -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ -A target/assets
