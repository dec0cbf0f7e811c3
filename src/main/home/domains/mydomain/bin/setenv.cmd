rem Read by startfensalor.cmd; the domain tools fill these in for the domains they create.
rem DOMAIN_NAME names the server (its cluster node); empty, the domain directory's name.
set FENSALOR_HOME=
set DOMAIN_HOME=
set DOMAIN_NAME=
