#!/bin/sh
# Run by exec-maven-plugin in generate-sources, right after maven-dependency-plugin has
# copied every AAR dependency (all scopes, transitively) to target/aar/.
#  1. unzips each AAR and explodes its classes.jar into target/classes, so the AndroidX
#     classes are on the compile, test-compile and Surefire class paths (Maven itself
#     never puts an AAR on a class path);
#  2. aapt (v1) compiles src/main/res plus every AAR's res/ against Debian's API 29
#     framework-res.apk: R.java for the app and for every AAR package goes to
#     target/generated-sources/r (compiled by maven-compiler-plugin), the binary resources
#     and manifest to target/resources.ap_ (loaded by Robolectric via test_config.properties).
# Needs: apt-get install aapt android-framework-res
set -eu
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
    { echo "aapt.sh: needs aapt and $FRAMEWORK_RES (apt-get install aapt android-framework-res)" >&2; exit 1; }
cd "$(dirname "$0")/.."
top=$(pwd)
mkdir -p target/classes target/generated-sources/r
res="-S src/main/res"
pkgs=""
set -- target/aar/*.aar
[ -f "$1" ] || { echo "aapt.sh: no AAR in target/aar: run it through mvn, whose dependency plugin copies them" >&2; exit 1; }
for aar in "$@"; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    rm "$aar"    # copied afresh by each build, so AARs of old versions never pile up here
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf "$top/$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
done
rm -rf target/classes/META-INF
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml $res \
    --extra-packages "$pkgs" \
    -I "$FRAMEWORK_RES" \
    -J target/generated-sources/r \
    -F target/resources.ap_
