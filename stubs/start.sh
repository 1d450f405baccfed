#!/usr/bin/env bash
# Pornește stand-in-urile din README (token softhsm2, ANAF, serverul de redirect); creează ce lipsește în stubs/work/.
set -e
cd "$(dirname "$0")"
W=work LIB=/usr/lib/softhsm/libsofthsm2.so PIN=1234 PASS=changeit
mkdir -p $W
if [ ! -f $W/trust.jks ]; then
  softhsm2-util --delete-token --token anaf >/dev/null 2>&1 || true
  softhsm2-util --init-token --free --label anaf --so-pin 12345678 --pin $PIN
  printf 'name=SoftHSM\nlibrary=%s\n' $LIB > $W/pkcs11.cfg
  P11="-keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 -providerArg $W/pkcs11.cfg -storepass $PIN"
  keytool -genkeypair $P11 -alias contribuabil -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Contribuabil Test"
  keytool -exportcert $P11 -alias contribuabil -file $W/token.crt
  P12="-keystore $W/anaf.p12 -storepass $PASS"
  keytool -genkeypair $P12 -alias anaf -keyalg RSA -keysize 2048 -validity 3650 -dname CN=logincert.anaf.ro -ext san=dns:logincert.anaf.ro
  keytool -importcert $P12 -noprompt -alias contribuabil -file $W/token.crt
  keytool -exportcert $P12 -alias anaf -rfc -file $W/anaf.pem
  keytool -importcert -keystore $W/trust.jks -storetype JKS -storepass $PASS -noprompt -alias anaf -file $W/anaf.pem
fi
[ -f $W/pids ] && kill $(cat $W/pids) 2>/dev/null && sleep 1 || true
java AnafStubs.java aplicatie-test secret-test http://localhost:8080/get_anaf_token.php $W/anaf.p12 $PASS > $W/stubs.log 2>&1 &
echo $! > $W/pids
for i in $(seq 100); do
  (: > /dev/tcp/127.0.0.1/443) 2>/dev/null && (: > /dev/tcp/127.0.0.1/8080) 2>/dev/null && exit 0
  sleep 0.2
done
echo "Stand-in-urile nu au pornit (vezi stubs/work/stubs.log)" >&2; exit 1
