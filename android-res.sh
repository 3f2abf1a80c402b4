#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) right after maven-dependency-plugin
# has copied every AAR of the dependency tree to target/aar. It
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, where javac and
#     surefire find them (Maven itself puts no AAR on a class path);
#  2. runs Debian's aapt over src/main/res (+ src/main/assets) and every AAR's res/, writing
#     target/app.ap_ (Robolectric reads it) and R.java for the app's package and each AAR's.
set -eu
cd "$(dirname "$0")"
T=target X=target/aar-x R=target/generated-sources/r
rm -rf "$X" "$R"; mkdir -p "$X" "$R" "$T/classes"
S=""; P=""; A=""
for a in "$T"/aar/*.aar; do
  [ -f "$a" ] || continue
  d="$X/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
rm -f "$T/classes/module-info.class"
if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(echo $P | tr ' ' '\n' | sort -u | paste -sd: -)" \
  -J "$R" -F "$T/app.ap_"
