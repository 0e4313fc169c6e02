#!/usr/bin/env bash
# Unpacks the AAR dependencies, compiles the app's resources with Debian's aapt (R for the app,
# me.freecall.callindia and each library) and puts the AARs' classes on the class path.
set -euo pipefail
T=$1
rm -rf "$T/aar" "$T/test-aar"
S=() P=me.freecall.callindia
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        S+=(-S "$d/res")
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
A=()
[ -d src/main/assets ] && A=(-A src/main/assets)
mkdir -p "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/aapt" \
    --extra-packages "$P" -F "$T/app.ap_"
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
done
# test-only AARs (androidx.test monitor and friends, brought by Robolectric)
for f in "$T"/test-aars/*.aar; do
    [ -f "$f" ] || continue
    d="$T/test-aar/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done
exit 0
