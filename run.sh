#!/usr/bin/env bash
# Starts BlueFTP in MicroEmulator 2.0.4 with a window, as a person uses it, together with its stand-ins:
#   - BlueCove's emulated Bluetooth radio (registry com.intel.bluetooth.emu.EmuServer, 2 s inquiries),
#   - the other phone, stubs/ObexPhone.java ("Other Phone", OBEX File Transfer over run/other-phone/),
#   - the ad service and the vendor's web server, stubs/HttpStandIn.java, reached through the JVM's
#     HTTP proxy settings; the latest version it serves is the content of run/version.txt (hex digits),
#   - the media engine, stubs/javax/microedition/media/, on the class path before MicroEmulator's jar.
# The phone's memory is run/phone/ (each sub-folder a root: C:/ with a few sample files);
# RMS and MicroEmulator settings are under run/home/.
#
#   ./run.sh                  # window on $DISPLAY
#   xvfb-run -a ./run.sh      # on a machine without a display
#   ./run.sh --build          # mvn package first (also done when target/BlueFTP.jar is missing)
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$ROOT/run"
M2="${M2_REPO:-$HOME/.m2/repository}"
BT_PORT="${BT_PORT:-18090}"
HTTP_PORT="${HTTP_PORT:-18080}"
ME_JAR="$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
JSR75_JAR="$M2/org/microemu/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar"
BC_JAR="$M2/net/sf/bluecove/bluecove/2.1.0/bluecove-2.1.0.jar"
BCEMU_JAR="$M2/net/sf/bluecove/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar"

if [ "${1:-}" = "--build" ] || [ ! -f "$ROOT/target/BlueFTP.jar" ] || [ ! -f "$ME_JAR" ]; then
  mvn -q -f "$ROOT/pom.xml" package -DskipTests
fi
mkdir -p "$RUN/home/.microemulator" "$RUN/logs" "$RUN/stubs-classes"

# the phone's memory and the other phone's shared folder, with a few files, made once
if [ ! -d "$RUN/phone" ]; then
  mkdir -p "$RUN/phone/C:/Documents" "$RUN/phone/C:/Pictures"
  printf 'Hello from the phone memory.\n' > "$RUN/phone/C:/readme.txt"
  printf 'Line %s of a longer text file.\n' $(seq 1 200) > "$RUN/phone/C:/Documents/long.txt"
  printf 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mP4z8BAEmIY1TCqYfhqAACQ+f8B8u7oVwAAAABJRU5ErkJggg==' \
    | base64 -d > "$RUN/phone/C:/Pictures/red.png"
fi
if [ ! -d "$RUN/other-phone" ]; then
  mkdir -p "$RUN/other-phone/Images"
  printf 'Hello from the other phone.\n' > "$RUN/other-phone/hello.txt"
  cp "$RUN/phone/C:/Pictures/red.png" "$RUN/other-phone/Images/red.png"
fi
[ -f "$RUN/version.txt" ] || echo 0115FF00 > "$RUN/version.txt"

cat > "$RUN/home/.microemulator/config2.xml" <<XML
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>
<properties><property name="fsRoot" value="$RUN/phone/"/></properties></extension></extensions></config>
XML
printf 'deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n0B1000000001.deviceName=Other Phone\n0B1000000001.deviceClass=0x10020C\n' \
  > "$RUN/bluecove-emulator.properties"
javac -nowarn --release 8 -encoding UTF-8 -cp "$ME_JAR:$BC_JAR:$BCEMU_JAR" -d "$RUN/stubs-classes" $(find "$ROOT/stubs" -name '*.java')

PIDS=()
trap 'kill "${PIDS[@]}" 2>/dev/null || true' EXIT INT TERM
wait_port() { for _ in $(seq 150); do (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0; sleep 0.1; done; return 1; }
RADIO=(-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$BT_PORT")

java -Dbluecove.emulator.properties="$RUN/bluecove-emulator.properties" -cp "$BC_JAR:$BCEMU_JAR" \
  com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" > "$RUN/logs/radio.log" 2>&1 &
PIDS+=($!)
wait_port "$BT_PORT"
java "${RADIO[@]}" -Dbluecove.deviceAddress=0B1000000001 -cp "$RUN/stubs-classes:$BC_JAR:$BCEMU_JAR" \
  ObexPhone "$RUN/other-phone" > "$RUN/logs/other-phone.log" 2>&1 &
PIDS+=($!)
java -cp "$RUN/stubs-classes" HttpStandIn "$HTTP_PORT" "$RUN/version.txt" > "$RUN/logs/http.log" 2>&1 &
PIDS+=($!)
wait_port "$HTTP_PORT"

# class path order: the media stand-in, then MicroEmulator BEFORE BlueCove (BlueCove has its own Connector)
java -Duser.home="$RUN/home" "${RADIO[@]}" -Dbluecove.deviceAddress=0B1000000000 \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" \
  -cp "$RUN/stubs-classes:$ME_JAR:$JSR75_JAR:$BC_JAR:$BCEMU_JAR" org.microemu.app.Main \
  --appclasspath "$ROOT/target/BlueFTP.jar" --propertiesjad "$ROOT/target/BlueFTP.jad" MIDLET_Main
