#!/usr/bin/env bash
# Build step run by Maven at generate-resources: unpacks the AARs that maven-dependency-plugin
# copied to target/aar, links the app's and the libraries' resources with aapt2 into
# target/resources.ap_, generates the libraries' R classes and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar/unpacked" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

unpack() { # aar, folder that takes its classes
    local dir="$T/aar/unpacked/$(basename "$1" .aar)" jar
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res/$(basename "$1" .aar).zip"
        LIBS+=(-R "$T/res/$(basename "$1" .aar).zip")
    fi
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
}

LIBS=()
PACKAGES=()
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
    [ -e "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

aapt2 compile --dir src/main/res -o "$T/res/app.zip"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml "${LIBS[@]}" -R "$T/res/app.zip" \
    --auto-add-overlay -A src/main/assets --java "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -o "$T/resources.ap_"
# The app's own R is checked in.
rm -f "$T/generated-sources/r/com/LanmeNex/ZAGGProKeys/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.LanmeNex.ZAGGProKeys
EOF
