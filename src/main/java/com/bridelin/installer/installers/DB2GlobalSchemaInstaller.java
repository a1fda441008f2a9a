/*
 * Adapts the global schema installer to DB2. It empties the superclass's constraint, table, index
 * and package SQL maps and supplies DB2 insert statements for language and time zone rows.
 * getLangInsertSql returns one statement to its caller. addTimezone instead stores its statement
 * in m_insertBridelinRows, keyed by table and zone id. Both fill the creation and update date
 * columns with constant TO_DATE values.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.DB2GlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;

import java.util.Hashtable;

/**
 * DB2 implementation of the global schema installer.
 */
public class DB2GlobalSchemaInstaller extends GlobalSchemaInstaller
{

    /**
     * Passes both arguments straight to the superclass, since this class holds no state of its
     * own.
     */
    public DB2GlobalSchemaInstaller (DB2GlobalSchemaInfoImpl p_dbInfo, ProgressAnnouncer p_announcer)
    {
        super (p_dbInfo, p_announcer);
    }


    /**
     * Only the maps reassigned below are emptied. Maps not touched here, such as
     * m_insertBridelinRows, keep whatever the superclass put in them.
     */
    protected void createBridelinHashtables()
    {
	// The superclass runs first so that the reassignments below replace its maps instead of being
	// overwritten by them.
	super.createBridelinHashtables();

        m_createBridelinConstraints = new Hashtable<String,String>();

        m_createBridelinTables = new Hashtable<String,String>();
        m_createBridelinIndexes = new Hashtable<String,String>();

        m_dropBridelinPackageHeaders = new Hashtable<String,String>();
        m_dropBridelinPackageBodies = new Hashtable<String,String>();
        m_createBridelinPackageHeaders = new Hashtable<String,String>();
        m_createBridelinPackageBodies = new Hashtable<String,String>();
    }


    /**
     * Builds the insert statement for a row of XY_LANGUAGES with the given locale.
     */
    protected String getLangInsertSql (String l_locale)
    {
        // The locale is placed inside single quotes exactly as given, so en_US yields VALUES
        // ('en_US', ...). Both audit user columns are set to UNKNOWN.
        return new StringBuffer().append("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY) VALUES ('").append(l_locale).append("',TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'),'UNKNOWN',TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'),'UNKNOWN')").toString();
    }

    /**
     * Built-in Java zones record only the Java version, with JAVA_BUILT_IN set to 'Y', and leave
     * RAW_OFFSET and USES_DST out of the insert. Other zones write the raw offset unquoted,
     * exactly as passed, and then 'N' and the DST flag as Y or N.
     */
    protected void addTimezone (String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String p_javaVersion)
    {
        String l_insertString = null;
        if (p_javaBuiltIn)
        {
            l_insertString = new StringBuffer()
                                 .append ("INSERT INTO XY_TIMEZONES  (TIMEZONE_ID, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE,  LAST_UPDATED_BY, JAVA_BUILT_IN, JAVA_VERSION) VALUES ('")
                                 .append (p_timezone).append ("', TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'), ")
                                 .append ("'system', TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'), 'system', 'Y', '")
                                 .append (p_javaVersion).append ("')")
                                 .toString();
        }

        else
        {
            // For a zone with raw offset 3600000 that uses DST, the values end with 3600000, 'N',
            // the quoted Java version, then 'Y'.
            l_insertString = new StringBuffer()
                                 .append ("INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE,  LAST_UPDATED_BY, RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION,  USES_DST) VALUES ('")
                                 .append (p_timezone).append ("', TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'), ")
                                 .append ("'system', TO_DATE('2000-01-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'), 'system', ")
                                 .append (p_rawOffset).append (", 'N', '")
                                 .append (p_javaVersion).append ("', '")
                                 .append (  p_usesDST ? "Y":"N" ).append ("')")
                                 .toString();
        }

        // The key is the table name, a slash and the zone id, as in XY_TIMEZONES/Europe/Paris.
        // Adding the same zone again replaces the earlier statement instead of queuing a second
        // row.
        m_insertBridelinRows.put (new StringBuffer().append ("XY_TIMEZONES").append ("/").append (p_timezone).toString(), l_insertString);
    }

    /**
     * Registers this class's revision header with ClassVersionCache when the class is initialised,
     * and keeps the returned value in this field.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/installers/DB2GlobalSchemaInstaller.java,v 1.3 2004/08/03 00:21:52 builder Exp $");
}
