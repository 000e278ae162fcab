#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res/ for aapt) and runs Debian's
# aapt: R.java for the app and each AAR package, the resources apk and Robolectric's test config.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-libs" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  # AARs that only the tests bring (androidx.test) go where only the tests see them, outside
  # test-classes so that Surefire does not scan them for tests.
  out="$T/classes"; case "$name" in androidx.*) out="$T/test-libs";; esac
  # An empty classes.jar (support-v4 only gathers the others) makes unzip exit 11.
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  [ "$out" = "$T/classes" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --min-sdk-version 16 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
base=$(cd "$T" && pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/resources.ap_
android_merged_manifest=$(cd src/main && pwd)/AndroidManifest.xml
android_custom_package=com.mivorio.dev698257.app743972
PROPS
