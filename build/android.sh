#!/usr/bin/env bash
# Android step of the Maven build (generate-sources), run from the project root.
# Maven copies the AARs to target/aar but puts none on a class path: this unpacks each one,
# puts its classes into target/classes, and links src/main/res, the stand-ins' resources and
# every AAR's resources with Debian's aapt into target/booth.ap_ (the resources Robolectric
# loads) and the R classes of the library packages (target/generated-sources/r).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
top=$(pwd)
gen=target/generated-sources/r
rm -rf target/aar-x "$gen"
mkdir -p target/aar-x target/classes "$gen"

res=(-S src/main/res -S stubs/material/res)
paket=com.google.android.material
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "$top/$dir/classes.jar"); fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    nama=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The first commit's androidx.lifecycle.runtime.R is the one compiled.
    if [ "$nama" != androidx.lifecycle.runtime ]; then paket+=":$nama"; fi
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" -F target/booth.ap_ -m -J "$gen" --extra-packages "$paket"
# The first commit's id.ixtafen.booth.R is the one compiled; public.xml keeps its ids.
rm -f "$gen/id/ixtafen/booth/R.java"
