#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin wrote
# the resolved AAR files, in Maven's resolution order, to target/aars-main.txt and target/aars-test.txt.
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs), so javac and surefire see them;
#  2. runs `aapt package` over src/main/res + stubs/res + every AAR's res/ -> R.java for the app package and
#     every library package (same ids) in target/generated-sources/aapt, and target/resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
# Env (set by the pom): APP_PACKAGE, FRAMEWORK_RES, JAR (fallback when unzip is missing).
set -euo pipefail
B=target X=target/aars GEN=target/generated-sources/aapt ASSETS=target/merged-assets
CFG=target/test-classes/com/android/tools/test_config.properties
mkdir -p target/tmp   # the tests' java.io.tmpdir (see surefire's argLine)

# nothing to do if no input changed since the last run and its outputs are still there
if ls "$CFG" target/classes/.aar-classes "$B/resources.ap_" "$GEN/${APP_PACKAGE//.//}/R.java" >/dev/null 2>&1 &&
   [ -z "$(find pom.xml "$0" "$B"/aars-*.txt src/main/AndroidManifest.xml src/main/res stubs/res src/main/assets \
           -newer "$CFG" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$X" "$GEN" "$ASSETS"
mkdir -p "$X" "$GEN" "$ASSETS" target/classes target/test-classes/com/android/tools

unzip_to() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else local z; z=$(realpath "$1"); (cd "$2" && "${JAR:-jar}" xf "$z"); fi
}

RES=() PKGS=()
for kind in main test; do
  dest=target/classes; [ $kind = test ] && dest=target/test-classes
  i=0
  for aar in $(tr ':' ' ' < "$B/aars-$kind.txt"); do
    i=$((i + 1)); d="$X/$kind/$(printf %03d $i)-$(basename "$aar" .aar)"; mkdir -p "$d"
    unzip_to "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip_to "$j" "$dest"; done
    [ $kind = test ] && continue
    if [ -d "$d/res" ]; then
      RES+=(-S "$d/res")
      # aapt (v1) knows no <id name=".."/> shorthand and no format= on a redeclared android: attr,
      # and fails on an "@id/x" in XML that comes before the "@+id/x" that declares it
      { grep -rlE '<id name=|<attr format="[^"]*" name="android:|"@id/' "$d/res" || true; } | xargs -r sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#="@id/#="@+id/#g'
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$ASSETS/"
    # an R class is needed for every library that has R.txt symbols (its bytecode reads its own R)
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$ASSETS/"

# the app's res first: with several -S, the first match wins and later dirs act as overlays
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${RES[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$B/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

touch target/classes/.aar-classes
cat > "$CFG" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$B/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
