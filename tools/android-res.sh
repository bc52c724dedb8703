#!/usr/bin/env bash
# Android part of the Maven build (exec-maven-plugin, phase generate-sources), after maven-dependency-plugin
# copied every AAR of the dependency list to target/aar/:
#  1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, where kotlinc and Surefire see it;
#  2. aapt (v1) compiles src/main/res + every AAR's res/ into target/resources.ap_ (the resource table that
#     Robolectric loads) and writes R.java for the app and for every library package that has resources;
#  3. javac compiles those R classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
stamp=$T/android-res.stamp
if [ -f $stamp ] && [ -d $T/classes/androidx ] &&
   [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res src/main/java -newer $stamp 2>/dev/null | head -1)" ]; then
  echo "android-res.sh: up to date"; exit 0
fi
rm -rf $T/aar-x $T/r-src; mkdir -p $T/aar-x $T/r-src $T/classes
res=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 predates two things these AARs use: the <id name=".."/> shorthand (aapt2 only), and attributes
# newer than the API 29 framework-res it compiles against (android:lStar, android:windowSplashScreen*: API 31).
# Library resource folders for API 31+ (core-splashscreen's values-v31) are dropped: the base ones apply.
find $T/aar-x -path '*/res/*' -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -prune -exec rm -r {} +
find $T/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
# The manifest Robolectric reads: the app's, plus the activity that ui-test-manifest adds for createComposeRule().
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/r-src -F $T/resources.ap_
# A hand-kept src/main/java/<pkg>/R.java is compiled instead of the generated one, if its ids agree with the
# resource table (pin them in src/main/res/values/public.xml).
ids() { awk '/class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
             { gsub(/[ \t]/, "") } /int[A-Za-z0-9_]+=0x/ { match($0, /int[A-Za-z0-9_]+=0x[0-9a-fA-F]+/);
             print t "." tolower(substr($0, RSTART + 3, RLENGTH - 3)) }' "$1" | sort -u; }
r_java=()
for gen in $(find $T/r-src -name R.java); do
  kept=src/main/java/${gen#$T/r-src/}
  if [ -f "$kept" ]; then
    bad=$(comm -23 <(ids "$kept") <(ids "$gen"))
    if [ -n "$bad" ]; then echo "android-res.sh: $kept disagrees with the resource table:"$'\n'"$bad" >&2; exit 1; fi
    r_java+=("$kept")
  else
    r_java+=("$gen")
  fi
done
"${JAVA_HOME:-/usr}/bin/javac" -nowarn -encoding UTF-8 -d $T/classes "${r_java[@]}"
touch $stamp
echo "android-res.sh: $(ls $T/aar/*.aar | wc -l) AARs unpacked into $T/classes; $T/resources.ap_ and ${#r_java[@]} R classes written"
