#!/usr/bin/env bash
# Adapted from the android-build recipe: R goes into the custom package given as
# the third argument, and no R is derived for androidx.cardview (the project holds it).
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test}
# into something javac, aapt and Robolectric can use.  Run by exec-maven-plugin
# in generate-sources:  android-res.sh <basedir> <build dir>
#  1. explode each AAR; put classes.jar (+ libs/*.jar) contents into
#     target/classes (main scope) or target/test-classes (test scope)
#  2. rewrite the aapt2-only syntax in AAR res/ (see aapt1_compat) so aapt1 accepts it
#  3. aapt (Debian, Android 10) links src/main/res + every main AAR's res/ against
#     the API-29 framework-res.apk -> target/android/resources.ap_, the app's R.java
#     and R.txt; an R.java for every AAR package is derived from them
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$(cd "$1" && pwd); out=$2; rpkg=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

ex=$out/aar-exploded; gen=$out/generated-sources/r; apkdir=$out/android
cfg=$out/generated-test-resources/robolectric/com/android/tools
rm -rf "$ex" "$gen" "$apkdir"; mkdir -p "$ex" "$gen" "$apkdir" "$cfg" "$out/classes" "$out/test-classes"

# aapt2 accepts, aapt1 rejects: <id name=".."/> in values, format= on android: attrs in
# <declare-styleable>, and @id/x referring to an @+id/x created in a later file.
aapt1_compat() {
  local r=$1/res ids
  [ -d "$r" ] || return 0
  find "$r" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$r" | sed 's#@+id/##' | sort -u || true)
  [ -n "$ids" ] || return 0
  mkdir -p "$r/values"
  { echo '<resources>'; printf '  <item type="id" name="%s"/>\n' $ids; echo '</resources>'; } > "$r/values/aapt1_ids.xml"
}

# unzip is much faster than one JVM per archive; jar (always in the JDK) otherwise
extract() { if command -v unzip >/dev/null; then unzip -qo "$1"; else jar xf "$1"; fi; }

resargs=(); libs=()
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  for f in "$out/aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$ex/$(basename "$f" .aar); mkdir -p "$d"
    (cd "$d" && extract "$f")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$dest" && extract "$j")
    done
    if [ "$scope" = main ]; then
      aapt1_compat "$d"
      [ -d "$d/res" ] && resargs+=(-S "$d/res")
      [ -s "$d/R.txt" ] && libs+=("$d")   # only libraries with resources reference an R
    fi
  done
done
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --custom-package "$rpkg" \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$base/src/main/res" "${resargs[@]}" "${assets[@]}" \
  -J "$gen" --output-text-symbols "$apkdir" -F "$apkdir/resources.ap_"

# R class per library package, as AGP does: the symbols of that library's R.txt,
# with the values aapt gave them in the app (styleable indexes included).
# (aapt --extra-packages would also work but writes every symbol into every R: 76 MB of Java.)
for d in "${libs[@]}"; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$p" = androidx.cardview ] || echo "$p $d/R.txt"
done | sort | awk '
  { files[$1] = files[$1] " " $2 }
  END { for (p in files) print p files[p] }' | while read -r p txts; do
  mkdir -p "$gen/${p//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$p" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    { k = $2 " " $3
      if (!(k in val) || (k in done)) next
      done[k] = 1
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (c in body) printf "  public static final class %s {\n%s  }\n", c, body[c]
          print "}" }' "$apkdir/R.txt" $txts > "$gen/${p//.//}/R.java"
done

cat > "$cfg/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apkdir/resources.ap_
android_custom_package=$rpkg
P
