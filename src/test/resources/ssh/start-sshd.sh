#!/bin/sh
# Starts a private sshd on a free loopback port for the SSH tool tests; needs root and
# openssh-server (apt-get install openssh-server).
# Usage: start-sshd.sh <workdir>   (the parents of <workdir> must let the test user pass)
# The test user (FENSALOR_SSH_USER, default fensalorssh; password FENSALOR_SSH_PASSWORD, default
# fensalorssh) is created if missing and gets <workdir>/home as home. Writes <workdir>/sshd_config,
# host_rsa_key, sshd.pid, sshd.log and port, and prints the port.
# Stop it with: kill $(cat <workdir>/sshd.pid)
set -e
WORK=$(cd "$1" && pwd)
USER_NAME=${FENSALOR_SSH_USER:-fensalorssh}
PASSWORD=${FENSALOR_SSH_PASSWORD:-fensalorssh}
SSHD=${SSHD:-/usr/sbin/sshd}
[ "$(id -u)" = 0 ] || { echo "start-sshd.sh must run as root" >&2; exit 1; }
[ -x "$SSHD" ] || { echo "$SSHD missing: apt-get install openssh-server" >&2; exit 1; }

chmod 755 "$WORK"
mkdir -p "$WORK/home" /run/sshd
if id "$USER_NAME" >/dev/null 2>&1; then
    usermod -d "$WORK/home" -s /bin/bash "$USER_NAME"
else
    useradd -d "$WORK/home" -s /bin/bash "$USER_NAME"
fi
echo "$USER_NAME:$PASSWORD" | chpasswd
chown "$USER_NAME" "$WORK/home"
rm -f "$WORK/host_rsa_key" "$WORK/host_rsa_key.pub"
ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$WORK/host_rsa_key"

# ganymed-ssh2 (build210) knows only ssh-rsa keys, SHA-1 key exchange and hmac-sha1
PORT=$((20000 + $$ % 20000))
while [ $PORT -lt 65000 ]; do
    PORT=$((PORT + 1))
    lsof -iTCP:$PORT -sTCP:LISTEN -t >/dev/null 2>&1 && continue
    cat > "$WORK/sshd_config" <<EOF
Port $PORT
ListenAddress 127.0.0.1
HostKey $WORK/host_rsa_key
PidFile $WORK/sshd.pid
AllowUsers $USER_NAME
PermitRootLogin no
UsePAM no
StrictModes no
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication yes
AuthorizedKeysFile .ssh/authorized_keys
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group1-sha1
MACs +hmac-sha1
EOF
    "$SSHD" -t -f "$WORK/sshd_config"
    "$SSHD" -D -f "$WORK/sshd_config" -E "$WORK/sshd.log" </dev/null >/dev/null 2>&1 &
    PID=$!
    i=0
    while [ $i -lt 50 ] && kill -0 $PID 2>/dev/null; do
        if lsof -iTCP:$PORT -sTCP:LISTEN -t >/dev/null 2>&1; then
            echo $PID > "$WORK/sshd.pid"
            echo $PORT > "$WORK/port"
            echo $PORT
            exit 0
        fi
        sleep 0.1
        i=$((i + 1))
    done
    kill $PID 2>/dev/null || true
done
echo "no free port for sshd" >&2
exit 1
