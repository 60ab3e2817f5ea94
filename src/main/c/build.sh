#!/bin/sh
# Builds the host JNI library target/native/libivb_specialist.so (needs gcc and duktape-dev).
set -eu
cd "$(dirname "$0")/../../.."
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    src/main/c/ivb_specialist.c -lduktape -o target/native/libivb_specialist.so
