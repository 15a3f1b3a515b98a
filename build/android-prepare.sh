#!/bin/sh
# Puts the androidx AARs' and JARs' classes on the class paths (Maven adds no AAR to one) and has
# Debian's aapt make R and the resource package that Robolectric loads. Run by Maven in generate-sources.
set -e
base="$1"; target="$2"
libs="$target/android-libs"; aars="$target/aars"
unpack() { # $1: list folder, $2: classes folder
  mkdir -p "$2"
  for f in "$libs/$1"/*; do
    name=$(basename "$f"); name="${name%.*}"
    case "$f" in
      *.aar)
        d="$aars/$1/$name"
        [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -d "$2"
        done ;;
      *.jar) unzip -qo "$f" -d "$2" ;;
    esac
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res=""; pkgs=""
for d in "$aars"/main/*; do
  [ -d "$d/res" ] || continue
  # aapt v1 reads neither aapt2's <id name="x"/> nor the lStar attribute that the old framework lacks.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  res="$res -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="${pkgs:+$pkgs:}$p"
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$target/generated-sources/r" -F "$target/resources.ap_"
