#!/bin/sh
# Unpacks the AARs (classes to the class path, res for aapt), merges map2d's assets into the
# app's, makes R and the resource apk with Debian's aapt, and tells Robolectric where they are.
# Run by Maven (generate-sources) with the build directory as its argument.
set -e
B="$1"
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/assets"
for aar in "$B"/aars/*.aar; do
  d="${aar%.aar}"
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  fi
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -x "META-INF/*" -d "$B/classes" || [ $? -eq 11 ]; fi
done
cp -r src/main/assets/. "$B/assets/" 2>/dev/null || true
unzip -q -o "$B/jars/map2d.jar" 'assets/*' -d "$B/map2d"
cp -r "$B/map2d/assets/." "$B/assets/"

RES=""
PKGS=""
for lib in design:android.support.design appcompat-v7:android.support.v7.appcompat \
    recyclerview-v7:android.support.v7.recyclerview coordinatorlayout:android.support.coordinatorlayout \
    cardview-v7:android.support.v7.cardview transition:android.support.transition \
    support-compat:android.support.compat support-media-compat:android.support.mediacompat; do
  RES="$RES -S $B/aars/com.android.support.${lib%%:*}/res"
  PKGS="$PKGS${PKGS:+:}${lib#*:}"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" -F "$B/resources.ap_" -A "$B/assets"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$B/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.zalverex.run
EOF
