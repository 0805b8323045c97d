#!/usr/bin/env bash
# Android resource step for a Maven-only build (called by exec-maven-plugin in generate-sources).
#   $1 = project basedir, $2 = project build directory (target), $3 = app package,
#   $4 = framework to link against: an apk (default: Debian's API 29 framework-res.apk) or a directory
#        with resources.arsc + AndroidManifest.xml
#   $5 = more packages that get an R with the app's ids, colon-separated (e.g. com.welnonor.net)
# In:  $2/aars/*.aar  (copied there by maven-dependency-plugin:copy-dependencies, includeTypes=aar)
# Out: $2/aar-unpacked/<name>/      each AAR unzipped
#      $2/classes/                  classes.jar (+ libs/*.jar) of every AAR, unzipped => on compile + test class path
#      $2/generated-sources/r/      R.java for the app package and every library package (non-final ids)
#      $2/resources.ap_             resources apk (AndroidManifest.xml + resources.arsc + compiled res) for Robolectric
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; FW=${4:-/usr/share/android-framework-res/framework-res.apk}; MORE_PKGS=${5:-}
command -v aapt >/dev/null || { echo "android-res.sh: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
if [ -d "$FW" ]; then
  # a directory holding resources.arsc + AndroidManifest.xml of a framework (e.g. unpacked from
  # org.robolectric:android-all:14-...): zip them into an apk that aapt -I accepts
  [ -f "$FW/resources.arsc" ] && [ -f "$FW/AndroidManifest.xml" ] || { echo "android-res.sh: $FW lacks resources.arsc/AndroidManifest.xml" >&2; exit 1; }
  rm -f "$OUT/framework-res.apk"
  (cd "$FW" && zip -q -0 "$OUT/framework-res.apk" AndroidManifest.xml resources.arsc)
  FW=$OUT/framework-res.apk
fi
[ -f "$FW" ] || { echo "android-res.sh: $FW not found (apt-get install -y android-framework-res)" >&2; exit 1; }
UNP=$OUT/aar-unpacked; GEN=$OUT/generated-sources/r; CLS=$OUT/classes
rm -rf "$UNP" "$GEN"; mkdir -p "$UNP" "$GEN" "$CLS"
resargs=(); pkgs=(${MORE_PKGS//:/ })
shopt -s nullglob
for aar in "$OUT"/aars/*.aar; do
  name=$(basename "$aar" .aar); d=$UNP/$name
  unzip -q -o "$aar" -d "$d"
  # AARs are built by aapt2; make their values XML digestible for aapt v1:
  #  <id name="x"/>                      -> <item type="id" name="x"/>
  #  <attr format=".." name="android:x"/> -> <attr name="android:x"/>  (no re-definition of framework attrs)
  #  <dimen name="x">30%</dimen>          -> <item name="x" type="dimen" format="fraction">30%</item>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    #  aapt2 <macro name="m">value</macro> (material >= 1.10): inline every @macro/m, then drop the macros
    macros=$(find "$d/res" -path '*/values*' -name '*.xml' -exec grep -h -o '<macro name="[^"]*">[^<]*</macro>' {} + || true)
    if [ -n "$macros" ]; then
      printf '%s\n' "$macros" | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1([^A-Za-z0-9_])|\2\\1|g#' > "$d/macros.sed"
      find "$d/res" -name '*.xml' -exec grep -l '@macro/' {} + | xargs -r sed -i -E -f "$d/macros.sed"
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E '/<macro name="[^"]*">[^<]*<\/macro>/d' {} +
    fi
    #  forward references "@id/x" in layouts etc. (aapt2 accepts them, aapt v1 wants "@+id/x")
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  # library classes: compiled Java/Kotlin bytecode goes straight into target/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    rc=0; unzip -q -o "$j" -d "$CLS" -x 'META-INF/*' 2>/dev/null || rc=$?
    [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "unzip $j failed ($rc)" >&2; exit 1; }   # 11: nothing matched
    # Kotlin finds a library's top-level functions (e.g. coil's ImageView.load) through its module file
    unzip -q -o "$j" 'META-INF/*.kotlin_module' -d "$CLS" 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
  # an R class is needed for every library that was compiled against one (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${resargs[@]}" "${assets[@]}" \
  -I "$FW" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
