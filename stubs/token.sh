#!/bin/sh
# Stand-in delle chiavi della smart card: un token SoftHSM2 (Debian softhsm2) nella cartella DIR,
# con una chiave RSA e un certificato il cui KeyUsage e' critico con nonRepudiation.
# Uso: stubs/token.sh DIR   (poi SOFTHSM2_CONF=DIR/softhsm2.conf; PIN 12345678)
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd)
[ -f "$dir/softhsm2.conf" ] && exit 0
mkdir -p "$dir/tokens"
echo "directories.tokendir = $dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label Firma --pin 12345678 --so-pin 87654321 >/dev/null
printf 'name = Token\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n' > "$dir/pkcs11.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" \
  -storepass 12345678 -alias firma -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
  -dname "CN=Mario Rossi, O=Prova, C=IT" -ext KeyUsage:critical=nonRepudiation
