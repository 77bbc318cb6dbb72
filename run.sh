#!/bin/sh
# Builds YoMeek and starts it in MicroEmulator as a WX310SA with the sample
# memory card: stubs/card/ is copied once to target/phone/ (MicroEmulator's
# user.home); `mvn clean` gives a fresh card.
set -e
cd "$(dirname "$0")"
mvn -q -B compile
home="$PWD/target/phone"
if [ ! -d "$home" ]; then
  mkdir -p "$home/.microemulator"
  cp -r stubs/card "$home/.microemulator/filesystem"
fi
exec java -Dfile.encoding=Shift_JIS -Duser.home="$home" \
  -cp "target/classes:stubs:$(cat target/classpath.txt)" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --device wx310sa/device.xml YoMeek
