#!/usr/bin/env bash
# Starts Debian's ejabberd with server/ejabberd.yml in a fresh spool folder and waits until
# 127.0.0.1:5222 accepts. Prints the server's PID; `kill PID` stops it.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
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
