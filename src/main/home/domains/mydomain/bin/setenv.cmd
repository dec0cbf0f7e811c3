rem Read by startfensalor.cmd; the domain tools fill these in for the domains they create.
set FENSALOR_HOME=
set DOMAIN_HOME=
