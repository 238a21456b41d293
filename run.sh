#!/usr/bin/env bash
# Starts BlueFTP in MicroEmulator 2.0.4 with a window, as a person uses it.
#
#   ./run.sh                      # window on $DISPLAY (desktop)
#   xvfb-run -a ./run.sh          # no display: virtual X server
#   ./run.sh --build              # mvn package first (also done when target/BlueFTP.jar is missing)
#   ./run.sh --screen 240x320     # skinless resizable screen instead of the default 176x220 phone skin
#   ./run.sh --fresh              # wipe run/home (RMS, MicroEmulator settings) first; run/phone is kept
#   ./run.sh -- --traceClassLoading   # anything after -- goes to MicroEmulator
#
# Environment: APP_JAR, APP_JAD (default target/BlueFTP.jar / .jad; a JAD is made from the JAR's
# manifest if none exists), RUN_DIR (default ./run), M2_REPO (default ~/.m2/repository), JAVA (default java),
# MIDLET (default MIDLET_Main), BT_PORT (Bluetooth emulator registry port, default 8090).
#
# Layout under run/:
#   phone/         JSR-75 file system: every sub-folder is a root; root1/ = file:///root1/ (samples made once)
#   home/          -Duser.home of the emulator JVM: home/.microemulator/config2.xml (fsRoot),
#                  RMS at home/.microemulator/suite-*/ (suite-null: MicroEmulator does not take the suite
#                  name from --propertiesjad)
#   stubs-classes/ stubs/*.java compiled (--release 8); on the class path BEFORE microemulator's jar
#   logs/          output of the stand-in processes
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
cd "$ROOT"
RUN="${RUN_DIR:-$ROOT/run}"
M2="${M2_REPO:-$HOME/.m2/repository}"
JAVA="${JAVA:-java}"
MIDLET="${MIDLET:-MIDLET_Main}"
APP_JAR="${APP_JAR:-$ROOT/target/BlueFTP.jar}"
APP_JAD="${APP_JAD:-$ROOT/target/BlueFTP.jad}"
BT_PORT="${BT_PORT:-8090}"

BUILD=0; FRESH=0; SCREEN=""; EXTRA=()
while [ $# -gt 0 ]; do
  case "$1" in
    --build) BUILD=1 ;;
    --fresh) FRESH=1 ;;
    --screen) SCREEN="$2"; shift ;;
    --) shift; EXTRA=("$@"); break ;;
    -h|--help) sed -n '2,20p' "$0"; exit 0 ;;
    *) echo "unknown option $1 (see --help)" >&2; exit 2 ;;
  esac
  shift
done

ME_JAR="$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
JSR75_JAR="$M2/org/microemu/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar"
BC_JAR="$M2/net/sf/bluecove/bluecove/2.1.0/bluecove-2.1.0.jar"
BCEMU_JAR="$M2/net/sf/bluecove/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar"

# --- 1. emulator jars (the pom lists them as provided dependencies) -------------------------------
if [ ! -f "$ME_JAR" ] || [ ! -f "$JSR75_JAR" ] || [ ! -f "$BC_JAR" ] || [ ! -f "$BCEMU_JAR" ]; then
  echo "run.sh: fetching MicroEmulator/BlueCove jars with maven..." >&2
  mvn -q -f "$ROOT/pom.xml" dependency:resolve >/dev/null
fi

# --- 2. the MIDlet JAR and JAD ----------------------------------------------------------------------
if [ "$BUILD" = 1 ] || [ ! -f "$APP_JAR" ]; then
  echo "run.sh: building $APP_JAR (mvn -q package -DskipTests)..." >&2
  mvn -q -f "$ROOT/pom.xml" package -DskipTests
fi
[ -f "$APP_JAR" ] || { echo "run.sh: no $APP_JAR" >&2; exit 1; }

mkdir -p "$RUN"
if [ "$FRESH" = 1 ]; then rm -rf "$RUN/home"; fi
mkdir -p "$RUN/home/.microemulator" "$RUN/phone" "$RUN/logs"

if [ ! -f "$APP_JAD" ]; then
  # a JAD made from the JAR's manifest (MIDlet-Name/Vendor/Version/MIDlet-1/...), plus the JAR URL and size
  APP_JAD="$RUN/$(basename "${APP_JAR%.jar}").jad"
  unzip -p "$APP_JAR" META-INF/MANIFEST.MF | tr -d '\r' \
    | grep -E '^(MIDlet-|MicroEdition-)' > "$APP_JAD" || true
  {
    echo "MIDlet-Jar-URL: $(basename "$APP_JAR")"
    echo "MIDlet-Jar-Size: $(wc -c < "$APP_JAR" | tr -d ' ')"
  } >> "$APP_JAD"
fi

# --- 3. the phone's memory: run/phone/<root>/ -------------------------------------------------------
if [ -z "$(find "$RUN/phone" -mindepth 1 -maxdepth 1 -type d ! -name '.*' 2>/dev/null)" ]; then
  R="$RUN/phone/root1"
  mkdir -p "$R/Pictures" "$R/Documents" "$R/Music"
  printf 'Hello from the phone memory.\nThis is root1/readme.txt.\n' > "$R/readme.txt"
  printf 'Line %s of a longer text file.\n' $(seq 1 200) > "$R/Documents/long.txt"
  printf '<?xml version="1.0"?>\n<note><to>You</to><body>Sample XML</body></note>\n' > "$R/Documents/note.xml"
  # a 16x16 red PNG
  printf 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAF0lEQVR4nGP4z8BAEmIY1TCqYfhqAACQ+f8B1z0K2gAAAABJRU5ErkJggg==' \
    | base64 -d > "$R/Pictures/red.png"
  # 0.1 s of silence, 8 kHz mono 8-bit WAV
  { printf 'RIFF'; printf '\x44\x03\x00\x00'; printf 'WAVEfmt '; printf '\x10\x00\x00\x00\x01\x00\x01\x00\x40\x1f\x00\x00\x40\x1f\x00\x00\x01\x00\x08\x00';
    printf 'data'; printf '\x20\x03\x00\x00'; head -c 800 /dev/zero | tr '\0' '\200'; } > "$R/Music/silence.wav"
  head -c 5000 /dev/urandom > "$R/data.bin"
fi

# --- 4. MicroEmulator settings: JSR-75 extension with fsRoot = run/phone/ ---------------------------
cat > "$RUN/home/.microemulator/config2.xml" <<EOF
<config>
  <extensions>
    <extension>
      <className>org.microemu.cldc.file.FileSystem</className>
      <properties>
        <property name="fsRoot" value="$RUN/phone/"/>
      </properties>
    </extension>
  </extensions>
</config>
EOF

# --- 5. stand-in classes: stubs/**/*.java -> run/stubs-classes (class path BEFORE microemulator) ----
STUBS_CP=""
if [ -d "$ROOT/stubs" ] && [ -n "$(find "$ROOT/stubs" -name '*.java' 2>/dev/null)" ]; then
  rm -rf "$RUN/stubs-classes"; mkdir -p "$RUN/stubs-classes"
  find "$ROOT/stubs" -name '*.java' > "$RUN/stubs-sources.txt"
  javac -nowarn --release 8 -encoding UTF-8 -cp "$ME_JAR:$JSR75_JAR:$BC_JAR:$BCEMU_JAR" \
        -d "$RUN/stubs-classes" @"$RUN/stubs-sources.txt"
  STUBS_CP="$RUN/stubs-classes:"
fi

# --- 6. stand-ins (background processes), stopped when this script ends -----------------------------
PIDS=()
cleanup() { for p in "${PIDS[@]:-}"; do [ -n "$p" ] && kill "$p" 2>/dev/null || true; done; }
trap cleanup EXIT INT TERM

wait_port() {  # wait_port PORT SECONDS
  local i=0
  while ! (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; do
    i=$((i+1)); [ $i -gt $(( $2 * 10 )) ] && return 1; sleep 0.1
  done
}

# >>> STAND-IN: Bluetooth radio registry (BlueCove emulator). Every Bluetooth JVM uses
#     -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$BT_PORT
BT_EMU_PROPS="$RUN/bluecove-emulator.properties"
cat > "$BT_EMU_PROPS" <<EOF
deviceInquiryDuration=2
deviceInquiryRandomDelay=false
EOF
"$JAVA" -Dbluecove.emulator.properties="$BT_EMU_PROPS" -cp "$BC_JAR:$BCEMU_JAR" \
  com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" > "$RUN/logs/emuserver.log" 2>&1 &
PIDS+=($!)
wait_port "$BT_PORT" 15 || { echo "run.sh: EmuServer did not open port $BT_PORT (see $RUN/logs/emuserver.log)" >&2; exit 1; }
# <<< STAND-IN: Bluetooth radio registry

# >>> STAND-IN: OBEX phone (a second Bluetooth device offering OBEX File Transfer over a folder). Lead: e.g.
#   mkdir -p "$RUN/other-phone"
#   echo "0B1000000001.deviceName=Other Phone" >> "$BT_EMU_PROPS"   # (before EmuServer starts, i.e. move it up)
#   "$JAVA" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
#     -Dbluecove.deviceAddress=0B1000000001 -cp "$RUN/stubs-classes:$BC_JAR:$BCEMU_JAR" ObexPhone "$RUN/other-phone" \
#     > "$RUN/logs/obex-phone.log" 2>&1 &
#   PIDS+=($!)
# <<< STAND-IN: OBEX phone

# >>> STAND-IN: HTTP (ads / version check), reached through -Dhttp.proxyHost/-Dhttp.proxyPort. Lead: e.g.
#   HTTP_PROXY_PORT=18080; echo 0117FF00 > "$RUN/version.txt"
#   "$JAVA" -cp "$RUN/stubs-classes" HttpStandIn "$HTTP_PROXY_PORT" "$RUN/version.txt" > "$RUN/logs/http.log" 2>&1 &
#   PIDS+=($!); wait_port "$HTTP_PROXY_PORT" 15
HTTP_PROXY_PORT="${HTTP_PROXY_PORT:-}"
# <<< STAND-IN: HTTP

# --- 7. the emulator ---------------------------------------------------------------------------------
JVM_PROPS=(
  "-Duser.home=$RUN/home"
  "-Dbluecove.stack=emulator"
  "-Dbluecove.emu.rmiRegistryHost=localhost"
  "-Dbluecove.emu.rmiRegistryPort=$BT_PORT"
  "-Dbluecove.deviceAddress=0B1000000000"
)
if [ -n "$HTTP_PROXY_PORT" ]; then
  JVM_PROPS+=("-Dhttp.proxyHost=127.0.0.1" "-Dhttp.proxyPort=$HTTP_PROXY_PORT" "-Dhttp.nonProxyHosts=")
fi
# >>> STAND-IN: more -D properties for the phone JVM go here: JVM_PROPS+=("-Dx=y")
# <<< STAND-IN

DEVICE_ARGS=()
if [ -n "$SCREEN" ]; then DEVICE_ARGS=(--resizableDevice "${SCREEN%x*}" "${SCREEN#*x}"); fi

# order matters: stand-ins, then microemulator BEFORE BlueCove (BlueCove has its own javax.microedition.io.Connector)
CP="${STUBS_CP}$ME_JAR:$JSR75_JAR:$BC_JAR:$BCEMU_JAR"
echo "run.sh: $APP_JAR, phone memory $RUN/phone/, state $RUN/home/.microemulator/" >&2
"$JAVA" "${JVM_PROPS[@]}" -cp "$CP" org.microemu.app.Main \
  "${DEVICE_ARGS[@]}" --appclasspath "$APP_JAR" --propertiesjad "$APP_JAD" \
  "${EXTRA[@]}" "$MIDLET"
