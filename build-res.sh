#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, makes R and
# target/resources.ap_ with Debian's aapt, builds the test sample APKs and the translation
# stand-in's TLS key (stubs/).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/samples"

res=() pkgs=()
unpack() { # aar, class folder
  local d="$T/aar-x/$(basename "$1" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] || return 0
  # aapt v1 rejects some newer library resources: rewrite them, drop configs above API 29
  find "$d/res" -maxdepth 1 -type d -name '*-v[3-9][0-9]*' -exec rm -rf {} +
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
  res+=(-S "$d/res")
}
for a in "$T"/aar/main/material-*.aar "$T"/aar/main/appcompat-*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/main/*.aar; do
  case "$(basename "$a")" in material-*|appcompat-*|core-1*) ;; *) unpack "$a" "$T/classes";; esac
done
unpack "$T"/aar/main/core-1*.aar "$T/classes"
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.drasano.apktranslator
EOF

# Sample APKs for the tests: the same app with a UTF-8 and a UTF-16 resource table
S=src/test/sample
aapt package -f -M $S/AndroidManifest.xml -S $S/res -I "$FW" -F "$T/samples/sample.apk"
aapt package -f --utf16 -M $S/AndroidManifest.xml -S $S/res -I "$FW" -F "$T/samples/sample16.apk"

[ -f "$T/stub.p12" ] || keytool -genkeypair -keystore "$T/stub.p12" -storetype PKCS12 -storepass stubpass \
  -alias stub -keyalg RSA -validity 3650 -dname CN=translation-stub \
  -ext SAN=dns:translate.googleapis.com,dns:fanyi-api.baidu.com 2>/dev/null
