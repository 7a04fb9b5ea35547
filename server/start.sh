#!/usr/bin/env bash
# Starts Debian's ejabberd with server/ejabberd.yml in a fresh spool folder and waits until
# 127.0.0.1:5222 accepts. Prints the server's PID; `kill PID` stops it.
# Each start makes a new self-signed certificate for localhost in server/tls, and tls/trust.jks,
# which the tests' JVM trusts (pom.xml).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$here/tls" && cd "$here/tls" && rm -f trust.jks
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
	-keyout server.pem -out cert.pem 2>/dev/null
cat cert.pem >>server.pem
keytool -importcert -noprompt -alias chat-server -file cert.pem -keystore trust.jks -storetype JKS -storepass changeit >/dev/null 2>&1
spool=$(mktemp -d /tmp/chat-server.XXXXXX)
export ERL_LIBS=$(sed -n "s/^ERL_LIBS='\(.*\)'/\1/p" /usr/sbin/ejabberdctl)
export EJABBERD_CONFIG_PATH="$here/ejabberd.yml" EJABBERD_LOG_PATH="$spool/ejabberd.log" HOME="$spool"
erl -noinput -noshell +K true -mnesia dir "\"$spool\"" -s ejabberd >"$spool/erl.out" 2>&1 &
pid=$!
for i in $(seq 60); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "$pid"; exit 0; fi
	kill -0 "$pid" 2>/dev/null || break
	sleep 1
done
cat "$spool"/*.out "$spool"/*.log >&2 2>/dev/null || true
exit 1
