#!/bin/bash
# Makes the mTLS material of the MCP gateway and its control-plane stand-in, when absent, under the
# git-ignored conf/certificates/ (<server.home>/conf/certificates; the gateway's server.home is the
# repo root): a local CA (ca.pem, ca.key), the gateway's client certificate and PKCS#8 key
# (client.pem, client.key) that controller/mcp/SecureGatewayTls reads, and the control-plane
# stand-in's server key for localhost (controlplane.p12, password changeit). Run from the repo root.
set -e
d=conf/certificates
mkdir -p $d
[ -f $d/client.key ] && [ -f $d/controlplane.p12 ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=mcp-local-ca \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign \
  -keyout $d/ca.key -out $d/ca.pem 2>/dev/null
sign() { # name, subject, extensions
  openssl req -newkey rsa:2048 -nodes -subj "$2" -keyout $d/$1.key -out $d/$1.csr 2>/dev/null
  openssl x509 -req -in $d/$1.csr -CA $d/ca.pem -CAkey $d/ca.key -CAcreateserial -days 3650 \
    -extfile <(printf '%s\n' "$3") -out $d/$1.pem 2>/dev/null
  rm $d/$1.csr
}
sign client /CN=mcp-gateway extendedKeyUsage=clientAuth
sign controlplane /CN=localhost "$(printf 'extendedKeyUsage=serverAuth\nsubjectAltName=DNS:localhost,IP:127.0.0.1')"
openssl pkcs12 -export -name controlplane -in $d/controlplane.pem -inkey $d/controlplane.key \
  -certfile $d/ca.pem -passout pass:changeit -out $d/controlplane.p12
rm $d/controlplane.pem $d/controlplane.key
