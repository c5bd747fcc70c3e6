#!/usr/bin/env bash
# Build step (generate-sources): turns the AARs that Maven copied into target/aars into
#  - target/aar-classes: their classes, for kotlinc and for the tests' class path;
#  - target/generated-sources/r: R.java of the app and of every library (Debian's aapt v1),
#    compiled into target/classes;
#  - target/resources.ap_: the resource package Robolectric loads.
# TOOLS_CP: the class path holding Jetifier (maven-antrun-plugin's dependencies).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
OUT=$T/aar
CLASSES=$T/aar-classes
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Jetifier, once, on the libraries still written against android.support.
if [ ! -f "$OUT/.done" ]; then
  rm -rf "$OUT" "$CLASSES"
  mkdir -p "$OUT" "$CLASSES"
  old=()
  for f in "$AARS"/facebook-*.aar "$AARS"/OneSignal-*.aar "$AARS"/ratingdialog-*.aar \
           "$AARS"/core-0.9.6.0.aar "$AARS"/library-1.4.2.aar; do
    [ -f "$f" ] && old+=("$f")
  done
  java -cp "$TOOLS_CP" scripts/Jetify.java "${old[@]}"

  # 2. Unpack each AAR, and its classes into one folder.
  for f in "$AARS"/*.aar; do
    name=$(basename "$f" .aar)
    unzip -qo "$f" -d "$OUT/$name"
    for jar in "$OUT/$name"/classes.jar "$OUT/$name"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$CLASSES" || [ $? -eq 11 ]; }
    done
  done

  # 3. What aapt v1 can't read in aapt2-era resources.
  find "$OUT" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
    s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g;'
  touch "$OUT/.done"
fi

# 4. Every @id/ name used anywhere, declared once, since aapt v1 can't resolve forward @id/ references.
IDS=$T/aar-ids/values
mkdir -p "$IDS"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res "$OUT"/*/res 2>/dev/null | sed -E 's/@\+?id\///' | sort -u |
    sed -E 's/(.*)/<item type="id" name="\1"\/>/'
  echo '</resources>'
} > "$IDS/ids.xml"

# 5. R classes and the resource package.
res=(-S src/main/res)
pkgs=()
for d in "$OUT"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
res+=(-S "$T/aar-ids")
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$GEN" -F "$T/resources.ap_"
mkdir -p "$T/classes"
find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"
