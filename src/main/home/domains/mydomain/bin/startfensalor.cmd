@echo off
rem Starts the server of this domain; it may be run from any directory.
rem JAVA_HOME picks the java to run, config\vm.options (its lines starting with '-') and then JAVA_OPTS
rem give JVM options. setenv.cmd may set FENSALOR_HOME,
rem DOMAIN_HOME and DOMAIN_NAME; when they are empty, the domain is this script's parent directory,
rem the server home lies two levels above the domain and the server is named after the domain's
rem directory (com.fensalor.server.name, which a -D in JAVA_OPTS still overrides).
setlocal
if exist "%~dp0setenv.cmd" call "%~dp0setenv.cmd"
if "%DOMAIN_HOME%"=="" for %%I in ("%~dp0..") do set "DOMAIN_HOME=%%~fI"
if "%FENSALOR_HOME%"=="" for %%I in ("%DOMAIN_HOME%\..\..") do set "FENSALOR_HOME=%%~fI"
if "%DOMAIN_NAME%"=="" for %%I in ("%DOMAIN_HOME%") do set "DOMAIN_NAME=%%~nxI"
set "JAVA=java"
if not "%JAVA_HOME%"=="" set "JAVA=%JAVA_HOME%\bin\java"
cd /d "%DOMAIN_HOME%"
set "VM_OPTIONS="
if exist config\vm.options for /f "usebackq delims=" %%L in (`findstr /b /c:"-" config\vm.options`) do call set "VM_OPTIONS=%%VM_OPTIONS%% %%L"
"%JAVA%" -Dcom.fensalor.server.name="%DOMAIN_NAME%" %VM_OPTIONS% %JAVA_OPTS% -Xbootclasspath/a:"%FENSALOR_HOME%\lib\boot\fensalor-acl.jar" --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/jdk.internal.misc=ALL-UNNAMED -cp "%FENSALOR_HOME%\lib\*" -Dcom.fensalor.home="%FENSALOR_HOME%" -Dcom.fensalor.domain.home="%DOMAIN_HOME%" -Djava.util.logging.manager=com.fensalor.logging.manager.ServerLogManager -Djava.naming.factory.initial=com.fensalor.naming.jndi.CNContextFactory -Djava.naming.factory.url.pkgs=com.fensalor.naming.jndi.url com.fensalor.server.J2EEServer %*
