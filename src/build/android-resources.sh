#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar/files,
# merges their classes into target/aar/aars.jar (the class path's stand-in for the AARs), and runs
# Debian's aapt once over the app's resources and theirs, writing R for the app's package and each
# AAR's package and the resource table that Robolectric reads (test_config.properties).
set -e
base=$1
out=$2
aars=$out/aar
rm -rf "$aars/x" "$aars/classes"
mkdir -p "$aars/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
packages=()
res=()
for f in "$aars"/files/*.aar; do
  dir=$aars/x/$(basename "$f" .aar)
  mkdir -p "$dir"
  unzip -qo "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$aars/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -f "$aars/classes/META-INF/MANIFEST.MF"
(cd "$aars/classes" && jar cf ../aars.jar .)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.garrotec.tomleykis
PROPS
