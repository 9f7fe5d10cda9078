#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (aapt1) for Robolectric:
#  - compiles src/main/res + every unpacked AAR's res/ into target/app-resources.ap_ (binary resource table)
#  - generates R.java for every library package that has resources (--extra-packages), with the app's final ids
#  - checks that res/values/public.xml ids == aapt's ids == committed src/main/java/.../R.java (decimal), then drops
#    aapt's own R for the app package (the committed one is compiled instead)
#  - writes com/android/tools/test_config.properties (Robolectric's build-system API) into target/test-classes
# Needs: apt-get install -y aapt android-framework-res unzip
# Usage: android-res.sh <basedir> <builddir> <app-package>
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }

# Unpack each AAR copied by maven-dependency-plugin; put its classes.jar (+ libs/*.jar) on the class path by
# extracting it into target/classes (main scope) or target/test-classes (test-only AARs).
for scope in main test; do
  dest=$OUT/classes; [ $scope = test ] && dest=$OUT/test-classes
  mkdir -p "$dest"
  for aar in "$OUT"/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  done
done

# aapt1 (Debian, platform 10) predates some resource syntax used by current AARs: normalise the unpacked copies.
#  <id name="x"/>  ->  <item type="id" name="x"/>
for f in "$OUT"/aars/*/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' "$f"
done
#  android:lStar (API 31) is unknown to framework-res 29: dropped from androidx.core's ColorStateListItem above;
#  its R field is re-added below as an alias of the library's own lStar attr index.

GEN=$OUT/generated-sources/aapt
rm -rf "$GEN" "$OUT/aapt"; mkdir -p "$GEN" "$OUT/aapt"

RES_ARGS=(); PKGS=()
for d in "$OUT"/aars/main/* "$OUT"/aars/test/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FW" -J "$GEN" -F "$OUT/app-resources.ap_" \
  --output-text-symbols "$OUT/aapt" --extra-packages "$EXTRA"

# public.xml pins ids; verify aapt honoured them and the committed R.java agrees.
APP_DIR=$GEN/$(echo "$APP_PKG" | tr . /)
COMMITTED=$BASE/src/main/java/$(echo "$APP_PKG" | tr . /)/R.java
for pub in "$BASE"/src/main/res/values*/public.xml; do
  [ -f "$pub" ] || continue
  grep -o '<public [^>]*>' "$pub" | while read -r line; do
    t=$(sed -n 's/.*type="\([^"]*\)".*/\1/p' <<<"$line"); n=$(sed -n 's/.*name="\([^"]*\)".*/\1/p' <<<"$line" | tr . _)
    id=$(sed -n 's/.*id="\([^"]*\)".*/\1/p' <<<"$line")
    grep -qx "int $t $n $id" "$OUT/aapt/R.txt" || { echo "aapt id for $t/$n is not $id: $(grep " $t $n " "$OUT/aapt/R.txt")" >&2; exit 1; }
    # the committed R.java holds decimal ids
    grep -qE "\b$n\s*=\s*$((id))\s*;" "$COMMITTED" || { echo "$COMMITTED: $t.$n should be $((id)) ($id)" >&2; exit 1; }
  done
done
rm -f "$APP_DIR/R.java"
for r in $(grep -rlE 'ColorStateListItem_lStar ?=' "$GEN"); do
  grep -qE 'ColorStateListItem_android_lStar ?=' "$r" ||
    sed -i -E 's#^([[:space:]]*)public static int ColorStateListItem_lStar ?= ?([^;]*);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' "$r"
done

# Robolectric build-system API: binary resources from our .ap_, manifest as source XML.
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/app-resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(ls "$GEN"/*/ -d | wc -l) top-level R dirs, $(( ${#RES_ARGS[@]} / 2 )) library res dirs, extra packages: $EXTRA"
