#!/usr/bin/env bash
# Builds the plug-in and the stand-in bundle, assembles an Eclipse IDE from Maven Central around
# them and starts it.
#   ./ide.sh [start] [-Dname=value ...]   start the IDE (on $DISPLAY, or on an Xvfb of its own)
#   ./ide.sh test                          build, then run the tests inside the IDE
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD

JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -n 1)
if [ -z "$JAVA_HOME" ]; then
    echo "No Temurin JDK under /usr/lib/jvm (the Eclipse platform needs Java 21 or newer)" >&2
    exit 1
fi
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

MODE=start
if [ "${1:-}" = test ] || [ "${1:-}" = start ]; then
    MODE=$1
    shift
fi

mvn -B -q install
TARGET=$ROOT/runtime/target
PLUGINS=$TARGET/plugins

# The CSS engine needs Batik as one OSGi bundle; Maven Central only has plain jars.
if [ ! -f "$PLUGINS/org.apache.batik.css.jar" ]; then
    java -jar "$TARGET"/wrap/biz.aQute.bnd-*.jar do -o "$PLUGINS/org.apache.batik.css.jar" "$ROOT/runtime/batik.bnd"
fi

if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=:87
    Xvfb "$DISPLAY" -screen 0 1600x1000x24 -nolisten tcp >/dev/null 2>&1 &
    XVFB=$!
    trap 'kill $XVFB 2>/dev/null || true' EXIT
    sleep 2
fi

# Writes config.ini for the bundles in $PLUGINS plus the given jars.
configure() {
    local config=$1
    shift
    mkdir -p "$config"
    local bundles=""
    for jar in "$PLUGINS"/*.jar "$@"; do
        local name start=""
        name=$(basename "$jar")
        # Plain jars among the dependencies are not bundles.
        case "$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null)" in
            *Bundle-SymbolicName*) ;;
            *) continue ;;
        esac
        case "$name" in
            org.eclipse.osgi-*) continue ;;
            org.eclipse.equinox.common-*) start="@2:start" ;;
            org.apache.felix.scr-*) start="@1:start" ;;
            org.eclipse.core.runtime-*|org.eclipse.equinox.event-*) start="@start" ;;
        esac
        bundles="$bundles${bundles:+,}reference:file:$jar$start"
    done
    cat > "$config/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
}

OSGI=$(ls "$PLUGINS"/org.eclipse.osgi-*.jar | head -n 1)
OWN_BUNDLES=("$ROOT/stubs/target/com.brarovia.tad.tools.qml.profiler.jar" "$ROOT/bundle/target/com.brarovia.tad.tools.qml.profiler.ui.jar")

if [ "$MODE" = start ]; then
    configure "$TARGET/configuration" "${OWN_BUNDLES[@]}"
    # Through the Equinox launcher, so that File > Exit ends the process (org.eclipse.osgi's own
    # main keeps the framework running).
    java "$@" -Dosgi.framework="file:$OSGI" -jar "$(ls "$TARGET"/wrap/org.eclipse.equinox.launcher-*.jar)" \
        -configuration "$TARGET/configuration" -data "$TARGET/workspace" -consoleLog
    exit
fi

# Tests: the test fragment's startup hook runs them once the workbench is up, prints
# "N passed, N failed" and ends the IDE. The plug-in's assertions are on. The dummy-data mode is
# fixed at start, so its tests run in a second IDE.
configure "$TARGET/test-configuration" "${OWN_BUNDLES[@]}" "$ROOT/tests/target/com.brarovia.tad.tools.qml.profiler.ui.tests.jar"
passed=0
failed=0
for dummy in false true; do
    rm -rf "$TARGET/test-workspace" "$TARGET/test-configuration/org.eclipse"*
    log=$TARGET/test-$dummy.log
    status=0
    timeout 900 java -ea:com.brarovia.tad.tools.qml.profiler.ui... -Dcsprofiler.dummy.data=$dummy -jar "$OSGI" -configuration "$TARGET/test-configuration" \
        -data "$TARGET/test-workspace" -consoleLog > "$log" 2>&1 || status=$?
    cat "$log"
    result=$(grep -E '^tests: [0-9]+ passed, [0-9]+ failed$' "$log" | tail -n 1 || true)
    if [ -z "$result" ]; then
        echo "The IDE ended (status $status) without running the tests" >&2
        exit 1
    fi
    passed=$((passed + $(echo "$result" | sed -E 's/tests: ([0-9]+) passed.*/\1/')))
    failed=$((failed + $(echo "$result" | sed -E 's/.* ([0-9]+) failed/\1/')))
done
echo "$passed passed, $failed failed"
[ "$failed" -eq 0 ]
