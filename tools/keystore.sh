#!/bin/bash
# Makes the key store of the clinic server replacement's HTTPS proxy (stubs/clinicserver/TlsProxy)
# once: a self-signed certificate for api.medclinic.example, which the tests' JVMs trust through
# surefire's argLine in pom.xml. Run by Maven: tools/keystore.sh <key store file>
set -e
[ -f "$1" ] || keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.medclinic.example -ext SAN=dns:api.medclinic.example \
    -storetype PKCS12 -keystore "$1" -storepass clinicserver -keypass clinicserver
