#!/usr/bin/env bash
# Android's resource step for the Maven build, with Debian's aapt (packages aapt, android-framework-res):
# unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, packages the app's
# res/ with theirs into target/app.ap_, writes the libraries' R classes, and tells Robolectric where
# the resources and manifest are. R.java stays hand-written: public.xml pins each resource to its number.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=target
rm -rf $t/aar-x $t/res-app $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

overlays=()
packages=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar-x/$scope-$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        [ $scope = main ] || continue
        if [ -d "$d/res" ]; then
            # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            overlays+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# The app's res/ with values/public.xml made from R.java, for each resource that res/ defines
cp -r src/main/res $t/res-app
public=$t/res-app/values/public.xml
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    type=
    while read -r line; do
        if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then
            type=${BASH_REMATCH[1]}
        elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+) ]]; then
            name=${BASH_REMATCH[1]}
            id=$(printf '0x%08x' "${BASH_REMATCH[2]}")
            case $type in
                id) grep -rqs "@+id/$name\"" src/main/res/layout || continue
                    echo "  <item type=\"id\" name=\"$name\"/>" ;;
                style) name=${name//_/.}
                    grep -qs "<style name=\"$name\"" src/main/res/values/*.xml || continue ;;
                color|string) grep -qs "<$type name=\"$name\"" src/main/res/values/*.xml || continue ;;
                *) compgen -G "src/main/res/$type/$name.*" > /dev/null || continue ;;
            esac
            echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
        fi
    done < src/main/java/id/co/bravomex/billing/R.java
    echo '</resources>'
} > $public

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S $t/res-app "${overlays[@]}" \
    --extra-packages "$extra" \
    -J $t/generated-sources/r \
    -F $t/app.ap_
rm $t/generated-sources/r/id/co/bravomex/billing/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/$t/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=id.co.bravomex.billing
EOF
