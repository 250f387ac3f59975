#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aars and target/test-aars, links
# src/main/res with the AARs' resources through aapt (making com.galnono.common.R)
# and writes the file that tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${TARGET_DIR:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
MANIFEST=$PWD/src/main/AndroidManifest.xml
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-unpacked" "$GEN" "$T/no-sourcepath"

resargs=()
pkgs=()
unpack() { # $1 aar, $2 classes dir
  local aar=$1 out=$T/aar-unpacked/$(basename "$1" .aar)
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  fi
  local mark=$2/.aar-$(basename "$1" .aar)
  [ -f "$mark" ] && return 0
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  done
  touch "$mark"
}
for aar in "$T"/aars/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$T/classes"
  out=$T/aar-unpacked/$(basename "$aar" .aar)
  # AndroidX resources clash with the support library's in aapt: classes only.
  case $(basename "$aar") in androidx.*) continue ;; esac
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    resargs+=(-S "$out/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aars/$(basename "$aar")" ] && continue
  unpack "$aar" "$T/test-classes"
done

# galnono/lite (the wear app) imports com.ziblue.zipilot.app.R: the same resources.
pkgs+=(com.ziblue.zipilot.app)
extra=$(IFS=:; echo "${pkgs[*]:-}")
TARGET_DIR=$T bash tools/fetch-assets.sh
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S src/main/res "${resargs[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$FW" -A "$T/assets" -J "$GEN" -F "$T/resources.ap_"

# AppResources: the code's own names for R's types, one nested class each, every
# field standing for the R id of the same name.
awk '
  BEGIN {
    n = split("IdRes:id idx:id StringRes:string LayoutRes:layout LayoutRes2:menu DrawableRes:drawable " \
              "drawable:drawable IconRes:drawable ArrayIds:array LayoutIds:xml ColorIds:color ColorRes:color " \
              "DimenRes:dimen MenuRes:menu StyleRes:style styleable:styleable", m, " ")
  }
  /public static final class / { type = $5; next }
  /public static final int(\[\])? / {
    name = $5; sub(/=.*/, "", name)
    kind = ($4 == "int[]") ? "int[]" : "int"
    fields[type] = fields[type] sprintf("        public static final %s %s = R.%s.%s;\n", kind, name, type, name)
  }
  END {
    print "// Made by tools/android-build.sh from aapt'"'"'s R: do not edit."
    print "package com.galnono.common;\n\npublic final class AppResources {"
    for (i = 1; i <= n; i++) {
      split(m[i], kv, ":")
      printf "    public static final class %s {\n%s    }\n", kv[1], fields[kv[2]]
    }
    print "}"
  }' "$GEN/com/galnono/common/R.java" > "$GEN/com/galnono/common/AppResources.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.galnono.common
EOF
