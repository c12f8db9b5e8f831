#!/usr/bin/env bash
# Maven-only Android prep step (run by exec-maven-plugin in generate-sources, after
# dependency:copy-dependencies has put the AARs into target/aar/{main,all}).
#  1. unpack every AAR: classes.jar (+ libs/*.jar) -> target/classes (main AARs) or
#     target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#  2. public.xml generated from the hand-written R classes (keeps their ids)
#  3. aapt (v1, Debian) compiles app res + all AAR res -> target/app-res.ap_ and writes
#     R.java for every AAR package (never for the app package; the app R is hand-written)
#  4. com/android/tools/test_config.properties on the test class path for Robolectric
set -euo pipefail
BASE=${1:?usage: android-prep.sh <basedir>}
cd "$BASE"
T=target
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=${APP_PKG:-com.renvera.visorbox.app.android}
HAND_R=${HAND_R:-"src/main/java/com/renvera/visorbox/app/android/R.java src/main/java/com/renvera/visorbox/detector/android/R.java"}

EX=$T/aar/exploded; GEN=$T/generated-sources/aapt; RES=$T/aapt/res
rm -rf "$EX" "$GEN" "$T/aapt"
mkdir -p "$EX" "$GEN" "$RES" "$T/classes" "$T/test-classes/com/android/tools"

# ---- 1. AARs --------------------------------------------------------------------------
res_args=(-S "$RES")
pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  d="$EX/$name"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; main=1; else dest=$T/test-classes; main=0; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  [ $main = 1 ] || continue
  pkg=$(tr -d '\n' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && [[ " ${pkgs[*]:-} " != *" $pkg "* ]] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done

# aapt2-era AAR values that aapt v1 rejects:
#   <id name="x"/>                         -> <item type="id" name="x"/>
#   <attr format="float" name="android:y"/> -> <attr name="android:y"/> (framework attr re-declared with a format)
#   <attr name="android:lStar"/> (API 31, unknown to API 29's framework-res) -> a local attr that keeps
#   core's R.styleable.ColorStateListItem_android_lStar field; nothing sets it, so core falls back to lStar
find "$EX" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
#   forward references to ids only created later in a layout (fine for aapt2): "@id/x" -> "@+id/x"
find "$EX" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# ---- 2. app res + public.xml from the hand-written R classes ----------------------------
cp -r src/main/res/. "$RES/"
# pins only the names that src/main/res defines; committed R entries nothing uses stay unpinned
python3 - $HAND_R > "$RES/values/public.xml" <<'PY'
import glob, os, re, sys
defined = set()
for f in glob.glob('src/main/res/*/*'):
    folder = os.path.basename(os.path.dirname(f)).split('-')[0]
    text = open(f, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
    if folder == 'values':
        defined |= set(re.findall(r'<(string|plurals|color|dimen|style)\s+name="([^"]+)"', text))
    else:
        defined.add((folder, os.path.splitext(os.path.basename(f))[0]))
    defined |= {('id', n) for n in re.findall(r'@\+id/(\w+)', text)}
pins = {}
for r in sys.argv[1:]:
    kind = None
    for line in open(r, encoding='utf-8'):
        m = re.search(r'class\s+(\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int\s+(\w+)\s*=\s*(0x7f[0-9a-fA-F]+)', line)
        if m and kind != 'styleable' and (kind, m.group(1)) in defined:
            key = (kind, m.group(1))
            if pins.setdefault(key, m.group(2).lower()) != m.group(2).lower():
                sys.exit('R id clash for %s/%s' % key)
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for (kind, name), value in pins.items():
    if kind == 'id':
        print('  <item type="id" name="%s"/>' % name)
    print('  <public type="%s" name="%s" id="%s"/>' % (kind, name, value))
print('</resources>')
PY

# ---- 3. aapt ---------------------------------------------------------------------------
first=${pkgs[0]}
rest=$(IFS=:; echo "${pkgs[*]:1}")
asset_args=(); [ -d src/main/assets ] && asset_args=(-A src/main/assets)
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" -F "$T/app-res.ap_" -J "$GEN" \
  --custom-package "$first" --extra-packages "$rest"
# belt and braces: never let aapt's R for the app package shadow the hand-written one
rm -f "$GEN/${APP_PKG//.//}/R.java"

# ---- 4. Robolectric build-system config -------------------------------------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/app-res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOF
echo "android-prep: ${#pkgs[@]} AAR packages, $(( ${#res_args[@]} / 2 - 1 )) AAR res dirs -> $T/app-res.ap_"
