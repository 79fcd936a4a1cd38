#!/bin/sh
# Called by pom.xml in generate-sources. Unpacks the AARs that Maven copied to target/aar, puts
# their classes where javac (target/classes) and the tests (target/aar-test-classes) see them,
# and has Debian's aapt make R and the resource apk from the app's and the AARs' resources.
set -e
t=$(pwd)/target
res="-S src/main/res"
pkgs=""
rm -rf "$t/aar/x"
mkdir -p "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r"
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    n=$(basename "$aar" .aar)
    d=$t/aar/x/$n
    [ -d "$d" ] && continue
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    case $aar in
        */aar/main/*) out=$t/classes ;;
        *) out=$t/aar-test-classes ;;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/> in values files.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g'
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "${pkgs#:}" -F "$t/resources.ap_"
