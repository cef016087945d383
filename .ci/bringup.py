#!/usr/bin/env python3
"""Bring-up of the first commit's files: finds the largest set of .java and .kt files that compile together
with the stubs and the generated protobuf classes, and writes it into pom.xml (the LEFT-OUT excludes of
maven-compiler-plugin and the KOTLIN-IN sourceDirs of kotlin-maven-plugin).

  .ci/bringup.py            compute the set and rewrite pom.xml
  .ci/bringup.py --errors   compile every file once and print every error (for filling gaps)

Run from the project root, after `mvn -q generate-sources` has generated the protobuf classes.
Files of stubs/ and new files that don't compile yet are left out the same way.
"""
import os, re, subprocess, sys, shutil

ROOT = os.getcwd()
SRC = "src/main/java"
STUBS = "stubs/src/main/java"
GEN = "target/generated-sources/protobuf/java"
WORK = os.environ.get("BRINGUP_WORK", "target/bringup")
JAVA_HOME = os.environ.get("JAVA_HOME", "/usr/lib/jvm/temurin-25-jdk-amd64")


def files(root, ext):
    out = []
    for d, _, fs in os.walk(root):
        out += [os.path.join(d, f) for f in fs if f.endswith(ext)]
    return sorted(out)


def classpath():
    out = os.path.join(WORK, "cp.txt")
    if not os.path.exists(out):
        subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + out], check=True,
                       stdout=subprocess.DEVNULL)
    return ":".join(p for p in open(out).read().strip().split(":") if p.endswith(".jar"))


def kotlin_compiler_cp():
    out = os.path.join(WORK, "kcp.txt")
    if not os.path.exists(out):
        d = os.path.join(WORK, "kc")
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>kc</artifactId>'
                    '<version>1</version><dependencies><dependency><groupId>org.jetbrains.kotlin</groupId>'
                    '<artifactId>kotlin-compiler-embeddable</artifactId><version>2.4.21</version></dependency>'
                    '</dependencies></project>')
        subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(d, "pom.xml"), "dependency:build-classpath",
                        "-Dmdep.outputFile=" + os.path.abspath(out)], check=True, stdout=subprocess.DEVNULL)
    return open(out).read().strip()


ERR = re.compile(r"^(\S+\.(?:java|kt)):(\d+)(?::\d+)?: error: ", re.M)
KERR = re.compile(r"^e: file://(/\S+\.kt):\d+:\d+ ", re.M)


def javac(java, cp, out):
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    args = os.path.join(WORK, "javac.args")
    with open(args, "w") as f:
        f.write("\n".join(["-d", out, "-cp", cp, "-proc:none", "-nowarn", "-encoding", "UTF-8", "--release", "21",
                           "-implicit:none", "-sourcepath", os.path.join(WORK, "empty"), "-Xmaxerrs", "100000",
                           "-XDshould-stop.ifError=FLOW"] + [os.path.abspath(j) for j in java]))
    os.makedirs(os.path.join(WORK, "empty"), exist_ok=True)
    r = subprocess.run([JAVA_HOME + "/bin/javac", "-J-Xmx6g", "@" + args], capture_output=True, text=True)
    return r.stderr


def kotlinc(kts, java, cp, out):
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    if not kts:
        return ""
    args = os.path.join(WORK, "kotlinc.args")
    with open(args, "w") as f:
        f.write("\n".join(["-d", out, "-cp", cp, "-jvm-target", "21", "-no-stdlib", "-nowarn", "-Xjdk-release=21"]
                          + [os.path.abspath(k) for k in kts] + [os.path.abspath(j) for j in java]))
    r = subprocess.run([JAVA_HOME + "/bin/java", "-Xmx6g", "-cp", kotlin_compiler_cp(),
                        "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "@" + args], capture_output=True, text=True)
    return r.stdout + r.stderr


def bad(text, pattern):
    return {os.path.relpath(m.group(1), ROOT) for m in pattern.finditer(text)}


def main():
    os.makedirs(WORK, exist_ok=True)
    cp = classpath()
    first = files(SRC, ".java")
    kts = files(SRC, ".kt")
    support = files(STUBS, ".java") + files(GEN, ".java")
    if "--errors" in sys.argv:
        sys.stdout.write(kotlinc(kts, first + support, cp, os.path.join(WORK, "kout")))
        sys.stdout.write(javac(first + support, cp + ":" + os.path.join(WORK, "kout"), os.path.join(WORK, "jout")))
        return
    gen = files(GEN, ".java")
    java, kin = set(first + files(STUBS, ".java")), set(kts)
    support = gen
    while True:
        before = (len(java), len(kin))
        while True:
            text = kotlinc(sorted(kin), sorted(java) + support, cp, os.path.join(WORK, "kout"))
            b = (bad(text, KERR) | bad(text, ERR)) & kin
            if not b:
                break
            kin -= b
        text = javac(sorted(java) + support, cp + ":" + os.path.join(WORK, "kout"), os.path.join(WORK, "jout"))
        b = bad(text, ERR)
        if b & set(gen):
            sys.exit("errors in generated code:\n" + text)
        java -= b
        print("in: %d java, %d kotlin" % (len(java), len(kin)), file=sys.stderr)
        if (len(java), len(kin)) == before:
            break
    left = sorted(os.path.relpath(f, SRC if f.startswith(SRC) else STUBS) for f in set(first + files(STUBS, ".java")) - java)
    pom = open("pom.xml").read()
    pom = re.sub(r"(<!-- LEFT-OUT:[^>]*-->)(.*?)(\n\s*</excludes>)",
                 lambda m: m.group(1) + "".join("\n            <exclude>%s</exclude>" % f for f in left) + m.group(3),
                 pom, flags=re.S)
    pom = re.sub(r"(<!-- KOTLIN-IN:[^>]*-->)(.*?)(\n\s*</sourceDirs>)",
                 lambda m: m.group(1) + "".join("\n                <sourceDir>${project.basedir}/%s</sourceDir>" % f
                                                for f in sorted(kin)) + m.group(3), pom, flags=re.S)
    open("pom.xml", "w").write(pom)
    print("left out: %d java, %d kotlin" % (len(left), len(kts) - len(kin)))


if __name__ == "__main__":
    main()
