#!/bin/sh
# Builds the host stand-in of the native library "ffmpeg" into target/jni (see README).
set -e
mkdir -p target/jni
J=$(dirname $(dirname $(readlink -f $(which javac))))
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o target/jni/libffmpeg.so stubs/native/*.c -lturbojpeg
