#!/usr/bin/env bash
# Compiles the Android resources with Debian's aapt 1 (see README): puts the classes of every unpacked
# AAR on the class path, rewrites the parts of the libraries' resources that aapt 1 cannot read, and
# generates R for the app and each library package. The detector's R.java is the project's own: its
# ids are pinned in res/values/public.xml, so its package is left out here.
set -euo pipefail
shopt -s nullglob
framework_res=$1
target=target
aars=$target/aars
libres=$target/libres
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$aars" "$libres" "$gen"

packages=()
resdirs=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  name=${name%-[0-9]*}
  aar=$aars/$name/
  # Robolectric's own AARs belong to the tests
  test=false
  [[ $name == monitor || $name == espresso-idling-resource ]] && test=true
  out=$target/classes
  $test && out=$target/test-classes
  if [[ ! -f $out/.$name || $file -nt $out/.$name ]]; then
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      unzip -qo "$jar" -d "$out"
    done
    touch "$out/.$name"
  fi
  $test && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  [[ -n $pkg ]] && packages+=("$pkg")
  [[ -d ${aar}res ]] || continue
  dest=$libres/$name
  if [[ ! -d $dest || ${aar}res -nt $dest ]]; then
    rm -rf "$dest" "$dest.tmp"
    final=$dest
    dest=$dest.tmp
    mkdir -p "$dest"
    for dir in "${aar}"res/*/; do
      qual=$(basename "$dir")
      # 7. folders for API 30 and above are left out
      [[ $qual =~ -v([0-9]+)($|-) ]] && (( BASH_REMATCH[1] >= 30 )) && continue
      cp -r "$dir" "$dest/"
    done
    # 1. macros: values put in place, tags dropped
    find "$dest" -name '*.xml' -print0 | xargs -0 perl -0 -e '
      my %macro;
      for my $f (glob "'"$dest"'/values/*.xml") { open my $in, "<", $f; local $/; my $t = <$in>; $macro{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
      for my $f (@ARGV) {
        open my $in, "<", $f; local $/; my $t = <$in>; close $in;
        next unless $t =~ /\@macro\//;
        $t =~ s/\@macro\/([\w.]+)/$macro{$1}/g;
        open my $out, ">", $f; print $out $t; close $out;
      }'
    find "$dest" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
      s#<macro name="[^"]*">[^<]*</macro>##g;
      s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
      s#(<attr) format="[^"]*" (name="android:[^"]+")#$1 $2#g;
      s#(<attr name="android:[^"]+") format="[^"]*"#$1#g;
      s#<attr name="android:lStar"\s*/>##g;
      s#\s*android:lStar="[^"]*"##g;
      s#<item name="android:lStar">[^<]*</item>##g;
      s#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;'
    find "$dest" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
    mv "$dest" "$final"
    dest=$final
  fi
  resdirs+=(-S "$dest")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$framework_res" -J "$gen" -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, which the rewrite above removed
for r in $(grep -rl 'int ColorStateListItem_lStar *=' "$gen"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    perl -pi -e 's#(public static final int ColorStateListItem_lStar *= *)(\d+);#$1$2;\n        public static final int ColorStateListItem_android_lStar=$2;#' "$r"
done
