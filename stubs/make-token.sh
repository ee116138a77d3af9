#!/usr/bin/env bash
# Stand-in for a USB certificate key (no device here): makes the PKCS#12 token file that the
# stand-in component reads (system property p11.token). A CA issues a signing certificate and then
# an encryption certificate to one holder; the certificates are stored unencrypted, the PIN is the
# password of the private keys.
# Usage: stubs/make-token.sh OUT PIN
set -euo pipefail
out=$1 pin=$2
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
plain=(-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE)
dates=(-startdate "2026/01/01 00:00:00" -validity 36500)
ca=(-keystore "$tmp/ca.p12" -storepass capass -alias ca)
token=(-keystore "$out" -storepass "$pin" "${plain[@]}")
holder="CN=Zhang San, OU=Finance, O=Example Holder Ltd, L=Hangzhou, ST=Zhejiang, C=CN"
rm -f "$out"
keytool -genkeypair "${ca[@]}" -keyalg RSA -keysize 2048 "${dates[@]}" -ext bc:c \
  -dname "CN=Example Test CA, OU=Certificate Services, O=Example CA Ltd, L=Beijing, ST=Beijing, C=CN"
keytool -exportcert "${ca[@]}" -rfc -file "$tmp/ca.pem"
keytool -importcert "${token[@]}" -alias ca -file "$tmp/ca.pem" -noprompt
# key1 signs, key2 encrypts: alias order is the order of the token's certificates
for key in key1:digitalSignature,nonRepudiation key2:keyEncipherment,dataEncipherment; do
  alias=${key%%:*}
  keytool -genkeypair "${token[@]}" -alias "$alias" -keyalg RSA -keysize 2048 -dname "$holder"
  keytool -certreq "${token[@]}" -alias "$alias" -file "$tmp/$alias.csr"
  keytool -gencert "${ca[@]}" -infile "$tmp/$alias.csr" -outfile "$tmp/$alias.pem" -rfc "${dates[@]}" \
    -ext "KeyUsage:critical=${key#*:}"
  keytool -importcert "${token[@]}" -alias "$alias" -file "$tmp/$alias.pem"
done
keytool -delete "${token[@]}" -alias ca
