#!/bin/bash
# Turns the AAR dependencies into class-path entries and runs Debian's aapt (R.java + resource apk).
# Called by Maven in generate-sources, after dependency:list wrote target/aars.txt.
set -euo pipefail
target="$1"; apk="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
list="$target/aars.txt"; work="$target/aars"; rdir="$target/generated-sources/r"
grep -oE '[^ ]+:aar:[^ ]+' "$list" | sort -u > "$target/aars.now"
if ! cmp -s "$target/aars.now" "$work/list" 2>/dev/null; then
  rm -rf "$target/classes" "$target/test-classes" "$work" "$rdir" "$apk"
fi
mkdir -p "$work" "$target/classes" "$target/test-classes" "$rdir"
res=(); pkgs=()
# keep dependency-tree order (a library before the ones it depends on)
for line in $(grep -oE '[^ ]+:aar:[^ ]+' "$list"); do
  IFS=: read -r g a t v scope file <<< "$line"
  d="$work/$g-$a"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$file" -d "$d"
    dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x "META-INF/*" -d "$dest" || [ $? = 11 ]; fi
    done
    touch "$d/.done"
  fi
  [ "$scope" = test ] && continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
cp "$target/aars.now" "$work/list"
if [ -f "$apk" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$apk" 2>/dev/null | head -1)" ]; then
  exit 0
fi
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$rdir" -F "$apk"
