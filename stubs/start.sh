#!/bin/sh
# Stands in for a device's launcher: starts the local server of stubs/server, then the app's
# launcher activity under Robolectric (src/test/java/app/com/StartApp.java), which saves a picture
# of each screen it reaches under target/screens/ and stops the server at the end.
cd "$(dirname "$0")/.." && exec mvn -B -q test -Dtest=StartApp "$@"
