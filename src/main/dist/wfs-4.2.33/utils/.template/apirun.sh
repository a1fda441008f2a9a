#!/bin/sh
# Runs a program of the server API with the installed code and settings, e.g.
#   apirun.sh unnamed.BridelinBulkLoader <arguments>
# Written by the installer from utils/.template when it exits.
BRIDELIN_HOME="@Bridelin.Home@"
JAVA_HOME="@Java.Home@"
exec "$JAVA_HOME/bin/java" -cp "$BRIDELIN_HOME:$BRIDELIN_HOME/custom/classes:$BRIDELIN_HOME/custom/lib/*:$BRIDELIN_HOME/wfs-4.2.33/lib/*" "$@"
