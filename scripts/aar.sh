#!/bin/bash
# Unpacks the AAR dependencies for plain Maven and makes R and the resources .ap_ with aapt.
# $1: the AARs' paths, ':'-separated (dependency:build-classpath); $2: framework-res.apk.
# Run by exec-maven-plugin in generate-sources, from the project's folder.
set -e
aars="$1"
framework="$2"
target=target
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
IFS=':' read -r -a paths <<< "$aars"
for aar in "${paths[@]}"; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own test-only AARs go to the test classpath, the rest to the main one.
    case "$aar" in
        */androidx/test/*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qq -o "$dir/classes.jar" -d "$classes"
    fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 does not read two aapt2 forms: <id name=".."/> and format= on android: attrs.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' {} +
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.example.jphd
EOF
