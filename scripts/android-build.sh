#!/usr/bin/env bash
# Build step that Maven runs at generate-sources (see pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aars and target/test-aars, makes R and target/resources.ap_ with aapt,
# writes Robolectric's test_config.properties, and makes the store stand-in's certificate,
# its trust store and the hosts file that points the store's host at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
password="$1"
target="$PWD/target"
aars="$target/aar"
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$aars/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # forms that Debian's aapt rejects
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# the AARs that only the tests use (Robolectric's androidx.test) go to the test classes
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    unzip -qq -o -d "$target/test-classes" "$aar" classes.jar
    unzip -qq -o "$target/test-classes/classes.jar" -d "$target/test-classes"
    rm "$target/test-classes/classes.jar"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fr.obderia.playmusic
PROPS

host="www.sample-store.example"
echo "127.0.0.1 $host" > "$target/hosts"
if [ ! -f "$target/store.p12" ]; then
    keytool -genkeypair -keystore "$target/store.p12" -storetype PKCS12 -storepass "$password" \
        -alias store -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" -ext "SAN=dns:$host" >/dev/null 2>&1
    keytool -exportcert -keystore "$target/store.p12" -storepass "$password" -alias store -file "$target/store.cer" >/dev/null 2>&1
    rm -f "$target/truststore.p12"
    keytool -importcert -noprompt -keystore "$target/truststore.p12" -storetype PKCS12 -storepass "$password" \
        -alias store -file "$target/store.cer" >/dev/null 2>&1
fi
