#!/bin/sh
# Starts the stand-in backend server (JDK only) on 127.0.0.1:443 unless something answers there already.
# Builds into stubs/server/build: server.p12 (self-signed, every host of ./hosts), classes/, uploads/,
# server.log, server.pid.
DIR=$(cd "$(dirname "$0")" && pwd)
B="$DIR/build"
# It listens on the address the hosts file gives the app's hosts (127.0.0.1 as committed).
SERVER_IP=$(awk '!/^#/ && NF > 1 {print $1; exit}' "$DIR/hosts")
export SERVER_IP

answers() {
    if command -v curl >/dev/null 2>&1; then
        curl -sk -o /dev/null --max-time 3 https://$SERVER_IP/kkServer20/teacher/options
    elif [ -f "$B/classes/Server.class" ]; then
        java -cp "$B/classes" Server --probe >/dev/null 2>&1
    else
        return 1
    fi
}

answers && exit 0

mkdir -p "$B/classes" "$B/uploads" || exit 1
if [ ! -f "$B/server.p12" ] || [ -n "$(find "$DIR/hosts" -newer "$B/server.p12")" ]; then
    rm -f "$B/server.p12"
    SAN=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$DIR/hosts")ip:127.0.0.1
    keytool -genkeypair -keystore "$B/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
        -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=server.example" \
        -ext "SAN=$SAN" >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
fi
javac -encoding UTF-8 -nowarn -d "$B/classes" "$DIR"/src/*.java || { echo "javac failed" >&2; exit 1; }

nohup java -Djava.awt.headless=true -Dfile.encoding=UTF-8 -Dsun.stdout.encoding=UTF-8 \
    -cp "$B/classes" Server "$DIR" >"$B/server.log" 2>&1 &
echo $! >"$B/server.pid"

i=0
while [ $i -lt 30 ]; do
    sleep 1
    if answers; then exit 0; fi
    kill -0 "$(cat "$B/server.pid")" 2>/dev/null || break
    i=$((i + 1))
done
answers && exit 0
echo "stand-in server did not start; see $B/server.log" >&2
tail -n 20 "$B/server.log" >&2
exit 1
