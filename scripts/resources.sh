#!/usr/bin/env bash
# Compiles src/main/res with the AAR libraries' resources into R classes (R of the app in mark.via.gip)
# and a resource APK for Robolectric, and puts the AARs' classes where javac and the tests find them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; aars=$t/aar; gen=$t/generated-sources/r
mkdir -p $gen $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $aars/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo ../../$d/classes.jar)
  if [ -d $d/res ]; then
    # Debian's aapt reads neither <id> tags nor the newer android:lStar attribute
    find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#; /<attr name="android:lStar"\/>/d' {} +
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen --custom-package mark.via.gip \
  ${extra:+--extra-packages $extra} -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=mark.via.gip
P
