#!/bin/sh
# Test-only TLS material (keytool from the JDK), made once per clean build:
#   target/test-certs/server.p12     self-signed key+cert, SAN api.example/localhost/127.0.0.1 (HttpsServer)
#   target/test-certs/truststore.p12 JDK cacerts + that cert (-Djavax.net.ssl.trustStore); keeping
#   cacerts means the test JVM can still reach real HTTPS hosts (e.g. Robolectric fetching android-all).
set -e
OUT=$1/target/test-certs; PW=changeit
KT=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
[ -f "$OUT/truststore.p12" ] && exit 0
mkdir -p "$OUT"; rm -f "$OUT"/*
$KT -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.example -ext SAN=dns:api.example,dns:update.example,dns:localhost,ip:127.0.0.1 \
  -keystore "$OUT/server.p12" -storetype PKCS12 -storepass $PW -keypass $PW
$KT -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass $PW -file "$OUT/server.pem"
CACERTS=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/lib/security/cacerts
if [ -f "$CACERTS" ]; then
  $KT -importkeystore -noprompt -srckeystore "$CACERTS" -srcstorepass changeit \
    -destkeystore "$OUT/truststore.p12" -deststoretype PKCS12 -deststorepass $PW >/dev/null 2>&1 || true
fi
$KT -importcert -noprompt -alias api-example -file "$OUT/server.pem" \
  -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass $PW
