#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path and nothing here merges resources, so this script:
 1. unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs:
    target/test-classes), and its res/, R.txt and manifest into target/aar/<name>;
 2. runs aapt over src/main/res and every AAR's res, after two rewrites Debian's aapt needs
    (<id .../> as <item type="id" .../>; android:lStar, unknown to its API-29 framework, dropped);
 3. compiles the library R classes (lStar put back into their styleable arrays) into target/classes;
 4. fails when aapt's ids for the app's own resources differ from the committed R.java, or when
    res/ has a resource that R.java lacks (the committed R.java is what gets compiled);
 5. writes com/android/tools/test_config.properties for Robolectric's binary resources, with a
    test manifest: the app's plus the activities of test-only AARs (no merger does it here).
Inputs: target/aars-main.txt, target/aars-all.txt (maven-dependency-plugin build-classpath).
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

APP = "com.dratalor.kyc"
LSTAR = "0x01010647"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"
CLASSES, TEST_CLASSES = f"{T}/classes", f"{T}/test-classes"
OUT = f"{T}/aapt"  # resources.ap_, the test manifest, aapt's R sources


def read_list(name):
    text = open(f"{T}/{name}").read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar, classes_dir):
    """target/aar/<name>: res, R.txt, manifest; classes into classes_dir. Returns the folder.
    classes_dir/.aars lists the AARs already unpacked there."""
    name = os.path.basename(aar)[:-4]
    dest = f"{T}/aar/{name}"
    stamp = f"{classes_dir}/.aars"
    done = open(stamp).read().split() if os.path.exists(stamp) else []
    if name in done and os.path.isdir(dest):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                z.extract(entry, dest)
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                z.extract(entry, dest)
                with zipfile.ZipFile(f"{dest}/{entry}") as jar:
                    jar.extractall(classes_dir, [e for e in jar.namelist()
                                                 if not e.upper().startswith("META-INF/MANIFEST")])
    rewrite_res(f"{dest}/res")
    open(stamp, "a").write(name + "\n")
    return dest


def rewrite_res(res):
    """Debian's aapt: '<id>' is not an item tag, and android:lStar is unknown to it.
    The styleables that lose android:lStar are written to lstar.txt beside res/ for step 3."""
    lstar = []
    for path in glob.glob(f"{res}/*/*.xml"):
        text = original = open(path, encoding="utf-8").read()
        if "/values" in path:
            text = re.sub(r"<id(\s)", r'<item type="id"\1', text).replace("</id>", "</item>")
            for m in re.finditer(r'<declare-styleable name="([^"]+)"(.*?)</declare-styleable>', text, re.S):
                if re.search(r'<attr name="android:lStar"\s*/>', m.group(2)):
                    lstar.append(m.group(1).replace(".", "_"))
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        if text != original:
            open(path, "w", encoding="utf-8").write(text)
    if lstar:
        open(f"{res}/../lstar.txt", "w").write("\n".join(lstar))


def package_of(manifest):
    return re.search(r'\spackage="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def test_manifest(aar_dirs):
    """The app manifest plus the <activity> entries of test-only AARs (ui-test-manifest's
    ComponentActivity, androidx.test's empty activities), as Gradle's merger would add them."""
    text = open("src/main/AndroidManifest.xml", encoding="utf-8").read()
    extra = []
    for d in aar_dirs:
        lib = open(f"{d}/AndroidManifest.xml", encoding="utf-8").read()
        extra += re.findall(r"<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>", lib, re.S)
    text = text.replace("</application>", "".join(f"    {a}\n" for a in extra) + "    </application>")
    os.makedirs(OUT, exist_ok=True)
    open(f"{OUT}/AndroidManifest.xml", "w", encoding="utf-8").write(text)
    return f"{OUT}/AndroidManifest.xml"


def aapt(manifest, res_dirs, gen, apk=None, packages=()):
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", manifest, "-I", FRAMEWORK, "-J", gen]
    for r in res_dirs:
        cmd += ["-S", r]
    if apk:
        os.makedirs(f"{OUT}/assets", exist_ok=True)
        cmd += ["-A", "src/main/assets" if os.path.isdir("src/main/assets") else f"{OUT}/assets",
                "-F", apk]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)


def r_ids(path):
    """{(type, name): value} of the int fields of an R.java (aapt's or the committed one)."""
    ids = {}
    text = open(path, encoding="utf-8").read()
    for m in re.finditer(r"class (\w+) \{(.*?)\n\s*\}", text, re.S):
        for name, value in re.findall(r"static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", m.group(2)):
            ids[(m.group(1), name)] = int(value, 0)
    return ids


def check_app_r(full_r):
    """aapt over the app's res alone names exactly the app's resources."""
    committed = r_ids(f"src/main/java/{APP.replace('.', '/')}/R.java")
    bare = f"{OUT}/bare/AndroidManifest.xml"
    os.makedirs(os.path.dirname(bare), exist_ok=True)
    open(bare, "w").write(f'<manifest package="{APP}"/>\n')
    aapt(bare, ["src/main/res"], f"{OUT}/app-only")
    own = r_ids(f"{OUT}/app-only/{APP.replace('.', '/')}/R.java")
    full = r_ids(full_r)
    errors = []
    for key, value in sorted(own.items()):
        if key not in committed:
            errors.append(f"R.{key[0]}.{key[1]} is in src/main/res but not in the committed R.java")
        elif committed[key] != value or full.get(key) != value:
            errors.append(f"R.{key[0]}.{key[1]}: committed {hex(committed[key])}, aapt "
                          f"{hex(value)} / {hex(full.get(key, 0))} (add or fix its line in values/public.xml)")
    if errors:
        sys.exit("R check failed:\n  " + "\n  ".join(errors))


def put_back_lstar(java, styleables):
    """Insert android:lStar (0x01010647) into each styleable array that declared it, shifting the
    later indices, and add <Styleable>_android_lStar (androidx.core reads it)."""
    text = open(java, encoding="utf-8").read()
    for s in styleables:
        m = re.search(r"(static (?:final )?int\[\] %s = \{)([^}]*)(\})" % re.escape(s), text)
        if not m or re.search(rf"int {s}_android_lStar\s*=", text):
            continue
        values = [v.strip() for v in m.group(2).split(",") if v.strip()]
        pos = sum(1 for v in values if int(v, 16) < int(LSTAR, 16))
        values.insert(pos, LSTAR)
        text = text[:m.start(2)] + "\n      " + ", ".join(values) + "\n    " + text[m.end(2):]

        def shift(f):
            i = int(f.group(2))
            return f"{f.group(1)}{i + 1 if i >= pos else i};"
        text = re.sub(rf"(static (?:final )?int {s}_\w+\s*=\s*)(\d+);", shift, text)
        line = text.rfind("\n", 0, text.find(m.group(1))) + 1
        text = f"{text[:line]}    public static int {s}_android_lStar = {pos};\n{text[line:]}"
    open(java, "w", encoding="utf-8").write(text)


def main():
    main_aars = read_list("aars-main.txt")
    test_aars = [a for a in read_list("aars-all.txt") if a not in main_aars]
    names = [os.path.basename(a) for a in main_aars + test_aars]
    if len(set(names)) != len(names):
        sys.exit(f"two AARs share a file name: {sorted(n for n in names if names.count(n) > 1)}")
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    main_dirs = [unpack(a, CLASSES) for a in main_aars]
    test_dirs = [unpack(a, TEST_CLASSES) for a in test_aars]
    aar_dirs = main_dirs + test_dirs

    res = ["src/main/res"] + [f"{d}/res" for d in aar_dirs if os.path.isdir(f"{d}/res")]
    packages = sorted({package_of(f"{d}/AndroidManifest.xml") for d in aar_dirs
                       if os.path.exists(f"{d}/R.txt") and os.path.getsize(f"{d}/R.txt")} - {APP})
    manifest = test_manifest(test_dirs)

    # Everything below depends only on these inputs: skip it when they have not changed.
    digest = hashlib.sha256(repr((aar_dirs, packages)).encode())
    for path in sorted(glob.glob("src/main/res/**/*", recursive=True)) + [
            manifest, f"src/main/java/{APP.replace('.', '/')}/R.java", __file__]:
        if os.path.isfile(path):
            digest.update(path.encode() + open(path, "rb").read())
    stamp = f"{OUT}/.inputs"
    if os.path.exists(stamp) and open(stamp).read() == digest.hexdigest() \
            and os.path.exists(f"{CLASSES}/androidx/core/R.class"):
        write_test_config(manifest)
        return

    gen = f"{OUT}/gen"
    aapt(manifest, res, gen, f"{OUT}/resources.ap_", packages)
    app_r = f"{gen}/{APP.replace('.', '/')}/R.java"
    check_app_r(app_r)
    os.rename(app_r, f"{OUT}/app-R.java")  # the committed R.java is compiled instead

    lstar = sorted({s for d in aar_dirs if os.path.exists(f"{d}/lstar.txt")
                    for s in open(f"{d}/lstar.txt").read().split()})
    sources = glob.glob(f"{gen}/**/R.java", recursive=True)
    for java in sources:
        put_back_lstar(java, lstar)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", CLASSES] + sources,
                   check=True)
    write_test_config(manifest)
    open(stamp, "w").write(digest.hexdigest())


def write_test_config(manifest):
    assets = "src/main/assets" if os.path.isdir("src/main/assets") else f"{OUT}/assets"
    config = f"{TEST_CLASSES}/com/android/tools/test_config.properties"
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath(manifest)}\n"
                f"android_merged_assets={os.path.abspath(assets)}\n"
                f"android_resource_apk={os.path.abspath(OUT + '/resources.ap_')}\n"
                f"android_custom_package={APP}\n")


if __name__ == "__main__":
    main()
