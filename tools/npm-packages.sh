#!/bin/sh
# Run by exec-maven-plugin in generate-sources (see pom.xml), before aapt-resources.sh: fetches each
# npm package NAME@VERSION from the npm registry (`npm pack`) and unpacks it to OUT/NAME, once per
# version. The build compiles their android/src/main (pom.xml's source roots); nothing is copied into
# the repository.
# Usage: npm-packages.sh OUT NAME@VERSION...
set -eu
OUT=$1
shift
mkdir -p "$OUT/tgz"
for spec in "$@"; do
  name=${spec%@*} version=${spec##*@}
  grep -qs "\"version\": \"$version\"" "$OUT/$name/package.json" && continue
  tgz=$(cd "$OUT/tgz" && npm pack --silent "$spec" | tail -n 1)
  rm -rf "${OUT:?}/$name" && mkdir -p "$OUT/$name"
  tar xzf "$OUT/tgz/$tgz" -C "$OUT/$name" --strip-components=1
done
