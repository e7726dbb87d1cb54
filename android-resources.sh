#!/bin/bash
# Build step run by Maven (generate-sources): unpacks each AAR on the classpath into target/classes,
# makes R and the resource APK with Debian's aapt, and writes the test config that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/classes $T/gen $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$d/res" ]; then
        # this aapt wants ids declared as <item type="id"/>
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res[@]}" \
    -J $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valdara.app
CONFIG
