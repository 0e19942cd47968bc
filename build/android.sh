#!/usr/bin/env bash
# Copies the sources that the build takes into target/src (all of src/main/java less what README.md
# lists as left out, with stubs/libs), unpacks the AARs' classes into target/classes, and links the app's resources
# with theirs through aapt, which writes R for the app, maestro123.easyapp and each AAR's package.
set -euo pipefail
shopt -s globstar nullglob
cd "$(dirname "$0")/.."
T=target
rm -rf $T/src; cp -rp src/main/java $T/src
cp -rp stubs/libs/. $T/src  # stand-ins of libraries that no registry serves (README)
sed -n '/<!-- left-out -->/,/<!-- \/left-out -->/s/^- `\([^`]*\)`.*/\1/p' README.md | while read -r p; do
  rm -rf $T/src/$p
done
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res); pkgs=(maestro123.easyapp)
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d $T/aars/$n ] && continue
  # these are built on the old support library: rewritten to AndroidX before they are unpacked
  case $n in picasso-*|core-0.9.*|calligraphy-*|pullzoomview-*|androidsdk-*|android-rate-*|library-1.4.*)
    [ -f $T/jetifier.cp ] || mvn -q -B -f build/jetifier.xml dependency:build-classpath -Dmdep.outputFile=$PWD/$T/jetifier.cp
    java -cp "$(cat $T/jetifier.cp)" build/Jetify.java "$f" 2>/dev/null;;
  esac
  unzip -qo "$f" -d $T/aars/$n
done
for d in $T/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.misario
P
