#!/bin/sh
# Settings of the bundled Tomcat server, read by catalina.sh; written by the installer from
# bin/.template. The server code, its settings (bridelin.properties in the home) and the servlet
# API are on the class path.
JAVA_HOME="@Java.Home@"
CATALINA_OPTS="@Catalina.Opts@"
CLASSPATH="@Bridelin.TomcatPath@/..:@Bridelin.TomcatPath@/lib/servlet-api.jar:@Bridelin.TomcatPath@/../wfs-4.2.33/lib/*"
export JAVA_HOME CATALINA_OPTS CLASSPATH
