#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes go to target/classes) and
# target/test-aars (to target/test-classes). Then links src/main/res with the AARs' res/ through
# Debian's aapt: R for the app package, again for com.evlevan.crossdj, com.evlevan.mvlib and each library package, and target/resources.ap_
# (resources, assets and manifest) that Robolectric reads.
set -e
cd "$(dirname "$0")/../.."
t=target
for f in $t/aars/*.aar $t/test-aars/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  # aapt v1 reads <item type="id">, not the newer <id> tag.
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"
  out=$t/classes; case $d in $t/test-aars/*) out=$t/test-classes;; esac
  mkdir -p $out
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
done
res=(-S src/main/res)
pkgs=(com.evlevan.crossdj com.evlevan.mvlib)
for d in $t/aars/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # The first commit holds these three R classes itself.
  case $p in androidx.cardview|androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;; *) pkgs+=("$p");; esac
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# Robolectric names an asset folder's subfolders only from the APK's directory entries
# (CppApkAssets.ForEachFile), and aapt writes none: add one for each folder under assets/.
(cd src/main && find assets -mindepth 1 -type d) |
  python3 -c 'import sys, zipfile; z = zipfile.ZipFile(sys.argv[1], "a"); [z.writestr(d.rstrip("\n") + "/", "") for d in sys.stdin]; z.close()' $t/resources.ap_
