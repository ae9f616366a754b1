#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, makes R for the app and every AAR package with
# Debian's aapt, and writes the resource apk and the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

unpack() { # $1 = aar file, $2 = where its classes go
    local d=$T/aar-x/$(basename "$1" .aar)
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null
    done
    echo "$d"
}

res=() pkgs=()
for a in $T/aar/*.aar; do
    d=$(unpack "$a" $T/classes)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
for a in $T/aar-test/*.aar; do
    [ -f "$a" ] && unpack "$a" $T/test-classes > /dev/null
done

# aapt v1 rejects a few forms that newer tools write: rewrite the unpacked copies
find $T/aar-x -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g'
find $T/aar-x -path '*/layout*' -name '*.xml' -print0 | xargs -0 sed -i -E 's#"@id/#"@+id/#g'

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenmetor.core
CFG
