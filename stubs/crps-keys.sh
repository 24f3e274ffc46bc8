#!/bin/bash
# Makes the keys the proxy (crps) and its stand-ins read, when absent, under the git-ignored resources/keys/:
# the proxy's keystore (TLS key "ssl" for proxy.test and its subdomains, SAML/cookie key "saml"), the controller
# stand-in's org key ("org": the orgs' IdP and signing certificate) and the service's L3C key (hex of PKCS#8 RSA).
# Run from the repo root. Password and names as in resources/properties/keystore.properties.
set -e
mkdir -p resources/keys
if [ ! -f resources/keys/crps.p12 ]; then
  keytool -genkeypair -keystore resources/keys/crps.p12 -storetype PKCS12 -storepass changeit -alias ssl \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=proxy.test \
    -ext SAN=dns:proxy.test,dns:*.proxy.test,ip:127.0.0.1
  keytool -genkeypair -keystore resources/keys/crps.p12 -storetype PKCS12 -storepass changeit -alias saml \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=saml.proxy.test
fi
if [ ! -f resources/keys/controller.p12 ]; then
  keytool -genkeypair -keystore resources/keys/controller.p12 -storetype PKCS12 -storepass changeit -alias org \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=org.example.com
fi
if [ ! -f resources/keys/l3c.hex ]; then
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -quiet | openssl pkcs8 -topk8 -nocrypt -outform DER | od -An -v -tx1 | tr -d ' \n' > resources/keys/l3c.hex
fi
