/*
 * Adapts the generic global schema installer to SQL Server. It empties seven schema-object
 * statement tables that the base class fills, and it supplies SQL Server INSERT text for language
 * and timezone rows. getLangInsertSql returns one statement per locale. addTimezone builds one
 * statement and stores it in m_insertBridelinRows under XY_TIMEZONES/ plus the timezone id, so a
 * repeated id replaces the earlier statement.
 */
package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.MSSQLGlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;

import java.util.Hashtable;

public class MSSQLGlobalSchemaInstaller extends GlobalSchemaInstaller
{
    public MSSQLGlobalSchemaInstaller(MSSQLGlobalSchemaInfoImpl p_dbInfo,
                                ProgressAnnouncer p_announcer)
    {
        super(p_dbInfo, p_announcer);
    }

    /**
     * super runs first, then these tables are swapped for empty ones, so nothing of these kinds is
     * created here. Other tables, such as m_insertBridelinRows, keep their base content.
     */
    protected void createBridelinHashtables()
    {
        super.createBridelinHashtables();

        m_createBridelinConstraints = new Hashtable<String, String>();            
        m_createBridelinTables = new Hashtable<String, String>();
        m_createBridelinIndexes = new Hashtable<String, String>();
        m_dropBridelinPackageHeaders = new Hashtable<String, String>();
        m_dropBridelinPackageBodies = new Hashtable<String, String>();
        m_createBridelinPackageHeaders = new Hashtable<String, String>();
        m_createBridelinPackageBodies = new Hashtable<String, String>();
    }
    
    protected String getLangInsertSql(String l_locale)
    {

        // The locale is spliced into a quoted literal, and the audit columns get a fixed date plus
        // 'UNKNOWN'; locale en gives VALUES ('en', ...).
        return new StringBuffer()
        .append("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, " +
                "CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY) " +
                "VALUES ('")
        .append(l_locale)
        .append("','2000-01-01','UNKNOWN','2000-01-01','UNKNOWN')")
        .toString();

    }
    
    protected void addTimezone(String p_timezone, boolean p_javaBuiltIn,
                               String p_rawOffset, boolean p_usesDST, 
                               String p_javaVersion)
    {
        String l_insertString = null;

        // A built-in zone writes JAVA_BUILT_IN 'Y' and leaves out RAW_OFFSET and USES_DST, so
        // p_rawOffset and p_usesDST are ignored on that path.
        if(p_javaBuiltIn)
        {
            l_insertString = new StringBuffer()
                .append("INSERT INTO XY_TIMEZONES " +
                        " (TIMEZONE_ID, CREATION_DATE, CREATED_BY, " +
                        "LAST_UPDATE_DATE,  LAST_UPDATED_BY, JAVA_BUILT_IN, " + 
                        "JAVA_VERSION) VALUES ('")
                .append(p_timezone)
                .append("',  '2000-01-01', ")
                .append("'system',   '2000-01-01', 'system', 'Y', '")
                .append(p_javaVersion)
                .append("')")
                .toString();
        }
        else
        {
            // Here p_rawOffset is appended unquoted, so it must be numeric text. For example, an
            // offset of 3600000 with DST gives ..., 3600000, 'N', '<version>', 'Y').
            l_insertString = new StringBuffer()
                .append("INSERT INTO XY_TIMEZONES (TIMEZONE_ID, " +
                        "CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, " +
                        " LAST_UPDATED_BY, RAW_OFFSET, JAVA_BUILT_IN, " +
                        "JAVA_VERSION,  USES_DST) VALUES ('")
                .append(p_timezone)
                .append("',  '2000-01-01', ")
                .append("'system',  '2000-01-01', 'system', ")
                .append(p_rawOffset)
                .append(", 'N', '")
                .append(p_javaVersion)
                .append("', '")
                .append((p_usesDST? "Y" : "N"))
                .append("')")
                .toString();
        }

        // Hashtable.put overwrites any statement already stored for the same timezone id.
        m_insertBridelinRows.put(new StringBuffer().append("XY_TIMEZONES/")
                               .append(p_timezone).toString(), l_insertString);
    }





    /**
     * Registers this class's version header with ClassVersionCache when the class is initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/installers/MSSQLGlobalSchemaInstaller.java,v 1.2 2004/01/06 22:02:53 rsmith Exp $");
}
