#!/usr/bin/env bash
# Build-time assets (generate-sources, before aapt): merges src/main/assets into $T/assets and
# adds Resources/polyglot.min.js, the i18n library the script connectors (A_IHConn_Javascript)
# load before their own scripts. It comes from npm's node-polyglot@0.4.5 (build/polyglot.min.js)
# and is fetched here, never committed. aapt packages $T/assets with -A; Robolectric reads it
# through android_merged_assets in test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${TARGET_DIR:-$PWD/target}
OUT=$T/assets
CACHE=${ASSETS_CACHE:-$T/asset-cache}
mkdir -p "$OUT/Resources" "$CACHE"
if [ -d src/main/assets ]; then cp -R src/main/assets/. "$OUT/"; fi

POLY=$CACHE/polyglot-0.4.5.min.js
if [ ! -s "$POLY" ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && npm pack --silent node-polyglot@0.4.5 >/dev/null)
  tar xzf "$tmp/node-polyglot-0.4.5.tgz" -C "$tmp" package/build/polyglot.min.js
  cp "$tmp/package/build/polyglot.min.js" "$POLY"
  rm -rf "$tmp"
fi
cp "$POLY" "$OUT/Resources/polyglot.min.js"
