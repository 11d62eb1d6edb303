#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by the pom at generate-sources:
# unpacks the AARs that copy-dependencies put in target/aar (their classes onto the class path,
# androidx.test's onto the test class path only, their res for aapt), makes R and the resource
# APK with Debian's aapt, and builds the stand-in for the native library "guava" with gcc.
# Argument: the JDK home, for the JNI headers.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=() packages=()
rm -rf "$t/aar-unpacked"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes"
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  unzip -qo "$aar" -d "$dir"
  case $name in androidx.test.*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$t/generated-sources/r" "$t/native"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/ondevid.apk"
gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" \
  stubs/guava/guava.c -o "$t/native/libguava.so"
