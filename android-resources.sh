#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into target/aar,
# runs Debian's aapt over the app's and the libraries' resources (R sources and target/resources.ap_),
# and writes the config that tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
unpack() { # AAR, folder for its classes
    local dir=$t/aar/unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -f "$dir/R.txt" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
res=(-S src/main/res)
packages=()
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/generated-test-resources/com/android/tools"
for aar in "$t"/aar/main/material-*.aar "$t"/aar/main/appcompat-[0-9]*.aar "$t"/aar/main/appcompat-resources-*.aar; do
    unpack "$aar" "$t/classes"
done
for aar in "$t"/aar/main/*.aar; do
    case "$(basename "$aar")" in material-*|appcompat-*) ;; *) unpack "$aar" "$t/classes" ;; esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
    --extra-packages "$extra" -F "$t/resources.ap_"
for aar in "$t"/aar/test/*.aar; do
    unpack "$aar" "$t/test-classes"
done
cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zi.zivpn
PROPERTIES
