#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
# target/aars-main and target/aars-test, puts their classes on the class paths
# (target/classes, target/test-classes), and links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ and the R classes under target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# The project's own R packages that the code imports and the tree does not hold.
OWN_PACKAGES=com.zalvono.lib:com.zalvono.sylib.core:com.zalvono.sylib.ui:com.zalvono.sylib.ui3:com.zalvono.sylibx.sycertificatemanager:com.zalvono.sylibx.sycertificatemanager.core:com.zalvono.sylibx.ui.documents:com.zalvono.sylib.gdpr:com.zalvono.sylib.passcode

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
packages=$OWN_PACKAGES
resdirs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for f in "$T/aars-$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    rm -f "$out/module-info.class" "$out/META-INF/MANIFEST.MF"
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt knows neither aapt2's <id name="x"/> shorthand, nor a format on an android: attr, nor the
      # API-31 android:lStar attr, nor a layout's @id/ reference to an id declared further down.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      find "$d/res" -name '*.xml' -exec sed -i -E -e 's# android:lStar="[^"]*"##g' -e 's#"@id/#"@+id/#g' {} +
      resdirs+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages=$packages:$pkg
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  --extra-packages "$packages" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
