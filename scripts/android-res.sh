#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes on the class path (target/classes, the test AARs in target/test-classes), and makes the
# R classes and the resource package that Robolectric reads with Debian's aapt. A flavour's resources (FLAVOUR,
# from the Maven property flavour) go before src/main/res and take precedence there.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

res_args=()
if [ -n "${FLAVOUR:-}" ]; then res_args+=(-S "src/$FLAVOUR/res"); fi
res_args+=(-S src/main/res)
packages=de.evlator.player_library
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$target/aar/$name
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"
		unzip -q -o "$aar" -d "$dir"
	fi
	case "$name" in
		androidx.test*) classes=$target/test-classes ;;
		*) classes=$target/classes ;;
	esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
		[ -n "$pkg" ] && packages=$packages:$pkg
	fi
done

aapt package -f -m --auto-add-overlay \
	--custom-package de.evlator.bahn_base --extra-packages "$packages" \
	-M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
	-I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
