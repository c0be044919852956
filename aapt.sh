#!/bin/bash
# Unpacks the AARs; aapt makes R and the resource package.
set -e
cd target
mkdir -p gen test-classes/com/android/tools
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res"
  packages=$packages:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
done
aapt package -f -m --auto-add-overlay -J gen -F app.ap_ -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:}
echo android_resource_apk=$PWD/app.ap_ > test-classes/com/android/tools/test_config.properties
