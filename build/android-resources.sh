#!/usr/bin/env bash
# Puts the support library AARs' classes on the class paths and compiles the app's resources
# with theirs in one aapt run (R.java for the sources, the .ap_ for Robolectric). Run by pom.xml.
set -euo pipefail
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-aar-classes $t/generated-sources/r src/main/assets
for scope in main test; do
  out=$t/classes
  if [ $scope = test ]; then out=$t/test-aar-classes; fi
  for f in $(find $t/aars/$scope -name '*.aar'); do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qqo "$j" -x "META-INF/*" -d "$out" 2>/dev/null || [ $? = 11 ]; fi
    done
  done
done
res=()
for lib in appcompat-v7 recyclerview-v7 coordinatorlayout support-compat support-media-compat; do
  res+=(-S "$t/aar/$lib-28.0.0/res")
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat \
  -F $t/booing.ap_
