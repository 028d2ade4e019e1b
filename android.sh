#!/usr/bin/env bash
# Android build steps that Maven lacks, run by the pom before compiling: puts the AARs' classes on
# the class path, links the resources with Debian's aapt into target/resources.ap_ and compiles the
# libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen" && mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  # Robolectric's androidx.test AARs belong on the test class path.
  case $name in androidx.test.*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
  res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ "$package" = androidx.appcompat ] || packages+=("$package")
done
# --custom-package keeps aapt from writing a second ru.calnofen.waiter.R beside the app's own.
aapt package -f -m -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")"
find "$t/gen" -name '*.java' -print0 | xargs -0 javac -nowarn -d "$t/classes"
