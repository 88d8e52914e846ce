#!/usr/bin/env bash
# Part of the Maven build (antrun, generate-sources): unpacks the AARs that Maven copied to $1
# (classes into target/classes, res/ kept for aapt) and the test-only ones of target/test-aars
# (classes into target/test-classes), makes milator.view.R and the resource
# package with Debian's aapt, and writes the test config through which Robolectric reads them.
set -euo pipefail
aars=$1; target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar-unpacked; classes=$target/classes; gen=$target/generated-sources/r
mkdir -p "$out" "$classes" "$gen"
res_args=(); extra=()
for aar in "$aars"/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -q -o "$aar" classes.jar 'res/*' R.txt AndroidManifest.xml 2>/dev/null || true)
    # Debian's aapt (v1) stops at <id name="..."/> in values files
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  # an R for each library that has resources; androidx.core's R is committed
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != androidx.core ]; then extra+=("$pkg"); fi
done
assets_args=(); [ -d "$base/src/main/assets" ] && assets_args=(-A "$base/src/main/assets")
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aars/$(basename "$aar")" ] && continue
  (cd "$target/test-classes" && unzip -q -o "$aar" classes.jar && unzip -q -o classes.jar -x 'META-INF/*' && rm classes.jar)
done
extra_args=()
[ ${#extra[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay --custom-package milator.view "${extra_args[@]}" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  ${assets_args[@]+"${assets_args[@]}"} \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
conf=$target/test-classes/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=milator.view
PROPS
