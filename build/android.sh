#!/usr/bin/env bash
# Turns the Android libraries that Maven copied (AARs) into what a plain Java build can use:
# unpacks them, merges their classes into one jar for the class paths, and links the app's and
# the libraries' resources with Debian's aapt into R classes and the resource apk Robolectric reads.
set -euo pipefail
out="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar" "$out/aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/aar-classes" "$out/generated-sources/r"
for f in "$out"/aars/*.aar; do
    d="$out/aar/$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out/aar-classes"
    done
done
rm -rf "$out/aar-classes/META-INF"
jar cf "$out/aar-classes.jar" -C "$out/aar-classes" .

args=(-S "$root/src/main/res")
packages=()
for d in "$out"/aar/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # The first commit ships this library's R itself.
    if [ -d "$d/res" ] && [ "$package" != "android.support.v7.recyclerview" ]; then
        packages+=("$package")
    fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/resources.ap_" "${assets[@]}"
