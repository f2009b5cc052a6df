#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (classes into target/classes, res/ into the
# one aapt run), generates R for the app and each library package, writes the resource table that
# Robolectric reads, and makes the backend replacement's TLS key pair and trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/keys
res=(-S src/main/res)
pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" -A src/main/assets --custom-package com.fenrotia.code \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenrotia.code
PROPS
if [ ! -f $T/keys/truststore.jks ]; then
  keytool -genkeypair -keystore $T/keys/backend.jks -storepass changeit -keypass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.eventhost.example \
    -ext SAN=dns:www.eventhost.example,dns:www.ticketing.example,ip:127.0.0.1 >/dev/null 2>&1
  keytool -exportcert -keystore $T/keys/backend.jks -storepass changeit -alias backend -file $T/keys/backend.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $T/keys/truststore.jks -storepass changeit -alias backend -file $T/keys/backend.crt >/dev/null 2>&1
fi
