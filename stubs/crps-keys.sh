#!/bin/bash
# Makes the keys the proxy (crps) and its stand-ins read, when absent, under the git-ignored resources/keys/:
# the proxy's keystore (TLS key "ssl" for proxy.test and its subdomains, SAML/cookie key "saml"), and the controller
# stand-in's org key ("org": the orgs' IdP and signing certificate). (The controller stand-in makes the service's
# L3C key, resources/keys/l3c.hex.)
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
