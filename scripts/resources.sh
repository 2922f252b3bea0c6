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
# The dropped android:lStar (API 31) is still read by androidx.core's ColorStateList inflater
# (R.styleable.ColorStateListItem_android_lStar): put it back into the generated R classes by its
# framework id, which the Android runtime knows.
python3 - $gen <<'PY'
import pathlib, re, sys
for p in pathlib.Path(sys.argv[1]).rglob('R.java'):
    s = p.read_text()
    m = re.search(r'ColorStateListItem = \{\s*0x010101a5, 0x0101031f, (0x7f\w+), (0x7f\w+)\s*\};', s)
    if not m or 'ColorStateListItem_android_lStar' in s:
        continue
    s = s.replace(m.group(0), 'ColorStateListItem = {\n            0x010101a5, 0x0101031f, 0x0101064e, %s, %s\n        };' % (m.group(1), m.group(2)))
    s = s.replace('int ColorStateListItem_alpha = 2;', 'int ColorStateListItem_alpha = 3;')
    s = s.replace('int ColorStateListItem_lStar = 3;', 'int ColorStateListItem_lStar = 4;\n        public static final int ColorStateListItem_android_lStar = 2;')
    p.write_text(s)
PY
