#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class path, builds the resource APK
# and the R classes with Debian's aapt, and tells Robolectric where the manifest and APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() packages=()
for aar in $(tr ':' '\n' < $T/aars.txt); do
  d=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # META-INF comes along: Kotlin finds top-level functions through its *.kotlin_module files.
      if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
    if [ -d "$d/res" ]; then
      # aapt 10 knows neither the aapt2 <id/> shorthand nor API 31's android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java (same ids, pinned by values/public.xml).
rm -f $T/generated-sources/r/za/co/raltevex/urbanflowhauling/R.java
# androidx.core reads ColorStateListItem_android_lStar: alias it to the lStar index.
grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r | while read -r f; do
  sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\3;/' "$f"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=za.co.raltevex.urbanflowhauling
EOF
