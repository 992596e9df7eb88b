#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR of the graph to target/aar/<scope>/.  It
#   1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (compile/runtime AARs)
#      or target/test-classes (test AARs), so javac/kotlinc/surefire see them;
#   2. extracts the AARs' res/ and patches the two things Debian's aapt (API 29) rejects;
#   3. runs aapt once: R.java for the app package and, with the same ids, for every library
#      package that has resources (--extra-packages), plus the binary resource APK;
#   4. writes com/android/tools/test_config.properties for Robolectric;
#   5. copies src/main/java to BUILD_DIR/main-src, less the paths (files or folders, relative to
#      src/main/java) listed in tools/left-out.txt: the files not yet in the build ("!path" lines
#      bring a path back from inside a folder left out).
# usage: android-prep.sh BASEDIR BUILD_DIR ANDROID_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
BASE=$1 BUILD=$2 PKG=$3 FW=$4
AAR=$BUILD/aar
WORK=$BUILD/android
GEN=$BUILD/generated-sources/r
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes
MANIFEST=$BASE/src/main/AndroidManifest.xml
APK=$BUILD/resources.ap_

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "[android-prep] installing Debian's aapt and android-framework-res" >&2
    (apt-get install -y -qq aapt android-framework-res || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }) >&2
  else
    echo "[android-prep] needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
    exit 1
  fi
fi

SRC=$BUILD/main-src
rm -rf "$SRC" && mkdir -p "$SRC" && cp -r "$BASE/src/main/java/." "$SRC/"
# a line "!path" brings a path back in from inside a folder that an earlier line leaves out
grep -v '^\s*\(#\|$\)' "$BASE/tools/left-out.txt" | while read -r left; do
  case $left in
    !*) mkdir -p "$SRC/$(dirname "${left#!}")" && cp -r "$BASE/src/main/java/${left#!}" "$SRC/$(dirname "${left#!}")/" ;;
    *) rm -rf "${SRC:?}/$left" ;;
  esac
done

rm -rf "$WORK" "$GEN"
mkdir -p "$WORK" "$GEN" "$CLASSES" "$TEST_CLASSES/com/android/tools"

# Framework attrs aapt can link against (Debian's framework-res is API 29).
FW_ATTRS=$WORK/framework-attrs.txt
aapt dump resources "$FW" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*android:attr/##' | sort -u > "$FW_ATTRS"

RES_ARGS=() EXTRA_PKGS=()
for scope_dir in "$AAR"/*/; do
  scope=$(basename "$scope_dir")
  dest=$CLASSES; [ "$scope" = test ] && dest=$TEST_CLASSES
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x=$WORK/x/$name
    mkdir -p "$x"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$x" 2>/dev/null || true
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$dest" 2>/dev/null || [ $? -le 11 ]
    done
    # test AARs: classes only (their resources are not part of the app)
    [ "$scope" = test ] && continue
    if [ -d "$x/res" ] && [ -n "$(find "$x/res" -type f -print -quit)" ]; then
      RES_ARGS+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | sed -n 1p)
      [ -n "$p" ] && EXTRA_PKGS+=("$p")
    fi
  done
done

# aapt (v1) patches, library res only:
#  - <id name="x"/> is aapt2 syntax  -> <item name="x" type="id"/>
#  - android:* attrs newer than API 29 (e.g. android:lStar in androidx.core) -> dropped
if [ ${#RES_ARGS[@]} -gt 0 ]; then
  python3 - "$FW_ATTRS" "$WORK/x" <<'PY'
import os, re, sys
known = set(open(sys.argv[1]).read().split())
for root, _, files in os.walk(sys.argv[2]):
    if '/res/values' not in root:
        continue
    for n in files:
        f = os.path.join(root, n)
        s = open(f, encoding='utf-8').read()
        t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
        t = re.sub(r'[ \t]*<attr\s+name="android:(\w+)"\s*/>\s*\n?',
                   lambda m: m.group(0) if m.group(1) in known else '', t)
        t = re.sub(r'[ \t]*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>\s*\n?',
                   lambda m: m.group(0) if m.group(1) in known else '', t)
        if t != s:
            open(f, 'w', encoding='utf-8').write(t)
PY
fi

extra=$(IFS=:; echo "${EXTRA_PKGS[*]:-}")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" ${extra:+--extra-packages "$extra"} -F "$APK"

cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
EOF
echo "[android-prep] $(find "$GEN" -name R.java | wc -l) R classes, $(stat -c %s "$APK") byte resource apk" >&2
