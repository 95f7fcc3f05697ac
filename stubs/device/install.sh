#!/bin/bash
# Builds the controller device stand-in (device.c, see there) and installs it as /usr/pub/libjni.so
# and /usr/pub/libjnieec.so, with its settings /usr/pub/device.conf, and makes the device's SD-card log
# folder /mnt_sd/iffs/log. Run by the build (pom.xml).
set -e
d=$(dirname "$0")
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
t=$(mktemp -d)
trap 'rm -rf "$t"' EXIT
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$t/lib.so" "$d/device.c"
mkdir -p /usr/pub
for n in libjni libjnieec; do
	cp "$t/lib.so" "/usr/pub/.$n.so" && mv -f "/usr/pub/.$n.so" "/usr/pub/$n.so"
done
cp "$d/device.conf" /usr/pub/device.conf
mkdir -p /mnt_sd/iffs/log
