#!/bin/sh
# Run by exec-maven-plugin in generate-sources (cwd = project basedir), after
# maven-dependency-plugin:copy-dependencies has put every AAR in target/aar/<scope>/.
#  1. unpacks each AAR; the classes of its classes.jar (and libs/*.jar) go to
#     target/classes (compile/runtime/provided scope) or target/test-classes (test scope);
#  2. runs Debian's aapt over src/main/res + the non-test AARs' res/ -> R.java for
#     the app, for every AAR's package and for $EXTRA_PACKAGES, plus target/app.ap_;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric
#     where the manifest and the resource apk are.
set -eu
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
GEN=$T/generated-sources/r
rm -rf "$T/aar-x" "$GEN"
mkdir -p "$T/aar-x" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
RES="" PKGS="${EXTRA_PACKAGES:-}"
for aar in "$T"/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  d=$T/aar-x/$scope/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  if [ "$scope" = test ]; then out=$T/test-classes; else out=$T/classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  if [ "$scope" != test ] && [ -d "$d/res" ]; then
    # aapt (v1) knows neither aapt2's <id name="x"/> shorthand nor android:lStar
    # (API 31; declared by androidx.core >= 1.7.0), which framework-res (API 29) lacks
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
rm -rf "$T/aar"   # a later build without 'clean' then copies the current AARs afresh
# the app's res first: with several -S the leftmost wins
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I "$FRAMEWORK" -J "$GEN" ${PKGS:+--extra-packages "$PKGS"} \
  -F "$T/app.ap_"
# androidx.core >= 1.7.0 reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar
find "$GEN" -name R.java -exec sed -i \
  's/^\( *public static final int ColorStateListItem_\)lStar\( = [0-9]*;\)$/&\n\1android_lStar\2/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
PROPS
