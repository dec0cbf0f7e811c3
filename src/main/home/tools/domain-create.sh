#!/bin/sh
# Creates domain $1 listening on port $2 from templates/basic.jar and lists it in domains.xml.
# Run by CreateDomainSSH on the remote host as: cd <home>/tools; sh domain-create.sh name port sslport
# (SSL stays off, as with CreateDomain; the SSL port is not used). Errors go to stderr.
cd "$(dirname "$0")/.." || exit 1
FENSALOR_HOME=$(pwd)
"${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$FENSALOR_HOME/lib/*" -Dcom.fensalor.home="$FENSALOR_HOME" \
    com.fensalor.tools.domain.MainAuto 1 "$1" "$2" || { echo "domain $1 not created (exit code $?)" >&2; exit 1; }
