#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX AARs onto the classpaths, makes R
# and the resource package with Debian's aapt, builds the native core libspkjni with gcc, and
# writes Robolectric's test_config.properties. Argument: the JDK home, for jni.h.
set -euo pipefail
java_home=$1
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r $t/native

# Each AAR's classes.jar and libs/*.jar go into classes (main) or test-classes (test); its res is
# kept for aapt. Jars are unpacked as they are.
if [ ! -f $t/aar/.done ]; then
  for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for f in $t/deps/$scope/*; do
      name=$(basename "$f"); name=${name%.*}
      case "$f" in
        *.aar)
          d=$t/aar/$scope/$name; mkdir -p "$d"; unzip -qo "$f" -d "$d"
          for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
          ;;
        *.jar) unzip -qo "$f" -d $out ;;
      esac
    done
  done
  # Two edits, or this aapt stops: bare <id> tags, and android:lStar, which its framework lacks.
  find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  touch $t/aar/.done
fi

res=(-S src/main/res); pkgs=()
for d in $t/aar/main/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_

gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$java_home/include" -I"$java_home/include/linux" \
  src/main/c/spkjni.c -o $t/native/libspkjni.so -larchive -lcrypto

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.pelbevex.safepacker
PROPS
