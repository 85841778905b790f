#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, right after maven-dependency-plugin copied the
# .aar dependencies to target/aar (compile/runtime scope) and target/aar-test (test scope).
# - classes.jar (+ libs/*.jar) of each aar is unzipped into target/classes (target/test-classes
#   for test aars), so javac and surefire see the androidx classes;
# - Debian's aapt compiles src/main/res + the aars' res/ into target/app.ap_ (read by Robolectric
#   via com/android/tools/test_config.properties) and writes R.java for the app package and for
#   every library package (--extra-packages) into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get -qq -o DPkg::Lock::Timeout=600 update
    apt-get -qq -o DPkg::Lock::Timeout=600 install -y aapt android-framework-res >/dev/null
  else
    echo "build-res.sh: needs Debian packages aapt and android-framework-res" >&2; exit 1
  fi
fi
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
x() { # zip, dir (unzip is much faster than the JDK's jar tool, the fallback)
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
unpack() { # aar, classes-dir; sets $d
  d=$T/aar-x/$(basename "$1" .aar)
  mkdir -p "$d" && x "$1" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" "$2"; fi
  done
}
for aar in "$T"/aar-test/*.aar; do
  if [ -f "$aar" ]; then unpack "$aar" "$T/test-classes"; fi
done
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 does not accept aapt2's short form <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# forget the copied aars, so a changed version never leaves a stale aar behind next build
rm -rf "$T/aar" "$T/aar-test"
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/app.ap_" \
  ${extra:+--extra-packages "$extra"}
