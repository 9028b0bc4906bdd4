#!/bin/sh
# Unpacks each aar into target/classes, then builds R and the resource package with aapt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=""
pkgs=""
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -S ../src/main/res $res --extra-packages "${pkgs#:}" \
    -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
