#!/usr/bin/env python3
"""Build helper for the AAR libraries (Maven puts no AAR on a class path).

aar.py classes OUT LIST...     unpack classes.jar and libs/*.jar of every AAR (and every plain jar) in the LISTs into OUT
aar.py res LIST WORK MANIFEST RES GEN AP_
                               compile the app's res/ with each AAR's res/ (in LIST order) by aapt,
                               write R for the app and one R per AAR package (its R.txt symbols)
LIST is the file that dependency:build-classpath writes (paths joined by the path separator).
"""
import io, os, re, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(listfile):
    text = open(listfile).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack(jar, out):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if not entry.endswith("/") and not entry.startswith("META-INF/"):
                z.extract(entry, out)


def classes(out, *listfiles):
    for path in [p for listfile in listfiles for p in aars(listfile)]:
        if path.endswith(".jar"):
            unpack(path, out)
            continue
        with zipfile.ZipFile(path) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unpack(io.BytesIO(z.read(name)), out)


def res(listfile, work, manifest, appres, gen, apk):
    libs = []
    for aar in aars(listfile):
        name = os.path.splitext(os.path.basename(aar))[0]
        dest = os.path.join(work, name)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            z.extractall(dest, [n for n in names if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1)
        libs.append((dest, package))
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK, "-S", appres]
    for dest, _ in libs:
        if os.path.isdir(os.path.join(dest, "res")):
            cmd += ["-S", os.path.join(dest, "res")]
    cmd += ["-J", gen, "--output-text-symbols", work, "-F", apk]
    subprocess.run(cmd, check=True)
    ids = {}
    for line in open(os.path.join(work, "R.txt")):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        ids[(rtype, name)] = (kind, value)
    done = set()
    for dest, package in libs:
        rtxt = os.path.join(dest, "R.txt")
        if package in done or not os.path.isfile(rtxt):
            continue
        done.add(package)
        types = {}
        for line in open(rtxt):
            parts = line.split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in ids:
                types.setdefault(parts[1], []).append(parts[2])
        out = ["package %s;" % package, "public final class R {"]
        for rtype, names in sorted(types.items()):
            out.append("  public static final class %s {" % rtype)
            for name in names:
                kind, value = ids[(rtype, name)]
                out.append("    public static final %s %s = %s;" % (kind, name, value))
            out.append("  }")
        out.append("}")
        path = os.path.join(gen, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w").write("\n".join(out) + "\n")


if __name__ == "__main__":
    {"classes": classes, "res": res}[sys.argv[1]](*sys.argv[2:])
