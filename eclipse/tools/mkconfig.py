#!/usr/bin/env python3
"""Write RUNTIME/configuration/config.ini listing every bundle in RUNTIME/plugins (but the framework itself)
   by file names relative to plugins/ (where org.eclipse.osgi is), and configuration/plugin_customization.ini
   (default preferences; config.ini names it by its absolute path)."""
import os, sys, zipfile

root = os.path.abspath(sys.argv[1])
plugins = os.path.join(root, 'plugins')
START = {'org.eclipse.equinox.common': '@2:start', 'org.apache.felix.scr': '@2:start',
	'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}
entries = []
for f in sorted(os.listdir(plugins)):
	if not f.endswith('.jar'): continue
	mf = zipfile.ZipFile(os.path.join(plugins, f)).read('META-INF/MANIFEST.MF').decode('utf-8', 'replace')
	mf = mf.replace('\r', '').replace('\n ', '')
	bsn = [l for l in mf.split('\n') if l.startswith('Bundle-SymbolicName:')][0].split(':', 1)[1].split(';')[0].strip()
	if bsn == 'org.eclipse.osgi': continue
	entries.append(f'reference\\:file\\:{f}{START.get(bsn, "")}')
os.makedirs(os.path.join(root, 'configuration'), exist_ok=True)
with open(os.path.join(root, 'configuration', 'config.ini'), 'w') as out:
	out.write('osgi.bundles=' + ',\\\n  '.join(entries) + '\n')
	out.write('osgi.bundles.defaultStartLevel=4\n')
	out.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
	out.write('osgi.instance.area.default=@user.home/galroto-workspace\n')
	out.write('osgi.checkConfiguration=true\n')
	out.write('eclipse.ignoreApp=false\n')
	out.write('osgi.noShutdown=false\n')
	out.write('eclipse.pluginCustomization=' + os.path.join(root, 'configuration', 'plugin_customization.ini') + '\n')
with open(os.path.join(root, 'configuration', 'plugin_customization.ini'), 'w') as out:
	out.write('# default preferences of this runtime\n')
	out.write('# do not register the eclipse+command URI scheme with the desktop (a development build; needs xdg-mime)\n')
	out.write('org.eclipse.urischeme/processedSchemes=eclipse+command\n')
print(len(entries), 'bundles in', os.path.join(root, 'configuration', 'config.ini'))
