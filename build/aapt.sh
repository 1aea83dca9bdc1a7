#!/usr/bin/env bash
# Unpacks each AAR that Maven copied and puts its classes next to the app's (Maven puts no AAR on a
# class path), then runs Debian's aapt once over the app's res/ and the res/ of every AAR: R for the
# app, for com.bx_smart.core and for each AAR package (one set of ids), the resource table, and the
# config that tells Robolectric where they are.   usage: aapt.sh AAR_DIR TARGET_DIR FRAMEWORK_RES
set -euo pipefail
aars=$1 target=$2 framework=$3
res=(-S src/main/res)
packages=com.bx_smart.core
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
	done
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$package" ] && packages+=":$package"
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
	-I "$framework" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velnovan.smart.cunjin.activity
PROPS
