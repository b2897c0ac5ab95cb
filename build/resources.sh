#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  - copies src/main/java, less the paths excluded in pom.xml, and the stand-ins of stubs/android
#    to target/generated-sources/app;
#  - unpacks the AAR dependencies (their classes into target/classes, test AARs into target/test-classes);
#  - links src/main/res and the AARs' res with Debian's aapt into R.java and target/resources.ap_;
#  - writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
FRAMEWORK_RES=$1
EXCLUDED=${2:-}
cd "$(dirname "$0")/.."
T=target
rm -rf $T/generated-sources/app $T/generated-sources/r $T/aar-unpacked
mkdir -p $T/generated-sources/app $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/aar-unpacked
cp -r src/main/java/. $T/generated-sources/app/
[ -d stubs/android ] && cp -r stubs/android/. $T/generated-sources/app/
for path in $EXCLUDED; do rm -rf "$T/generated-sources/app/$path"; done

unpack() { # aar, class output dir
  local aar=$1 out=$2 dir=$T/aar-unpacked/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  # Kotlin finds top-level functions of a library (lifecycleScope, workDataOf) through its .kotlin_module.
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true; }
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
  true
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes; done

# aapt v1 reads the AARs' aapt2 resources once a few forms are rewritten.
RES_ARGS=(-S src/main/res)
PACKAGES=(com.amazonaws.mobilehelper com.zenrino.platysensmarlin)
for dir in $T/aar-unpacked/*/; do
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+)%</dimen>#<item type="dimen" format="fraction" name="\1">\2%</item>#g'
  find "$dir/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
  RES_ARGS+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case $pkg in androidx.cardview|androidx.lifecycle.runtime|"") ;; *) PACKAGES+=("$pkg") ;; esac
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F $T/resources.ap_
rm -rf $T/generated-sources/r/androidx/cardview $T/generated-sources/r/androidx/lifecycle/runtime

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenrino.marlin
PROPS
