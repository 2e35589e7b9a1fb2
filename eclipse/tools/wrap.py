#!/usr/bin/env python3
"""Fix up target/eclipse/plugins after copy-dependencies (adapted from ../shared/eclipse-run/tools/wrap.py):
   1. merge the plain Batik 1.16 jars into one bundle org.apache.batik.css (org.eclipse.e4.ui.css.core needs it);
   2. make commons-jxpath 1.3's imports of servlet/jsp/beanutils/jdom optional;
   3. add a manifest-only bundle 'javax.annotation' re-exporting jakarta.annotation-api (org.eclipse.e4.core.di);
   4. give the libraries in WRAP a generated manifest under the symbolic name their users ask for
      (all their packages exported, DynamicImport-Package: *);
   5. remove the other jars that are not bundles; one of this build's own jars that is not a bundle is an error."""
import sys, os, zipfile, glob, re

d = sys.argv[1]
SIGNATURE = re.compile(r'META-INF/[^/]*\.(SF|RSA|DSA|EC)$', re.I)
# file name prefix -> (symbolic name, version); the names are the ones of Eclipse Orbit
WRAP = {
	'axis-1.4': ('org.apache.axis', '1.4.0'),
	'axis-jaxrpc-1.4': ('javax.xml.rpc', '1.1.0'),
	'axis-saaj-1.4': ('javax.xml.soap', '1.2.0'),
	'axis-wsdl4j-1.5.1': ('javax.wsdl', '1.5.1'),
	'commons-discovery-0.2': ('org.apache.commons.discovery', '0.2.0'),
	'commons-httpclient-3.1': ('org.apache.commons.httpclient', '3.1.0'),  # Mylyn commons.net: [3.1.0,4.0.0)
	'commons-codec-1.15': ('org.apache.commons.codec', '1.15.0'),  # Central's is org.apache.commons.commons-codec
	# its manifest has no Bundle-ManifestVersion, no exports; singleton so that its plugin.xml counts
	'org.eclipse.birt.runtime-4.6.0-20160607': ('org.eclipse.birt.runtime;singleton:=true', '4.6.0.v20160607'),
}

def mf_bytes(headers):
	out = []
	for k, v in headers:
		line = f'{k}: {v}'.encode()
		first = True
		while line:
			n = 72 if first else 71
			out.append((b'' if first else b' ') + line[:n]); line = line[n:]; first = False
	return b'\r\n'.join(out) + b'\r\n\r\n'

def write_jar(path, headers, entries):
	tmp = path + '.tmp'
	with zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as z:
		z.writestr('META-INF/MANIFEST.MF', mf_bytes(headers))
		for name, data in entries:
			z.writestr(name, data)
	os.replace(tmp, path)

def read_mf(jar):
	with zipfile.ZipFile(jar) as z:
		try: return z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace')
		except KeyError: return ''

def entries_of(jar, keep=lambda n: True):
	with zipfile.ZipFile(jar) as z:
		return [(n, z.read(n)) for n in z.namelist()
			if not n.endswith('/') and n != 'META-INF/MANIFEST.MF' and not SIGNATURE.match(n) and keep(n)]

def packages(entries):
	return sorted({n.rsplit('/', 1)[0].replace('/', '.') for n, _ in entries
		if n.endswith('.class') and '/' in n and not n.startswith('META-INF/')})

# 1. Batik
parts = sorted(glob.glob(os.path.join(d, 'batik-*.jar')) + glob.glob(os.path.join(d, 'xmlgraphics-commons-*.jar')))
ext = glob.glob(os.path.join(d, 'xml-apis-ext-*.jar'))
if parts:
	entries, seen = [], set()
	def take(jar, keep=lambda n: True):
		for n, data in entries_of(jar, keep):
			if n in seen or (n.upper().startswith('META-INF/') and not n.startswith('META-INF/services/')): continue
			seen.add(n); entries.append((n, data))
	for j in parts: take(j)
	# only the SVG/SMIL DOM interfaces from xml-apis-ext: org.w3c.dom.css etc. come from the JDK
	for j in ext: take(j, lambda n: n.startswith('org/w3c/dom/svg/') or n.startswith('org/w3c/dom/smil/'))
	exp = ','.join(f'{p};version="{"1.1.0" if p.startswith("org.w3c") else "1.16.0"}"' for p in packages(entries))
	write_jar(os.path.join(d, 'org.apache.batik.css_1.16.0.jar'), [
		('Manifest-Version', '1.0'), ('Bundle-ManifestVersion', '2'),
		('Bundle-SymbolicName', 'org.apache.batik.css'), ('Bundle-Version', '1.16.0.wrapped'),
		('Bundle-Name', 'Apache Batik CSS 1.16 (+util, i18n, constants, xmlgraphics-commons, SVG DOM), wrapped'),
		('Export-Package', exp),
		('Import-Package', 'org.w3c.css.sac;version="1.3.0"'),
		('DynamicImport-Package', '*')], entries)
	for j in parts + ext: os.remove(j)

# 2. commons-jxpath: optional imports
for j in glob.glob(os.path.join(d, 'commons-jxpath-*.jar')):
	hdrs = []
	for line in read_mf(j).replace('\r', '').split('\n'):
		if line.startswith(' ') and hdrs: hdrs[-1][1] += line[1:]
		elif ':' in line: k, v = line.split(':', 1); hdrs.append([k, v.strip()])
	for h in hdrs:
		if h[0] == 'Import-Package':
			h[1] = ','.join(c + (';resolution:=optional' if re.match(r'(javax\.servlet|org\.apache\.commons\.beanutils|org\.jdom)', c) else '')
				for c in re.split(r',(?=(?:[^"]*"[^"]*")*[^"]*$)', h[1]))
	ents = entries_of(j)
	os.remove(j)
	write_jar(os.path.join(d, 'org.apache.commons.jxpath_1.3.0.jar'), [tuple(h) for h in hdrs], ents)

# 3. javax.annotation facade
write_jar(os.path.join(d, 'javax.annotation_1.3.5.jar'), [
	('Manifest-Version', '1.0'), ('Bundle-ManifestVersion', '2'),
	('Bundle-SymbolicName', 'javax.annotation'), ('Bundle-Version', '1.3.5.facade'),
	('Require-Bundle', 'jakarta.annotation-api;visibility:=reexport')], [])

# 4. libraries wrapped under their Orbit names
for j in sorted(glob.glob(os.path.join(d, '*.jar'))):
	base = os.path.basename(j)[:-4]
	if base not in WRAP: continue
	bsn, version = WRAP[base]
	ents = entries_of(j)
	exp = ','.join(f'{p};version="{version}"' for p in packages(ents))
	os.remove(j)
	write_jar(os.path.join(d, f'{bsn.split(";")[0]}_{version}.jar'), [
		('Manifest-Version', '1.0'), ('Bundle-ManifestVersion', '2'),
		('Bundle-SymbolicName', bsn), ('Bundle-Version', version),
		('Bundle-Name', f'{base} from Maven Central, wrapped'),
		('Export-Package', exp), ('DynamicImport-Package', '*')], ents)
	print('wrapped', base, 'as', bsn, version)

# 5. what is left and is not a bundle
errors = 0
for j in sorted(glob.glob(os.path.join(d, '*.jar'))):
	if 'Bundle-SymbolicName' in read_mf(j): continue
	with zipfile.ZipFile(j) as z:
		ours = any(n.startswith('META-INF/maven/com.galroto/') for n in z.namelist())
	if ours:
		print('ERROR: this build\'s', os.path.basename(j), 'is not a bundle (its module has no META-INF/MANIFEST.MF)'); errors += 1
	else:
		print('removing non-bundle', os.path.basename(j)); os.remove(j)
sys.exit(1 if errors else 0)
