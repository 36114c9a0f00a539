#!/bin/sh
# Unpacks every AAR, puts its classes on the class path and links all resources into R.
set -e
mkdir -p target/aars target/classes target/generated-sources/r
res="-S src/main/res"
pkgs=""
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../../$f")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res" && find "$d/res" -name "*.xml" -path "*values*" -exec sed -i "s|<id name=\"\([^\"]*\)\"[ ]*/>|<item type=\"id\" name=\"\1\"/>|g" {} +
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
