#!/usr/bin/env bash
# Android resource/AAR step for a Maven + Robolectric build (run by exec-maven-plugin at `initialize`).
#  - unpacks classes.jar of every AAR that dependency:copy-dependencies put in target/aars/{main,all}
#    (main AARs -> target/classes, test-only AARs -> target/test-classes)
#  - links app + library resources with aapt v1 into target/app.ap_ (Robolectric binary resources)
#  - compiles R classes for the library packages (ids agree with app.ap_)
#  - writes BuildConfig as the Android build would generate it (debug build)
#  - writes com/android/tools/test_config.properties for Robolectric
#  - clears target/src-main, where the pom stages the sources that compile
set -euo pipefail
BASE=${1:-$PWD}
T=${2:-$BASE/target}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
PKG=online.dortetor.transcriber

rm -rf "$T/src-main"
EX=$T/aar-exploded
GEN=$T/generated-sources/aapt-r
mkdir -p "$EX" "$T/classes" "$T/test-classes/com/android/tools"

res_dirs=()
pkgs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$EX/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_dirs+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi  # Robolectric reads assets from app.ap_
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" "${assets[@]}" \
  -S "$BASE/src/main/res" "${res_dirs[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$T/app.ap_"

# the app's own R is hand-written (ids pinned by res/values/public.xml): check that aapt agrees, then drop aapt's copy
rdump() {  # prints "class.name decimal-id" for every int field of an R.java
  awk 'function hex(s,  i,c,v){v=0;s=tolower(substr(s,3));for(i=1;i<=length(s);i++){c=index("0123456789abcdef",substr(s,i,1))-1;v=v*16+c};return v}
       /static final class/ {for(i=1;i<=NF;i++) if($i=="class") cls=$(i+1)}
       /static (final )?int [A-Za-z0-9_]+ *=/ {l=$0; sub(/.*static (final )?int /,"",l); sub(/;.*/,"",l); split(l,kv,"="); n=kv[1]; v=kv[2]; gsub(/ /,"",n); gsub(/ /,"",v);
         print cls "." n, (v ~ /^0x/ ? hex(v) : v)}' "$1" | sort
}
APP_R_GEN="$GEN/${PKG//.//}/R.java"
bad=$(join <(rdump "$BASE/src/main/java/${PKG//.//}/R.java") <(rdump "$APP_R_GEN") | awk '$2!=$3')
missing=$(join -v1 <(rdump "$BASE/src/main/java/${PKG//.//}/R.java") <(rdump "$APP_R_GEN"))
if [ -n "$bad$missing" ]; then
  echo "R.java and app.ap_ disagree (pin these ids in res/values/public.xml):" >&2
  echo "$bad" "$missing" >&2
  exit 1
fi
rm -f "$APP_R_GEN"
mkdir -p "$GEN/${PKG//.//}"
cat > "$GEN/${PKG//.//}/BuildConfig.java" <<EOF
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
EOF
javac -nowarn -d "$T/classes" $(find "$GEN" -name '*.java')

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/app.ap_
android_custom_package=$PKG
EOF
