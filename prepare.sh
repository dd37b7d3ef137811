#!/bin/bash
# Run by mvn: Capacitor from npm, the AARs' classes, aapt's resource apk and R classes.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  unzip -qo $dir/classes.jar -d target/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  [ -d $dir/res ] || continue
  sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' $dir/res/values/values.xml 2>/dev/null || true
  res+=(-S $dir/res)
done
mkdir -p target/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -m -J target/r \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
