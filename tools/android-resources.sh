#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path and there is no
# Android SDK here. This unpacks the AARs that Maven resolved, puts their classes into
# target/classes (target/test-classes for the test-only ones) and makes R and the resource apk
# with Debian's aapt, for the app and for every library package. It also makes target/sources,
# the source tree that both compilers read: links to src/main/java without the classes left out
# of the build (Kotlin reads every Java file under its source roots).
# Usage: android-resources.sh <main aar list> <test aar list> <out dir>
set -euo pipefail
main_list=$1 test_list=$2 out=$3
rm -rf "$out" && mkdir -p "$out/aar" "$out/r" "$out/ids/values" target/classes target/test-classes

unpack() { # aar, classes dir
  local dir="$out/aar/$(basename "$1" .aar)" jar
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -q -o "$jar" -d "$2"; fi
  done
}

res_args=() packages=()
for aar in $(tr ':' ' ' < "$main_list"); do
  unpack "$aar" target/classes
  dir="$out/aar/$(basename "$aar" .aar)"
  if [[ -d $dir/res ]]; then
    # This aapt rejects <id name=.../> and format= on android: attributes inside declare-styleable.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # Library layouts name ids before they are declared: every library id is declared up front.
    awk '$1 == "int" && $2 == "id" {print "<item type=\"id\" name=\"" $3 "\"/>"}' "$dir/R.txt" >> "$out/ids.txt"
  fi
done
{ echo '<resources>'; sort -u "$out/ids.txt"; echo '</resources>'; } > "$out/ids/values/ids.xml"

# The AARs that only the tests bring (androidx.test) go to the test class path.
for aar in $(tr ':' ' ' < "$test_list"); do
  grep -qF "$aar" "$main_list" || unpack "$aar" target/test-classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -S "$out/ids" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/r" -F target/resources.ap_

rm -rf target/sources && cp -rs "$PWD/src/main/java" target/sources
cd target/sources/com/ixledor
rm customview/SwitchButtonListener.java customview/SwitchButtonTask.java permission/RatingChangeListener.java \
  permission/allapps/list/AppDetailFragment.java permission/allapps/list/DetailListener.java \
  permission/apps/*.java permission/screens/*.java permission/specialaccess/*.java \
  permission/models/A*.java permission/util/SingleLiveEvent.java
