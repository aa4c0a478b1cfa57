#!/usr/bin/env python3
"""Android steps that Maven has no plugin for, run in generate-sources:
clears target/classes and unzips the AARs' classes into it, compiles and links the resources with
aapt2 (R for the app and one R per library package), writes Robolectric's test_config.properties and
mirrors into target/srcs the sources that build/not-yet-built.txt does not name."""
import os
import sys
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = sys.argv[1] if len(sys.argv) > 1 else os.path.join(BASE, 'target')
CLASSES = os.path.join(T, 'classes')
AARS = os.path.join(T, 'aars')
CACHE = os.path.join(T, 'aapt-cache')
GEN = os.path.join(T, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
PACKAGE = 'com.passportparking.mobile.parkwhiteplains'


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        raise SystemExit('failed: %s\n%s%s' % (' '.join(cmd[:3]), r.stdout, r.stderr))


def unzip_classes(aar):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if (entry.endswith('.class') and not entry.startswith('META-INF/versions')) \
                                or entry.endswith('.kotlin_module'):
                            jar.extract(entry, CLASSES)


def library(aar):
    """Compiles an AAR's resources once; returns (package, res zip or None, R.txt text)."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(CACHE, name)
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read('R.txt').decode() if 'R.txt' in z.namelist() else ''
        if not os.path.exists(out + '.done'):
            shutil.rmtree(out, ignore_errors=True)
            res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            if res:
                z.extractall(out, res)
                run('aapt2', 'compile', '--legacy', '--dir', os.path.join(out, 'res'), '-o', out + '.zip')
            open(out + '.done', 'w').close()
    return package, (out + '.zip' if os.path.exists(out + '.zip') else None), rtxt


def mirror_sources():
    skip = set()
    listing = os.environ.get('NOT_YET_BUILT') or os.path.join(BASE, 'build', 'not-yet-built.txt')
    for line in open(listing):
        line = line.split('#')[0].strip()
        if line:
            skip.add(line)
    src = os.path.join(BASE, 'src', 'main', 'java')
    dst = os.path.join(T, 'srcs')
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in skip:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            os.link(os.path.join(root, f), os.path.join(dst, rel))


def write_r(package, rtxt, ids):
    lines = ['package %s;' % package, 'public final class R {']
    by_type = {}
    for line in rtxt.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in ids:
            by_type.setdefault(parts[1], []).append(parts[2])
    for typ, names in sorted(by_type.items()):
        lines.append('  public static final class %s {' % typ)
        for n in names:
            jtype, value = ids[(typ, n)]
            lines.append('    public static %s %s = %s;' % (jtype, n, value))
        lines.append('  }')
    lines.append('}')
    d = os.path.join(GEN, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(lines) + '\n')


def main():
    shutil.rmtree(CLASSES, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(CLASSES)
    os.makedirs(GEN)
    os.makedirs(CACHE, exist_ok=True)
    assets = os.path.join(T, 'merged-assets')
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    libs = []
    for f in sorted(os.listdir(AARS)):
        aar = os.path.join(AARS, f)
        unzip_classes(aar)
        libs.append(library(aar))
        with zipfile.ZipFile(aar) as z:
            z.extractall(assets, [n for n in z.namelist() if n.startswith('assets/') and not n.endswith('/')])
    if os.path.isdir(os.path.join(assets, 'assets')):
        shutil.copytree(os.path.join(assets, 'assets'), assets, dirs_exist_ok=True)
        shutil.rmtree(os.path.join(assets, 'assets'))
    if os.path.isdir(os.path.join(BASE, 'src', 'main', 'assets')):
        shutil.copytree(os.path.join(BASE, 'src', 'main', 'assets'), assets, dirs_exist_ok=True)
    app_zip = os.path.join(T, 'app-res.zip')
    if os.path.exists(app_zip):
        os.remove(app_zip)
    run('aapt2', 'compile', '--legacy', '--dir', os.path.join(BASE, 'src', 'main', 'res'), '-o', app_zip)
    cmd = ['aapt2', 'link', '--auto-add-overlay', '--no-version-vectors', '-I', FRAMEWORK,
           '--manifest', MANIFEST, '--java', GEN, '--output-text-symbols', os.path.join(T, 'R.txt'),
           '-A', assets, '-o', os.path.join(T, 'resources.ap_')]
    for _, z, _ in libs:
        if z:
            cmd += ['-R', z]
    run(*(cmd + ['-R', app_zip]))
    ids = {}
    for line in open(os.path.join(T, 'R.txt')):
        parts = line.rstrip('\n').split(' ', 3)
        ids[(parts[1], parts[2])] = (parts[0], parts[3] if parts[0] == 'int' else 'new int[]' + parts[3])
    merged = {}
    for package, _, rtxt in libs:
        merged[package] = merged.get(package, '') + rtxt + '\n'
    for package, rtxt in merged.items():
        if package != PACKAGE:
            write_r(package, rtxt, ids)
    props = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=%s\n' % PACKAGE)
    mirror_sources()


main()
