#!/usr/bin/env bash
# Android build steps Maven has no plug-in for, run in generate-sources:
#  1. the AARs' classes.jar (and libs/*.jar) unpacked into target/classes (test AARs into target/test-classes);
#  2. the AARs' res copied and rewritten so that Debian's aapt v1 reads them;
#  3. aapt: R classes (final ids) into target/generated-sources/r and the resource APK Robolectric reads;
#  4. the native stand-in libraries of stubs/native built by gcc into target/native.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

unpack() { # aar-list-file destination
  tr ':' '\n' < "$1" | grep '\.aar$' | while read -r aar; do
    name=$(basename "$aar" .aar)
    stamp="$target/aar/$name"
    if [ ! -d "$stamp" ]; then
      mkdir -p "$stamp"
      unzip -q -o "$aar" -d "$stamp"
    fi
    if [ ! -f "$stamp/.unpacked-$(basename "$2")" ]; then
      for jar in "$stamp/classes.jar" "$stamp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
      done
      touch "$stamp/.unpacked-$(basename "$2")"
    fi
    echo "$stamp"
  done
}

main_aars=$(unpack "$target/aars.txt" "$target/classes")
for stamp in $(unpack "$target/test-aars.txt" "$target/test-classes"); do :; done

# Resource sets of the AARs, rewritten for aapt v1; the dm7 R classes are committed, no R is generated for them.
res_args=() extra=()
for stamp in $main_aars; do
  [ -d "$stamp/res" ] || continue
  [ -n "$(ls -A "$stamp/res")" ] || continue
  out="$stamp/res-aapt1"
  [ -d "$out" ] || python3 "$base/build/rewrite-res.py" "$stamp/res" "$out"
  res_args+=(-S "$out")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$stamp/AndroidManifest.xml" | head -1)
  case "$pkg" in me.dm7.*) continue;; esac
  [ -s "$stamp/R.txt" ] && extra+=("$pkg")
done
extra+=(com.belnovik.ssavp.sclib com.github.fafaldo.fabtoolbar)
IFS=: ; packages="${extra[*]}"; unset IFS

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages"

echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

# Native stand-ins: one shared library per stubs/native/<name>.c, plus the names loaded for no code of their own.
if [ -d "$base/stubs/native" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  for src in "$base"/stubs/native/*.c; do
    [ -f "$src" ] || continue
    lib="$target/native/lib$(basename "$src" .c).so"
    [ "$lib" -nt "$src" ] || gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src"
  done
fi
