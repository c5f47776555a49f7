#!/bin/sh
# Avvia gli stand-in e poi l'applet nella sua finestra: pcscd con il lettore virtuale vpcd e la
# carta (VirtualCard), il token SoftHSM2 (token.sh, creato una volta), il server dei documenti su
# http://localhost:8088/ con i documenti di stubs/documents, e il browser (Launcher) con la lista
# dei documenti della pagina (stubs/documents.txt). Le chiamate della pagina si scrivono su
# standard input, una per riga. I file caricati finiscono in $DSIG_WORK/uploads.
set -e
cd "$(dirname "$0")/.."
work=${DSIG_WORK:-/tmp/dsig}
mkdir -p "$work"
mvn -q -B compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile="$work/classpath"
stubs/token.sh "$work/token"
export SOFTHSM2_CONF="$work/token/softhsm2.conf"
pgrep -x pcscd >/dev/null || pcscd
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 &
  export DISPLAY=:99
fi
java -cp stubs/target/classes stubs.VirtualCard &
card=$!
java -cp stubs/target/classes stubs.DocumentServer 8088 stubs/documents "$work/uploads" &
server=$!
trap 'kill $card $server 2>/dev/null' EXIT
sleep 2
java --limit-modules java.se,java.smartcardio,jdk.crypto.cryptoki,jdk.httpserver --add-modules jdk.crypto.cryptoki \
  --add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
  -cp "dsig/target/classes:stubs/target/classes:$(cat "$work/classpath")" \
  stubs.Launcher stubs/documents.txt sessionid=A1B2C3 sessionCookieName=JSESSIONID
