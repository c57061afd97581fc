#!/bin/bash
# Prepares what the chat-server replacement and the JVM need to meet under the app's fixed host
# names: a hosts file pointing them at this machine, a TLS certificate for them (made here, never
# checked in) and a trust store holding it.
set -e
dir=${1:-target/server}
names="chat-server.example login.example chat-images.example server.example graph.facebook.com"
mkdir -p "$dir"
echo "127.0.0.1 localhost $names" > "$dir/hosts"
if [ ! -f "$dir/truststore.jks" ]; then
	san=$(printf 'DNS:%s,' $names)
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=login.example \
		-addext "subjectAltName=${san%,}" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
	keytool -importcert -noprompt -alias stub -file "$dir/cert.pem" \
		-keystore "$dir/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
