#!/usr/bin/env bash
# Run by Maven at generate-sources. Puts the classes of the AARs that Maven copied into target/aar
# on the class path (main ones into target/classes, test ones into target/test-aar-classes),
# compiles the app's resources with the AARs' by Debian's aapt into R classes and a resource APK,
# and tells Robolectric where the APK and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r" "$t/test-aar-classes" "$t/robolectric"
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/robolectric/com/android/tools"

res=()
packages=com.fenbelix.colorsense
for scope in main test; do
    classes="$t/classes"
    [ "$scope" = test ] && classes="$t/test-aar-classes"
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$t/aar-unpacked/$scope/$(basename "$aar" .aar)"
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && { [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || [ -s "$dir/R.txt" ]; }; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$top/$t/resources.ap_" "$top/src/main/AndroidManifest.xml" \
    > "$t/robolectric/com/android/tools/test_config.properties"
