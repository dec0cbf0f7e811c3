#!/bin/sh
# chkconfig: 35 99 01
# description: Fensalor application server
### BEGIN INIT INFO
# Provides:          fensalor
# Required-Start:    $network
# Required-Stop:     $network
# Default-Start:     3 4 5
# Default-Stop:      0 1 2 6
# Short-Description: Fensalor application server
### END INIT INFO

DOMAIN_HOME=%d
PIDFILE="$DOMAIN_HOME/bin/pid"

case "$1" in
start)
    nohup sh "$DOMAIN_HOME/bin/startfensalor" >>"$DOMAIN_HOME/logs/fensalor.log.0" 2>&1 &
    ;;
stop)
    [ -f "$PIDFILE" ] && kill `cat "$PIDFILE"`
    ;;
restart)
    "$0" stop
    sleep 5
    "$0" start
    ;;
*)
    echo "Usage: $0 {start|stop|restart}"
    exit 1
    ;;
esac
