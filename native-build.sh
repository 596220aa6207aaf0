#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): compiles the rating protocol's request-body
# library (src/main/c) with gcc for this machine into <target dir>/native/libarsbody.so.
# Usage: native-build.sh <project dir> <target dir> [java home]
set -euo pipefail
base=$1
target=$2
jdk=${3:-${JAVA_HOME:-}}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$jdk/include/jni.h" ] || { echo "native-build.sh: jni.h not found under $jdk/include"; exit 1; }
command -v gcc >/dev/null || { echo "native-build.sh: gcc missing (apt-get install gcc)"; exit 1; }
mkdir -p "$target/native"
gcc -std=c99 -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libarsbody.so" "$base"/src/main/c/*.c
