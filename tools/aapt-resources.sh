#!/bin/sh
# Run by exec-maven-plugin in generate-sources (see pom.xml), right after
# maven-dependency-plugin:build-classpath wrote the paths of all .aar dependencies
# (direct + transitive, test scope included) to AAR_LIST.
#  1. unzips each .aar to target/aars/N-NAME and extracts its classes.jar (and libs/*.jar)
#     into target/classes, so javac, surefire and exec:java see the AAR classes;
#  2. runs Debian's aapt once over the app res + every AAR res dir: R.java for the app
#     package and (--extra-packages) for every AAR package plus EXTRA_PACKAGES, and
#     target/resources.ap_ (resources.arsc + binary manifest + res + assets) for Robolectric;
#  3. with SOURCE_SETS (the npm packages' android/src/main folders), their res too, and their
#     manifests' <application> entries merged into TARGET_DIR/AndroidManifest.xml, the manifest
#     aapt and Robolectric read (".Name" and ${applicationId} filled in, as Gradle's merger does).
# Usage: aapt-resources.sh MANIFEST APP_RES_DIR AAR_LIST TARGET_DIR FRAMEWORK_RES_APK \
#                          [APP_ASSETS_DIR] [EXTRA_PACKAGES (a:b:c)] [SOURCE_SETS (a:b:c)]
set -eu
MANIFEST=$1 APP_RES=$2 AAR_LIST=$3 OUT=$4 FW=$5 ASSETS=${6:-} extra=${7:-} SETS=${8:-}
R_DIR=$OUT/generated-sources/r
CLASSES=$OUT/classes
rm -rf "$OUT/aars" "$R_DIR"
mkdir -p "$R_DIR" "$CLASSES"

app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
entries=$OUT/manifest-entries.xml
: > "$entries"
for src in $(echo "$SETS" | tr ":" " "); do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$src/AndroidManifest.xml" | head -n 1)
  extra="$extra${extra:+:}$pkg"
  sed -n '/<application>/,/<\/application>/p' "$src/AndroidManifest.xml" | sed -e '1d;$d' \
    -e 's/android:name="\./android:name="'"$pkg"'./' -e 's/\${applicationId}/'"$app"'/' -e '/tools:replace/d' >> "$entries"
done
awk -v f="$entries" '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' "$MANIFEST" > "$OUT/AndroidManifest.xml"
MANIFEST=$OUT/AndroidManifest.xml

# the first -S / -A wins on duplicates, so the app's own res/assets come first
set -- package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" -J "$R_DIR" \
       -F "$OUT/resources.ap_" -S "$APP_RES"
[ -n "$ASSETS" ] && [ -d "$ASSETS" ] && set -- "$@" -A "$ASSETS"
for src in $(echo "$SETS" | tr ":" " "); do if [ -d "$src/res" ]; then set -- "$@" -S "$src/res"; fi; done
i=0
for aar in $(tr ':' ' ' < "$AAR_LIST"); do
  i=$((i + 1))
  d=$OUT/aars/$i-$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  # unzip exits 1 on a warning, such as the empty classes.jar of an AAR whose classes are in libs/
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$CLASSES" || [ $? -eq 1 ]; }; done
  if [ -d "$d/res" ]; then
    # aapt (v1) rejects the <id name="x"/> shorthand used by newer AARs (lifecycle >= 2.3,
    # savedstate >= 1.1): rewrite it to <item type="id" name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    set -- "$@" -S "$d/res"
  fi
  [ -d "$d/assets" ] && set -- "$@" -A "$d/assets"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && extra="$extra${extra:+:}$pkg"
done
[ -n "$extra" ] && set -- "$@" --extra-packages "$extra"
exec aapt "$@"
