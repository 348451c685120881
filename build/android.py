#!/usr/bin/env python3
"""Android build step that Maven has no plugin for here.

Unpacks the AAR dependencies (copied to target/aars by maven-dependency-plugin): their classes go
into target/classes, their resources are compiled with the app's by Debian's aapt, which also
writes R.java for the app and each library and the resource APK, and Robolectric's
test_config.properties points at the manifest and that APK.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
work = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')
classes = os.path.join(target, 'classes')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'
# Both AppCompat libraries ship layouts of the same names that name their own classes: the
# support library's get this prefix, and its R points at them.
SUPPORT_APPCOMPAT, PREFIX = 'com.android.support.appcompat-v7-', 'sup_'

shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(classes, exist_ok=True)

packages, res_dirs, renamed = [], [], []
for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, name)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                z.extract(entry, out)
                with zipfile.ZipFile(os.path.join(out, entry)) as jar:
                    jar.extractall(classes, [e for e in jar.namelist() if e.endswith('.class')])
            elif entry.startswith('res/') and not entry.endswith('/'):
                z.extract(entry, out)
        manifest = ET.fromstring(z.read('AndroidManifest.xml'))
        if 'R.txt' in z.namelist() and z.read('R.txt').strip():
            packages.append(manifest.get('package'))
    if os.path.isdir(os.path.join(out, 'res')):
        res_dirs.append(os.path.join(out, 'res'))
        if name.startswith(SUPPORT_APPCOMPAT):
            for path in glob.glob(os.path.join(out, 'res', 'layout*', '*.xml')):
                renamed.append(os.path.basename(path)[:-4])
                os.rename(path, os.path.join(os.path.dirname(path), PREFIX + os.path.basename(path)))
            for path in glob.glob(os.path.join(out, 'res', 'layout*', '*.xml')):
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                text = re.sub(r'@layout/(\w+)', lambda m: '@layout/' + (PREFIX if m.group(1) in renamed else '') + m.group(1), text)
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(text)

# aapt v1 takes neither <id name=".."/> nor an attribute defined again with its format or values:
# the first definition is kept, with the formats and values of all, and the others refer to it.
trees, definitions = {}, {}
for path in sorted(p for d in res_dirs for p in glob.glob(os.path.join(d, 'values*', '*.xml'))):
    tree = ET.parse(path)
    trees[path] = tree
    root = tree.getroot()
    for element in root.findall('id'):
        element.tag = 'item'
        element.set('type', 'id')
    for parent in [root] + root.findall('declare-styleable'):
        for attr in parent.findall('attr'):
            if attr.get('format') or len(attr):
                definitions.setdefault(attr.get('name'), []).append((parent, attr))
for name, found in definitions.items():
    if len(found) < 2:
        continue
    first = found[0][1]
    formats = set(f for _, a in found for f in (a.get('format') or '').split('|') if f)
    if formats:
        first.set('format', '|'.join(sorted(formats)))
    values = {v.get('name') for v in first}
    for parent, attr in found[1:]:
        for value in attr:
            if value.get('name') not in values:
                values.add(value.get('name'))
                first.append(value)
        if parent.tag == 'resources':
            parent.remove(attr)
        else:
            attr.attrib.pop('format', None)
            for value in list(attr):
                attr.remove(value)
for path, tree in trees.items():
    tree.write(path, encoding='utf-8', xml_declaration=True)

command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-I', FRAMEWORK,
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(base, 'src', 'main', 'res')]
for d in res_dirs:
    command += ['-S', d]
if os.path.isdir(os.path.join(base, 'src', 'main', 'assets')):
    command += ['-A', os.path.join(base, 'src', 'main', 'assets')]
command += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen,
            '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)

# The support library's R points its layouts at their renamed copies.
r_java = os.path.join(gen, 'android', 'support', 'v7', 'appcompat', 'R.java')
with open(r_java, encoding='utf-8') as f:
    text = f.read()
start = text.index('class layout {')
end = text.index('}', start)
layout = text[start:end]
ids = dict(re.findall(r'int (\w+)=(0x[0-9a-f]+);', layout))
layout = re.sub(r'int (\w+)=0x[0-9a-f]+;', lambda m: 'int %s=%s;' % (m.group(1), ids.get(PREFIX + m.group(1), ids[m.group(1)])), layout)
text = text[:start] + layout + text[end:]
with open(r_java, 'w', encoding='utf-8') as f:
    f.write(text)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.lorlatia.ydw\n'
            % (os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), os.path.join(target, 'resources.ap_')))
