#!/bin/sh
# Stands in for a smart card and its driver: makes a SoftHSM2 token under DIR (own softhsm2.conf) and links the
# library names the agent loads in DIR/lib (pkcs11wrapper, Gemalto IDPrime 64-bit) to card-shim.c built with gcc
# (SoftHSM answering with a supported card's model, its free slot hidden), so no name reaches SoftHSM directly.
# Usage: make-token.sh DIR [LABEL] [PIN] [SO_PIN]; then run with SOFTHSM2_CONF=DIR/softhsm2.conf -Djava.library.path=DIR/lib
set -e
DIR=${1:?usage: make-token.sh DIR [LABEL] [PIN] [SO_PIN]}
LABEL=${2:-TestCard}
PIN=${3:-123456}
SO_PIN=${4:-12345678}
LIB=${SOFTHSM_LIB:-/usr/lib/softhsm/libsofthsm2.so}
[ -f "$LIB" ] || { echo "missing $LIB (apt-get install -y softhsm2)" >&2; exit 1; }
mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)
rm -rf "$DIR/tokens" && mkdir -p "$DIR/tokens" "$DIR/lib"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n' "$DIR" > "$DIR/softhsm2.conf"
SOFTHSM2_CONF="$DIR/softhsm2.conf" softhsm2-util --init-token --free --label "$LABEL" --pin "$PIN" --so-pin "$SO_PIN" >&2
gcc -shared -fPIC -O2 -DSOFTHSM_LIB="\"$LIB\"" -o "$DIR/lib/libcardshim.so" "$(dirname "$0")/card-shim.c" -ldl
ln -sf libcardshim.so "$DIR/lib/libpkcs11wrapper.so"
ln -sf libcardshim.so "$DIR/lib/libIDPrimePKCS1164.so"
echo "SOFTHSM2_CONF=$DIR/softhsm2.conf -Djava.library.path=$DIR/lib"
