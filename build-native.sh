#!/usr/bin/env bash
# Builds the app's native library libc_v.so from src/main/cpp with g++ for this machine, against
# the system OpenCV (pkg-config opencv4), and puts OpenCV's own JNI library beside it under the name
# the Java code loads (opencv_java3). Maven runs it in generate-sources: build-native.sh BASEDIR TARGET JAVA_HOME
set -euo pipefail
base=$1; target=$2; jdk=$3
out=$target/native
mkdir -p "$out"
srcs=("$base"/src/main/cpp/*.cpp)
lib=$out/libc_v.so
# rebuild only when a source or header is newer than the library
if [ ! -f "$lib" ] || [ -n "$(find "$base/src/main/cpp" -newer "$lib" -type f)" ] || [ "$0" -nt "$lib" ]; then
  g++ -std=c++17 -shared -fPIC -O2 -Wall \
    $(pkg-config --cflags opencv4) -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$lib" "${srcs[@]}" \
    -lopencv_calib3d -lopencv_video -lopencv_imgproc -lopencv_core
fi
# the JNI library of the same OpenCV build the pom's opencv jar belongs to
jni=$(ls /usr/lib/jni/libopencv_java*.so | head -n1)
ln -sf "$jni" "$out/libopencv_java3.so"
