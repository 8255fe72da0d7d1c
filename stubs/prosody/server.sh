#!/bin/bash
# Starts or stops the stand-in XMPP server (prosody) for the app, its tests and its start command.
# Users (password "secret"): alice, bob, carol on the domain "localhost"; groups.txt puts them in
# each other's roster.  Usage: stubs/prosody/server.sh start|stop, or run COMMAND... to run a
# command while the server is up and end with the command's status.
HERE=$(cd "$(dirname "$0")" && pwd)
RUN_DIR=${PROSODY_RUN_DIR:-/tmp/fbchat-prosody}
CFG=$RUN_DIR/prosody.cfg.lua
case "$1" in
start)
	"$0" stop
	rm -rf "$RUN_DIR"
	mkdir -p "$RUN_DIR/data" "$RUN_DIR/certs"
	sed "s|RUN_DIR|$RUN_DIR|g" "$HERE/prosody.cfg.lua" > "$CFG"
	cp "$HERE/groups.txt" "$RUN_DIR/groups.txt"
	for u in alice bob carol; do
		prosodyctl --config "$CFG" register $u localhost secret
	done
	prosody --config "$CFG" -F > "$RUN_DIR/stdout.log" 2>&1 &
	for i in $(seq 50); do
		(echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
		sleep 0.2
	done
	echo "prosody did not start; see $RUN_DIR" >&2
	exit 1
	;;
stop)
	if [ -f "$RUN_DIR/prosody.pid" ]; then
		kill "$(cat "$RUN_DIR/prosody.pid")" 2>/dev/null
		while kill -0 "$(cat "$RUN_DIR/prosody.pid" 2>/dev/null)" 2>/dev/null; do sleep 0.2; done
		rm -f "$RUN_DIR/prosody.pid"
	fi
	;;
run)
	shift
	"$0" start || exit 1
	"$@"
	status=$?
	"$0" stop
	exit $status
	;;
*)
	echo "usage: $0 start|stop|run COMMAND..." >&2
	exit 2
	;;
esac
