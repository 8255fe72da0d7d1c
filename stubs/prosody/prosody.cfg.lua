-- Stand-in for the app's chat server: Debian's prosody on 127.0.0.1:5222.
-- server.sh copies this file into its run folder and fills in RUN_DIR.
pidfile = "RUN_DIR/prosody.pid"
data_path = "RUN_DIR/data"
certificates = "RUN_DIR/certs"
log = { info = "RUN_DIR/prosody.log" }
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
modules_enabled = { "roster", "saslauth", "disco", "vcard", "groups", "ping" }
modules_disabled = { "s2s" }
groups_file = "RUN_DIR/groups.txt"
VirtualHost "localhost"
