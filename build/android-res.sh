#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Inputs, written by maven-dependency-plugin:build-classpath in the initialize phase:
#   target/aars.classpath       the AAR files of compile scope (support library), in Maven's order
#   target/test-aars.classpath  the AAR files of test scope only (androidx.test monitor, ...)
# Does, every run (about 1 s):
#   1. unzips each AAR to target/aars/NN-name/ (target/test-aars/NN-name/);
#   2. unzips classes.jar + libs/*.jar of each into target/classes (test AARs: target/test-classes),
#      folders that are always on Maven's compile and test class paths;
#   3. runs aapt once over manifest + app res + every AAR's res + app assets, giving
#      target/resources.ap_  (binary resources; Robolectric finds it through
#                             com/android/tools/test_config.properties) and
#      target/generated-sources/r/**/R.java for the app package and for each library package
#      that has an R.txt (library bytecode reads e.g. android.support.v7.appcompat.R).
set -euo pipefail
base=$1
target=$2
gen=$target/generated-sources/r
apk=$target/resources.ap_
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "android-res.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

unpack() { # $1 = list file from build-classpath, $2 = unpack root, $3 = class folder
  local list=$1 root=$2 classes=$3 i=0 f d j
  rm -rf "$root"
  mkdir -p "$root" "$classes"
  # ':'-separated, no final newline (a plain `while read` would drop the last entry)
  while read -r f || [ -n "$f" ]; do
    [ -n "$f" ] || continue
    i=$((i + 1))
    d=$root/$(printf '%02d' "$i")-$(basename "$f" .aar)   # runtime-1.1.1.aar comes twice
    unzip -q "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      if unzip -Z1 "$j" | grep -q '^META-INF/'; then
        # exit 11 = nothing left to extract (support-v4's classes.jar holds only META-INF)
        unzip -qo "$j" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
      else
        unzip -qo "$j" -d "$classes"
      fi
    done
  done < <(tr ':' '\n' < "$list")
}

unpack "$target/aars.classpath" "$target/aars" "$target/classes"
unpack "$target/test-aars.classpath" "$target/test-aars" "$target/test-classes"

# With several -S, aapt gives the FIRST the highest priority and takes the others as
# overlays (so --auto-add-overlay is needed). App res first, then the AARs in Maven's
# order (appcompat-v7 before the support-compat it depends on).
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | LC_ALL=C sort -u | paste -sd: -)

asset_args=()
if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets"); fi

rm -rf "$gen" "$apk"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$apk"
echo "android-res.sh: R.java for $(find "$gen" -name R.java | wc -l) packages; $apk $(du -k "$apk" | cut -f1) KiB"
