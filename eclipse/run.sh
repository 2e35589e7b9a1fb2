#!/bin/sh
# Start Eclipse with every bundle of this build (after `mvn -B verify` or `mvn -B package` from the root):
#   eclipse/run.sh [-data WORKSPACE] [other Eclipse arguments]
# The workspace is eclipse/workspace unless -data is given. Needs a display (DISPLAY; e.g. Xvfb :99).
here=$(cd "$(dirname "$0")" && pwd)
rt=$here/target/eclipse
osgi=$(ls "$rt"/plugins/org.eclipse.osgi-*.jar 2>/dev/null) || { echo "no $rt: build first (mvn -B verify)" >&2; exit 1; }
launcher=$(ls "$rt"/plugins/org.eclipse.equinox.launcher-*.jar)
[ -n "$DISPLAY" ] || { echo "no DISPLAY: e.g. Xvfb :99 -screen 0 1600x1000x24 & export DISPLAY=:99" >&2; exit 1; }
case " $* " in
	*" -data "*) data= ;;
	*) data="-data $here/workspace" ;;
esac
# -clean: the bundles are referenced where the build put them; pick up the ones just built.
# The Equinox launcher (as the eclipse executable uses it) stops the framework and ends the process when
# the workbench closes; org.eclipse.osgi's own main would keep it running (it sets osgi.noShutdown).
exec java -Xmx1g -Dosgi.framework="file:$osgi" -jar "$launcher" -configuration "$rt/configuration" $data -clean -consoleLog "$@"
