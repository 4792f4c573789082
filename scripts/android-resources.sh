#!/usr/bin/env bash
# Part of the Maven build (maven-antrun-plugin, generate-sources): Maven puts no AAR on a class path,
# so this unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test} (their
# classes.jar and libs/*.jar into target/classes or target/test-classes), then links the app's
# resources with the AARs' ones with Debian's aapt into target/resources.ap_ (the resources APK that
# Robolectric loads) and the AARs' R classes into target/generated-sources/r. The app keeps its
# hand-written R.java, whose ids res/values/public.xml fixes.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/android" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/android/res" "$t/generated-sources/r"

packages=()
res_dirs=()
for scope in main test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    for aar in "$t/aars/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$t/aar-unpacked/$scope/$name
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
        done
        # Only the app's libraries' resources are linked; test AARs bring none that the app uses.
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            cp -r "$dir/res" "$t/android/res/$name"
            res_dirs+=(-S "$t/android/res/$name")
        fi
    done
done

# Debian's framework-res.apk is API 29: android: attributes that it lacks (lStar, ...) are dropped
# from the copies, and aapt2's <id name=".."/> is written in aapt v1's form.
cp src/main/AndroidManifest.xml "$t/android/AndroidManifest.xml"
aapt dump resources "$framework" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' \
    | sort -u > "$t/android/framework-attrs.txt"
grep -rhoE '(android:[A-Za-z0-9_]+=|"android:[A-Za-z0-9_]+")' "$t/android/res" "$t/android/AndroidManifest.xml" \
    | sed 's/[="]//g' | cut -d: -f2 | sort -u \
    | comm -23 - "$t/android/framework-attrs.txt" > "$t/android/unknown-attrs.txt"
unknown=$(paste -sd '|' "$t/android/unknown-attrs.txt")
[ -n "$unknown" ] || unknown='$^'
find "$t/android" -name '*.xml' -print0 | xargs -0 perl -0pi -e "
    s{<item\s+name=\"android:(?:$unknown)\"[^>]*>.*?</item>\s*}{}gs;
    s{<item\s+name=\"android:(?:$unknown)\"[^>]*/>\s*}{}gs;
    s{<attr\s+name=\"android:(?:$unknown)\"[^>]*/>\s*}{}gs;
    s{\s+android:(?:$unknown)=\"[^\"]*\"}{}gs;
    s{<id\s+name=}{<item type=\"id\" name=}g;
"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.example\.radioia$' | paste -sd ':')
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
    -M "$t/android/AndroidManifest.xml" -I "$framework" -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/r" --output-text-symbols "$t/android" \
    -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/com/example/radioia/R.java"
