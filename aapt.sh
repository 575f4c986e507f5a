#!/bin/bash
# Makes R.java (app and every AAR package) and target/resources.ap_ with Debian's aapt,
# and puts the AARs' classes into target/classes. Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes
res_args=()
packages=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  unzip -qo "$aar" -d "$dir"
  # Android 10's aapt reads neither <id name="x"/> nor the API 31 attribute android:lStar.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    if [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" -I "$FRAMEWORK" --auto-add-overlay --extra-packages "$extra" -F target/resources.ap_
# core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar on API 31+; with the attribute
# dropped above, point it at the same item's app lStar so the field exists and reads the same value.
sed -i 's#^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' \
  target/generated-sources/r/androidx/core/R.java
