#!/bin/bash
# Starts the program against the stand-in release hosts (ReleaseHost.java) serving the releases
# folder given as argument, with the file-opener stand-in (bin/xdg-open) on PATH and registered as
# the desktop's handler (share/), and stops the stand-in when the window closes. Needs root (port
# 443) and a display.
set -e
cd "$(dirname "$0")/.."
java stubs/ReleaseHost.java "$1" &
trap 'kill $!' EXIT
PATH="$PWD/stubs/bin:$PATH" XDG_DATA_HOME="$PWD/stubs/share" mvn -B -q compile exec:exec \
    -Dapp.jvmArgs="-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.jks -Dskiko.renderApi=SOFTWARE"
