#!/bin/bash
# Starts one controller after the build (mvn -B verify): Apache Felix with the Felix HTTP (Jetty) bundles,
# then the firmware XML service stand-in's bundle and this program's (see README).
# APPORTION_HOST: address to serve on (all if unset); APPORTION_PORT: port (80);
# APPORTION_DIR: this controller's folder, for Felix's cache and the firmware stand-in's data (target/felix/run);
# APPORTION_DEVICE: device settings file (device stand-in; /usr/pub/device.conf if unset).
set -e
cd "$(dirname "$0")"
mvn -q -B dependency:copy@felix
t=$PWD/target
mkdir -p "${APPORTION_DIR:=$t/felix/run}"
cd "$APPORTION_DIR"
[ -f firmware.xml ] || cp "$t/../stubs/firmware/firmware.xml" .
exec java -Dorg.osgi.service.http.port="${APPORTION_PORT:-80}" -Dorg.apache.felix.http.host="${APPORTION_HOST:-0.0.0.0}" \
	-Dorg.osgi.framework.storage.clean=onFirstInit -Dorg.osgi.framework.startlevel.beginning=2 \
	-Dfelix.auto.start.1="file:$t/felix/bundle/org.apache.felix.http.servlet-api-1.2.0.jar file:$t/felix/bundle/org.apache.felix.http.jetty-4.1.14.jar" \
	-Dfelix.auto.start.2="file:$t/apportion-1.0.0-firmware.jar file:$t/apportion-1.0.0.jar" \
	-jar "$t/felix/felix.jar"
