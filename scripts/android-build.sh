#!/usr/bin/env bash
# Puts the androidx AARs on the class path and builds R with Debian's aapt (Maven knows neither step).
#   main DIR FRAMEWORK_APK: unpack DIR/aar/main into DIR/classes, run aapt -> DIR/generated-sources/r + DIR/resources.ap_
#   test DIR:               unpack DIR/aar/test into DIR/test-classes   (DIR is the build directory, normally target)
set -euo pipefail
cd "$(dirname "$0")/.."
kind=$1; t=$2; u=$t/aar/unpacked-$kind
if [ "$kind" = main ]; then classes=$t/classes; else classes=$t/test-classes; fi
rm -rf "$u"; mkdir -p "$u" "$classes"
res_args=(); pkgs=()
for aar in "$t/aar/$kind"/*.aar; do
  [ -e "$aar" ] || continue
  d=$u/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  # Play services' DataHolder fails the JVM's bytecode verifier: the stand-in in stubs/ takes its place.
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 'com/google/android/gms/common/data/DataHolder.class'; done
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the aapt2 shorthand <id name="x"/>.
    { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g'
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
[ "$kind" = main ] || exit 0
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -I "$3" ${extra:+--extra-packages "$extra"} \
  -J $t/generated-sources/r -F $t/resources.ap_
