#!/bin/sh
# Deletes domain $1: its directory and its entry in domains.xml.
# Run by DeleteDomainSSH on the remote host as: cd <home>/tools; sh domain-delete.sh name
cd "$(dirname "$0")/.." || exit 1
FENSALOR_HOME=$(pwd)
"${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$FENSALOR_HOME/lib/*" -Dcom.fensalor.home="$FENSALOR_HOME" \
    com.fensalor.tools.domain.MainAuto 2 "$1" || { echo "domain $1 not deleted (exit code $?)" >&2; exit 1; }
