#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars on the class paths, then makes R
# (for the app and every library package) and the resource APK with aapt, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    # the test library's classes reach only the test class path
    classes=$t/classes
    case $name in androidx.test.*) classes=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # androidx.core's resources clash with support-compat's, which hold the ids its classes read
    if [ -d "$dir/res" ] && [ "$name" != androidx.core.core ]; then
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" >$t/aapt.log 2>&1 || { cat $t/aapt.log; exit 1; }
cat >$t/test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
CONFIG
