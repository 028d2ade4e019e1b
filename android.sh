#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by the pom before compiling: puts each AAR's classes
# on the class path, links the resources with Debian's aapt into target/resources.ap_ and compiles
# the libraries' R classes. Usage: bash android.sh <target directory>
set -euo pipefail
target=$1
cd "$(dirname "$0")"
rm -rf "$target/aar-x" "$target/gen"
mkdir -p "$target/aar-x" "$target/gen" "$target/classes" "$target/test-classes"
res=() packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$target/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  # The test-scoped AARs that Robolectric brings (androidx.test) go on the test class path.
  case $name in androidx.test.*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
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
aapt package -f -m -J "$target/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")"
find "$target/gen" -name '*.java' -print0 | xargs -0 javac -nowarn -d "$target/classes"
