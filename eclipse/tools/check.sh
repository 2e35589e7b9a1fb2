#!/usr/bin/env bash
# The runtime check (mvn verify runs it; by hand: bash eclipse/tools/check.sh eclipse/target/eclipse):
# starts the runtime with a fresh configuration and workspace under target/check and fails on an
# unresolved bundle, a bundle that does not start, a class or view of this build that does not load,
# or an error logged (tools/Check.java). The workbench runs on $DISPLAY; with no DISPLAY, on an Xvfb
# of its own when Xvfb is installed; with neither, only the resolution is checked.
set -euo pipefail
rt=$(cd "$1" && pwd)
tools=$(cd "$(dirname "$0")" && pwd)
work=$(dirname "$rt")/check
rm -rf "$work"
mkdir -p "$work/configuration"
cp "$rt/configuration/config.ini" "$work/configuration/"
osgi=$(ls "$rt"/plugins/org.eclipse.osgi-*.jar)
mode=gui
xvfb=
if [ -z "${DISPLAY:-}" ]; then
	if command -v Xvfb >/dev/null; then
		n=90
		while [ -e /tmp/.X11-unix/X$n ] || [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
		Xvfb :$n -screen 0 1600x1000x24 -nolisten tcp >"$work/xvfb.log" 2>&1 &
		xvfb=$!
		trap 'kill $xvfb 2>/dev/null || true' EXIT
		export DISPLAY=:$n
		for i in $(seq 50); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
	else
		mode=headless
	fi
fi
echo "[check] $mode${DISPLAY:+ on DISPLAY=$DISPLAY}: $(grep -c 'reference' "$work/configuration/config.ini") bundles"
# the framework jar is on the class path (not started with -jar): say where it and the install are
timeout 180 java -Xmx1g -cp "$osgi" -Dosgi.install.area="$rt" -Dosgi.framework="file:$osgi" \
	"$tools/Check.java" $mode \
	-configuration "$work/configuration" -data "$work/workspace" -clean -consoleLog
