#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources). Does what the Android Gradle plugin would:
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}/
#     into target/aars/<name>/ and puts its classes.jar (and libs/*.jar) into target/classes
#     (test-only AARs such as androidx.test:monitor: target/test-classes);
#  2. runs Debian's aapt 10 over src/main/res plus every AAR's res/, against the Android 10
#     framework-res.apk, writing R.java with final ids for the app package and for every AAR
#     package that has resources (--extra-packages), and the resource apk Robolectric loads.
# Usage: android-resources.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3

aars=$target/aars gen=$target/generated-sources/r apk=$target/resources.ap_
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"

# public android:attr names that aapt can link against (Android 10 = API 29)
fw_attrs=$target/framework-attrs.txt
aapt dump resources "$framework" 2>/dev/null \
  | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$fw_attrs"

res_args=(-S "$base/src/main/res")
pkgs=() rtxts=() missing=()
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  for aar in "$target/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 10 (aapt1) knows no <id name="x"/> tag (aapt2 does): write it the old way
      { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i 's|<id name=|<item type="id" name=|g'
      # styleables that name an android: attribute newer than API 29 (core >= 1.7: android:lStar):
      # drop it here, alias its R index below
      for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$d/res" | sed 's/.*android://; s/"$//' | sort -u); do
        grep -qx "$a" "$fw_attrs" && continue
        { grep -rlZ "<attr name=\"android:$a\"" "$d/res" || true; } \
          | xargs -0r sed -i -E "s#<attr name=\"android:$a\"[^>]*/>##g"
        missing+=("$a")
      done
      # aapt 10 knows no <macro> (aapt2, material >= 1.5): put each macro's value where it is used
      if grep -q '<macro ' "$d/res/values/values.xml" 2>/dev/null; then
        perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' \
          "$d/res/values/values.xml" > "$d/macros.tsv"
        { grep -rlZ '@macro/' "$d/res" || true; } | xargs -0r perl -i -pe '
          BEGIN { open my $f, "<", "'"$d"'/macros.tsv"; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
          s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g; s/<macro name="[^"]*">[^<]*<\/macro>//g'
        perl -i -pe 's/<macro name="[^"]*">[^<]*<\/macro>//g' "$d/res/values/values.xml"
      fi
      res_args+=(-S "$d/res")
    fi
    # a library whose R.txt lists resources has code that reads its own R class
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      # an R class the project holds itself (androidx.cardview) keeps its own, pinned ids (res/values/public.xml)
      [ -e "$base/src/main/java/${pkg//.//}/R.java" ] && continue
      pkgs+=("$pkg"); rtxts+=("$pkg=$d/R.txt")
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
( set -x
  aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    -J "$gen" --extra-packages "$extra" \
    -F "$apk" )

# R index of a dropped android:X: reuse the same styleable's app-namespace X (ColorStateListItem_lStar)
for a in $(printf '%s\n' ${missing[@]+"${missing[@]}"} | sort -u); do
  echo "aapt: android:$a is not in $(basename "$framework"); aliasing <Styleable>_android_$a"
  find "$gen" -name R.java -print0 | xargs -0 sed -i -E \
    "s#^( *)public static (final )?int ([A-Za-z0-9_]+)_$a *= *[0-9]+;#&\n\1public static \2int \3_android_$a = \3_$a;#"
done

# every symbol an AAR's R.txt lists should exist in its generated R, or its code fails at run time where it
# reads one; material 1.0.0 and immersionbar list a few that their code never reads (appcompat 1.0's
# abc_font_family_*, a sample menu): those are named, not fatal
for e in ${rtxts[@]+"${rtxts[@]}"}; do
  pkg=${e%%=*} rtxt=${e#*=} r=$gen/${pkg//.//}/R.java
  lack=$(LC_ALL=C comm -23 <(awk '{print $3}' "$rtxt" | LC_ALL=C sort -u) \
    <(sed -nE 's/^ *public static (final )?int(\[\])? ([A-Za-z0-9_]+) *=.*/\3/p' "$r" | LC_ALL=C sort -u))
  [ -z "$lack" ] || echo "note: not in $pkg.R:" $lack
done
