#!/usr/bin/env bash
# Stand-in set-up: builds the stand-in client application into FOLDER/jmap_client.jar, makes a native jar
# holding one .dll entry (FOLDER/native/client_native.jar), writes FOLDER/app.settings if it is missing,
# then serves FOLDER with the stand-in application server on 127.0.0.1:PORT.
#   bash stubs/serve.sh FOLDER PORT    ->  codebase http://127.0.0.1:PORT/<name of FOLDER>
set -e
here=$(cd "$(dirname "$0")" && pwd)
folder=$1
port=$2
build=$(mktemp -d)
mkdir -p "$folder/native"
javac -d "$build/classes" "$here/client/com/galraria/jmap/client/application/JMapApplicationLauncher.java"
jar cf "$folder/jmap_client.jar" -C "$build/classes" .
echo "native library stand-in" > "$build/client_native.dll"
jar cf "$folder/native/client_native.jar" -C "$build" client_native.dll
if [ ! -f "$folder/app.settings" ]; then
  cat > "$folder/app.settings" <<SETTINGS
serialNumber=demo-serial
name=Demo application
javaVmArgs=-Dclient.mode=demo
maxHeapSize=256m
arguments=-mode demo
SETTINGS
fi
exec java "$here/server/AppServer.java" "$folder" "$port"
