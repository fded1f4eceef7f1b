#!/usr/bin/env bash
# Maven (generate-sources) runs this: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# compiles the app's and the AARs' resources with Debian's aapt into target/android/resources.ap_ and their
# R classes, checks that the app's ids are the committed R.java's, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/android/pinned/values" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    [ -f "$T/aar/main/$name.aar" ] || out=$T/test-classes
    x=$T/aar-x/$name
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$out" = "$T/classes" ] && [ -d "$x/res" ]; then
        # aapt 1 does not know aapt2's <id name="x"/>
        find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
        RES_ARGS+=(-S "$x/res")
        if [ -s "$x/R.txt" ]; then
            PACKAGES+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
        fi
    fi
done

# Pin the ids of the committed R.java (style names map '_' back to '.'); ids must also be declared.
R_JAVA=src/main/java/de/renrator/epcprogrammer/R.java
awk '
    /static final class/ { type = $5 }
    /public static int/ {
        name = $4; value = $6; sub(/;/, "", value)
        if (type == "style") gsub(/_/, ".", name)
        if (type == "id") ids = ids "    <item type=\"id\" name=\"" name "\"/>\n"
        publics = publics "    <public type=\"" type "\" name=\"" name "\" id=\"" value "\"/>\n"
    }
    END { printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s%s</resources>\n", ids, publics }
' "$R_JAVA" > "$T/android/pinned/values/public.xml"

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$T/android/pinned" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
    ${EXTRA:+--extra-packages "$EXTRA"} -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_"

# The committed R.java stays the app's R: fail when aapt gave any of its resources another id.
GENERATED=$T/generated-sources/aapt/de/renrator/epcprogrammer/R.java
ids() {
    awk '/static.* class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
         /static.* int / && !/\[\]/ { line = $0; sub(/.* int /, "", line); gsub(/[ ;]/, "", line); print type "." line }' "$1" | sort
}
missing=$(comm -23 <(ids "$R_JAVA") <(ids "$GENERATED"))
if [ -n "$missing" ]; then
    echo "aapt assigned other ids than R.java (or a resource is missing):" >&2
    echo "$missing" >&2
    exit 1
fi
rm "$GENERATED"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=de.renrator.epcprogrammer
EOF
