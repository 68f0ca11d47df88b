#!/usr/bin/env bash
# Stand-in for the cluster nodes: OpenSSH's sshd serves this machine on port 22 while COMMAND runs.
# Run as root: stubs/nodes.sh COMMAND... Root then logs in with target/ssh/id_rsa as localhost or
# under the host name; the system's ssh config is not read. Exits with COMMAND's status.
set -u
dir=$(cd "$(dirname "$0")/.." && pwd)/target/ssh
mkdir -p "$dir" /run/sshd
[ -f "$dir/id_rsa" ] || ssh-keygen -q -t rsa -N '' -f "$dir/id_rsa"
[ -f "$dir/host_rsa" ] || ssh-keygen -q -t rsa -N '' -f "$dir/host_rsa"
rm -f "$dir/sshd.pid"
/usr/sbin/sshd -f /dev/null -p 22 -h "$dir/host_rsa" -o AuthorizedKeysFile="$dir/id_rsa.pub" \
    -o PidFile="$dir/sshd.pid" -o PasswordAuthentication=no -o StrictModes=no || exit 1
for i in $(seq 50); do
    [ -s "$dir/sshd.pid" ] && break
    sleep 0.1
done
[ -s "$dir/sshd.pid" ] || { echo "sshd did not start" >&2; exit 1; }
"$@"
status=$?
kill "$(cat "$dir/sshd.pid")"
exit $status
