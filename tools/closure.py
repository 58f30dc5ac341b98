#!/usr/bin/env python3
"""Finds the closed set of source files that compile together and writes it into pom.xml.

The build compiles part 001 and stubs/ directly and copies the chosen files of parts 002-011
into target/parts. Starting from every file but the second copies (SECOND_COPIES), this runs
javac again and again, dropping each file that has an error, until the rest compiles; the
dropped files of 001 and stubs/ become the compiler's excludes, the kept files of the other
parts the copy's includes. Run it from the project's root after adding or mending files:
  --write        write the result into pom.xml (without it, only report)
  --out DIR      where the classes go (a fresh temporary folder unless given)
  --show PREFIX  print the errors that drop each file whose path starts with PREFIX
  --list         print the files left out
"""
import argparse, glob, os, re, subprocess, sys, tempfile

PARTS = sorted(d for d in glob.glob('0[0-9][0-9]_*') if d != '001_pl')
ROOTS = ['001_pl/src/main/java', 'stubs/src/main/java']
# Classes that stand more than once: 001's copy (or the joined file) is built, these stay out.
SECOND_COPIES = {
    '002_cryptoagent': ['crypto/agent/CommandLineOptions', 'crypto/agent/CryptoAgentLauncher',
                        'crypto/agent/guice/CryptoAgentInjector', 'crypto/agent/guice/CryptoAgentModule',
                        'crypto/agent/CryptoAgentThread', 'crypto/agent/a/a/a/CryptoAgentException',
                        'crypto/agent/d/PublicKeyStore', 'crypto/agent/e/PortParser'],
    '003_a': ['command/a/b/ConnectionParameters', 'command/a/c/Command', 'command/a/c/AbstractCommand',
              'command/a/a/b/CommandRequestContext', 'command/a/a/JsonCommandObject',
              'command/a/a/c/PublicKeyParser', 'command/a/a/a/ParameterException',
              'command/a/a/a/a/PkiApiMessages', 'command/a/d/HandlerBase'],
    '004_certificate': ['*'], '006_sign': ['*'], '007_signing': ['*'],
    '009_padest': ['*'], '010_base': ['*'], '011_xadesc': ['*'],
}
PREFIX = 'pl/pelritec/socrates/cryptoagent/'


def java_files(root):
    return sorted(os.path.relpath(p, root) for p in glob.glob(root + '/**/*.java', recursive=True))


def second_copy(part, rel):
    names = SECOND_COPIES.get(part, [])
    return '*' in names or any(rel == PREFIX + n + '.java' for n in names)


def classpath():
    path = 'target/classpath.txt'
    if not os.path.exists(path):
        subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + path], check=True)
    return open(path).read().strip()


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--write', action='store_true')
    ap.add_argument('--out')
    ap.add_argument('--show', action='append', default=[])
    ap.add_argument('--list', action='store_true', help='print the files left out')
    args = ap.parse_args()
    candidates = [r + '/' + f for r in ROOTS for f in java_files(r)]
    for part in PARTS:
        root = part + '/src/main/java'
        candidates += [root + '/' + f for f in java_files(root) if not second_copy(part, f)]
    cp, keep = classpath(), set(candidates)
    out = args.out or tempfile.mkdtemp(prefix='closure-')
    listing = os.path.join(tempfile.mkdtemp(prefix='closure-list-'), 'files.txt')
    while True:
        os.makedirs(out, exist_ok=True)
        with open(listing, 'w') as f:
            f.write('\n'.join(sorted(keep)))
        run = subprocess.run(['javac', '-J-XX:TieredStopAtLevel=1', '-J-XX:+UseSerialGC', '-nowarn', '--add-modules', 'jdk.crypto.cryptoki',
                              '--add-exports', 'jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED', '-encoding', 'UTF-8', '-implicit:none', '-sourcepath', '',
                              '-Xmaxerrs', '1000000', '-d', out, '-cp', cp, '@' + listing],
                             capture_output=True, text=True)
        bad = set(re.findall(r'^(\S+\.java):\d+: error:|^error: file not found: (\S+)', run.stderr, re.M))
        bad = {a or b for a, b in bad} & keep
        if run.returncode == 0 or not bad:
            break
        print(f'{len(keep)} files, {len(bad)} with errors', flush=True)
        for block in re.split(r'\n(?=\S+\.java:\d+: error:)', run.stderr):
            if any(block.startswith(p) for p in args.show):
                print(block)
        keep -= bad
    if run.returncode != 0:
        sys.exit(run.stderr[-3000:])
    left = sorted(set(candidates) - keep)
    print(f'{len(keep)} files compile; {len(left)} left out; classes in {out}')
    if args.list:
        print('\n'.join(left))
    if not args.write:
        return
    pom = open('pom.xml').read()
    excludes = ''.join(f'\n            <exclude>{os.path.relpath(f, r)}</exclude>'
                       for r in ROOTS for f in sorted(set(candidates) - keep) if f.startswith(r + '/'))
    pom = re.sub(r'(<!-- excludes:begin -->).*?(\s*<!-- excludes:end -->)', lambda m: m[1] + excludes + m[2], pom, flags=re.S)
    for part in PARTS:
        root = part + '/src/main/java/'
        inc = ''.join(f'\n                    <include>{f[len(root):]}</include>' for f in sorted(keep) if f.startswith(root))
        inc = inc or '\n                    <include>none</include>'
        pom = re.sub(r'(<!-- %s:begin -->).*?(\s*<!-- %s:end -->)' % (part, part), lambda m: m[1] + inc + m[2], pom, flags=re.S)
    open('pom.xml', 'w').write(pom)
    open('target/left-out.txt', 'w').write('\n'.join(left) + '\n')


if __name__ == '__main__':
    main()
