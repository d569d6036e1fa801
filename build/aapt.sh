#!/usr/bin/env bash
# Makes R for the SDK and every unpacked AAR, and the resources apk Robolectric reads, with
# Debian's aapt; puts each AAR's classes.jar on the classpath through target/classes.
# Called by Maven (pom.xml, generate-sources) as: build/aapt.sh AAR_DIR TARGET_DIR
set -euo pipefail
aars=$1
target=$2
res=()
packages=gateway.sdk.resources:gateway.sdk.ui.resources
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
