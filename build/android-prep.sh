#!/usr/bin/env bash
# The Android steps stock Maven cannot do; the pom runs this in generate-sources
# (exec-maven-plugin), after dependency:build-classpath wrote target/aars.txt.
#   usage: build/android-prep.sh EXTRA_PACKAGES [ALL]
#     EXTRA_PACKAGES  colon-separated packages that get the app's R too
#     ALL=true        take every file of src/main/java, build/sources-excluded.txt ignored
# Needs: bash, unzip, aapt and android-framework-res (Debian packages).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
pkgs=${1:-}
all=${2:-false}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-prep: no $tool; run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: no $FRAMEWORK_RES; run: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. The sources to compile (the pom's sourceDirectory): src/main/java minus the
#    paths or globs listed in build/sources-excluded.txt ('#' starts a comment),
#    plus each replacement folder stubs/<name>/ (stubs/server compiles with the tests;
#    stubs/<name>/res holds a replacement's own resources, for aapt).
rm -rf "$T/src" "$T/aar" "$T/classes"   # no stale classes: all is recompiled anyway
mkdir -p "$T/src" "$T/aar" "$T/classes"
cp -a src/main/java/. "$T/src/"
if [ "$all" != true ]; then
  while read -r line; do
    line=${line%%#*}; line=${line//[[:space:]]/}
    [ -n "$line" ] && (cd "$T/src" && shopt -s globstar nullglob && rm -rf -- $line)
  done < build/sources-excluded.txt
fi
shopt -s nullglob
stub_res=()   # a replacement's own resources (stubs/<name>/res) go to aapt, not to the sources
for d in stubs/*/; do
  [ "$d" = stubs/server/ ] && continue
  cp -a "$d". "$T/src/"
  [ -d "${d}res" ] && stub_res+=(-S "${d}res")
done
rm -rf "$T/src/res"

# 2. Every AAR of the dependency tree: unpack it; put its classes.jar and libs/*.jar
#    into target/classes (so they are on the compile and test class paths);
#    collect its res/ and assets/ for aapt, and its package if its code reads its own R.
res=(); assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)   # first one wins
IFS=: read -ra aars < "$T/aars.txt" || true   # the file has no final newline
n=0
for aar in "${aars[@]}"; do
  n=$((n + 1)); d="$T/aar/$n-$(basename "$aar" .aar)"   # the number: two AARs here are runtime-1.1.1
  unzip -qo "$aar" -d "$d"
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$T/classes"
    # an R class for this package only if the library's code reads it (pkg/R$...)
    [ -n "$pkg" ] && (set +o pipefail; unzip -p "$jar" | grep -aqF "${pkg//.//}/R\$") && pkgs="$pkgs:$pkg"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && assets+=(-A "$d/assets")
done
pkgs=$(tr ':' '\n' <<< "$pkgs" | sed '/^$/d' | sort -u | paste -sd:)

# 3. aapt: R.java for the app package, the extra packages and every AAR package
#    (same ids in each), and the resources apk that Robolectric loads.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${stub_res[@]}" "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" \
  -J "$T/src" -F "$T/resources.ap_"

# 4. What Robolectric (binary resources mode) reads from the test class path.
app_pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$app_pkg
EOT
echo "android-prep: ${#aars[@]} AARs, R for $app_pkg:$pkgs"
