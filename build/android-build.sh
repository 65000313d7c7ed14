#!/usr/bin/env bash
# The app's Android build steps, run by Maven from the project's root before compiling:
# 1. links src/main/res with the libraries' resources (unpacked by libs/) using Debian's aapt:
#    R.java for the app and each library package, and the resource package Robolectric loads;
# 2. builds the native library vocalfeelnative from src/main/cpp for this machine;
# 3. unpacks the test-only AARs and writes Robolectric's test_config.properties.
set -euo pipefail
java_home=$1
target=target
aar_res=libs/target/aar-res
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"

# Resource folders in order of precedence: the app's, material's, appcompat's, then the rest.
res_dirs=(-S src/main/res)
packages=()
ordered=$(ls "$aar_res" | grep '^material-'; ls "$aar_res" | grep '^appcompat-1'; ls "$aar_res" | grep -v -e '^material-' -e '^appcompat-1')
for lib in $ordered; do
  res_dirs+=(-S "$aar_res/$lib/res")
  packages+=("$(cat "$aar_res/$lib/package")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_dirs[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libvocalfeelnative.so" src/main/cpp/*.c -lm

for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -q -o -p "$aar" classes.jar > "$target/test-aars/classes.jar"
  unzip -q -o "$target/test-aars/classes.jar" -d "$target/test-classes"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.gartetra.vocalfeel
PROPS
