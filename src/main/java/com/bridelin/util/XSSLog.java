package com.bridelin.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.output.XSSLogger;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class XSSLog implements ParameterChangeWatcher
{
    private XSSLogger m_XSSLogger = XSSLogger.getInstance();

    /**
     * Posts a tagged message to the appropriate output
     * based on the type passed in.
     * @param p_iType int specifying type (e.g., error, info, etc...)
     * @param p_strLoc tag for method name etc...
     * @param p_strMsg text to be sent to output buffer
     */
    public static void log ( int p_iType, String p_strLoc, String p_strMsg )
    {
        // No filtering happens here: isEnabled is not consulted, so every call reaches the logger.
        logMsg ( getTypeString(p_iType), p_strLoc, p_strMsg);
    }

    /**
     * Posts a tagged message made of two parts to the appropriate output
     * based on the type passed in.
     * @param p_iType int specifying type (e.g., error, info, etc...)
     * @param p_strLoc tag for method name etc...
     * @param p_strMsg1 first text to be sent to output buffer
     * @param p_strMsg2 second text to be sent to output buffer
     */
    public static void log ( int p_iType, String p_strLoc, String p_strMsg1, String p_strMsg2 )
    {
        // Both parts go to the logger together as a single String[] message object.
        logMsg ( getTypeString(p_iType), p_strLoc, new String[] { p_strMsg1, p_strMsg2 });
    }

    /**
     * Posts a tagged message to the appropriate output and exception
     * based on the type passed in.
     * @param p_iType int specifying type (e.g., error, info, etc...)
     * @param p_strLoc tag for method name etc...
     * @param p_e exception to be logged
     */
    public static void logException ( int p_iType, String p_strLoc, Throwable p_e )
    {
        // An empty message is passed so that the exception alone determines what is logged.
        logException ( p_iType, p_strLoc, "", p_e );
    }

    /**
     * Posts a tagged message to the appropriate output and exception
     * based on the tag & type and error level.
     * @param p_strMsg text to be sent to output buffer
     * @param p_e exception to be logged
     */
    public static void logException ( int p_type, String p_strLoc, String p_strMsg, Throwable p_e )
    {
        String l_stackTrace = null;
        BridelinException l_xe = null;
        // With a null exception nothing is logged at all, not even p_strMsg.
        if ( p_e != null )
        {
            // check to see if this error level requires a stacktrace to be logged (p_type)
            if (printStackTraceForType (p_type))
            {
                // check to see if this is a Bridelin exception (preferred)
                if ( p_e instanceof BridelinException )
                {
                    l_xe = (BridelinException)p_e;
                }

                // A non-Bridelin exception carries no logged flag, so its stack trace is written
                // every time its type qualifies.
                if ( l_xe == null )
                {
                    // we're dealing with 'raw' exception
                    // log it with full stack trace
                    l_stackTrace = StringUtil.getExceptionStackTrace(p_e);
                }
                else
                {
                    // we're dealing with a Bridelin exception
                    if (!l_xe.getLogged())
                    {
                        // exception has not previously been logged
                        l_stackTrace = l_xe.getStackTraceAsString();
                        // A BridelinException's stack trace is logged only the first time. Later
                        // logException calls with the same exception log just the message.
                        l_xe.setLogged(true);
                    }
                }
            }
            // No stack trace is logged when the type does not qualify, or when a BridelinException
            // was already logged.
            if (l_stackTrace != null) // only log stack trace if needed
            {
                log ( p_type, p_strLoc, p_strMsg, l_stackTrace );
            }
            else
            {
                log (p_type, p_strLoc, p_strMsg );
            }
        }
    }

    /**
     * Takes an array of strings in the form <code>[name1]=[true|false], [name2]=[true|false]</code>
     * Returns a hashtable with <code>String</code>s as keys and <code>Boolean</code>s as values.
     * One pair (e.g. <code>[name1]=[true|false]</code>) of the string array generates one entry in the Hashtable
     */
    public static Hashtable parseCustomLogListToHashtable ( String[] p_list )
    {
        Hashtable l_hashtable = new Hashtable();
        // An empty array yields an empty table. A null array throws NullPointerException.
        for (int i=0; i < p_list.length; i++)
        {
            // Each entry must contain a name and a value separated by "=". An entry with no "=" or
            // an empty entry makes the second nextToken throw NoSuchElementException. Anything
            // after a second "=" is ignored.
            StringTokenizer l_pairTokens = new StringTokenizer(p_list[i],"=");
            String l_name = l_pairTokens.nextToken();
            String l_booleanString = l_pairTokens.nextToken();
            // Only the exact lowercase "true" gives TRUE. For example {"a.B=true", "a.C=yes",
            // "a.D=TRUE"} maps B to TRUE, and C and D to FALSE.
            Boolean l_booleanObject = new Boolean(l_booleanString.equals("true"));
            // A repeated name overwrites the earlier entry, so the last occurrence in the array
            // wins.
            l_hashtable.put(l_name,l_booleanObject);
        }
        return l_hashtable;
    }

    /**
     * Answers whether messages of the given type are currently logged
     * @param p_iType int specifying type (e.g., error, info, etc...)
     */
    public static boolean isEnabled ( int p_iType )
    {
        // Error types are always on. Each trace type follows its own flag. Every info type shares
        // the single m_bInfo flag. Unknown values return false.
        switch (p_iType)
        {
            // These are ALWAYS enabled
            case LOCK_ERROR:
            case EVENT_ERROR:
            case PROPERTY_ERROR:
            case STORAGE_ERROR:
            case JDBC_CONN_POOL_ERROR:
            case FILE_SYS_ENTRY_ERROR:
            case CUSTOM_ERROR:
            case BRIDELIN_USER_ERROR:
            case BRIDELIN_SESSION_ERROR:
            case WEBDAV_ERROR:
            case SQL_REQ_ERROR:
            case ADMIN_ERROR:
            case NOTIFICATION_ERROR:
            case VIRUSSCAN_ERROR:
            case ERROR:
            case DASL_ERROR:
                return true;

            // trace types are enabled depending upon
            // whether or not the corresponding parameter is On or Off.
            case LOCK_TRACE:
                return m_bLockTrace;
            case EVENT_TRACE:
                return m_bEventTrace;
            case PROPERTY_TRACE:
                return m_bPropertyTrace;
            case STORAGE_TRACE:
                return m_bStorageTrace;
            case JDBC_CONN_POOL_TRACE:
                return m_bJdbcConnPoolTrace;
            case FILE_SYS_ENTRY_TRACE:
                return m_bFileSysEntryTrace;
            case CUSTOM_TRACE:
                return false; // we don't trace this yet
            case BRIDELIN_USER_TRACE:
                return m_bBridelinUserTrace;
            case BRIDELIN_SESSION_TRACE:
                return m_bBridelinSessionTrace;
            case WEBDAV_TRACE:
                return m_bWebDavTrace;
            case SQL_REQ_TRACE:
                return m_bSqlReqTrace;
            case ADMIN_TRACE:
                return m_bAdminTrace;
            case MISC_TRACE:
                return m_bMiscTrace;
            case DASL_TRACE: // for now, we don't do any tracing for DASL
                return false;
            case NOTIFICATION_TRACE:
                return m_bNotificationTrace;
            case VIRUSSCAN_TRACE:
                return m_bVirusScanTrace;
            // All info types follow the single info parameter
            case LOCK_INFO:
            case EVENT_INFO:
            case PROPERTY_INFO:
            case STORAGE_INFO:
            case JDBC_CONN_POOL_INFO:
            case FILE_SYS_ENTRY_INFO:
            case CUSTOM_INFO:
            case BRIDELIN_USER_INFO: 
            case BRIDELIN_SESSION_INFO:
            case WEBDAV_INFO:
            case SQL_REQ_INFO:
            case ADMIN_INFO:
            case NOTIFICATION_INFO:
            case VIRUSSCAN_INFO:
            case INFO:
            case DASL_INFO:
                return m_bInfo;
            default:
                return false;
        }
    }



    /**
     * Returns the single instance of this class
     * @return the singleton instance
     */
    public static XSSLog getInstance()
    {
        // Need this to handle the static initialization dependency
        // if we use this class in RCS
        if ( m_singleton == null )
        {
            // m_singleton is still null only while this class's static initialisation is in
            // progress. This happens when code reached from that initialisation calls back into
            // getInstance.
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }

    /**
     * Parameters are matched by identity (==), not by name. Synchronised so that concurrent
     * notifications do not interleave their flag updates or custom-log reloads.
     */
    public synchronized void parameterHasChanged (ParameterImpl p_parm, String p_formerValue )
    {
        boolean l_reloadCustomLogging = false;
        // See if we were notified of CUSTOM_LOG_CLASSES/DEFAULT_CUSTOM_LOG_TRACE_ONS
        if ( p_parm == ParameterMaster.CUSTOM_LOG_CLASSES ||
             p_parm == ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS )
        {
            l_reloadCustomLogging = true;
        }
        else
        {
            // Any parameter other than the three custom-log ones reloads every trace/info flag
            // from the current server group. Even an unrelated change refreshes them all.
            ServerGroupImpl l_sg = (ServerGroupImpl) ServerGroup.getCurrentServerGroup();
            if ( p_parm == l_sg.CUSTOM_LOG_TRACE_ONS )
            {
                l_reloadCustomLogging = true;
                // Only the server-group list is cached in m_customLogTraceOns. The two
                // ParameterMaster lists are always read fresh at reload time.
                m_customLogTraceOns = l_sg.CUSTOM_LOG_TRACE_ONS.getArrayValue();
            }
            else
            {
                m_bInfo = l_sg.LOG_INFO.getBooleanValue();
                m_bSqlReqTrace = l_sg.LOG_SQL_TRACE.getBooleanValue();
                m_bLockTrace = l_sg.LOG_LOCK_TRACE.getBooleanValue();
                m_bEventTrace = l_sg.LOG_EVENT_TRACE.getBooleanValue();
                m_bPropertyTrace = l_sg.LOG_PROPERTY_TRACE.getBooleanValue();
                m_bStorageTrace = l_sg.LOG_STORAGE_TRACE.getBooleanValue();
                m_bJdbcConnPoolTrace = l_sg.LOG_CONNECTION_POOL_TRACE.getBooleanValue();
                m_bFileSysEntryTrace = l_sg.LOG_FILESYSTEM_ENTRY_TRACE.getBooleanValue();
                m_bBridelinUserTrace = l_sg.LOG_BRIDELIN_USER_TRACE.getBooleanValue();
                m_bBridelinSessionTrace = l_sg.LOG_BRIDELIN_SESSION_TRACE.getBooleanValue();
                m_bWebDavTrace = l_sg.LOG_WEBDAV_TRACE.getBooleanValue();
                m_bMiscTrace = l_sg.LOG_MISC_TRACE.getBooleanValue();
                m_bAdminTrace = l_sg.LOG_ADMIN_TRACE.getBooleanValue();
                m_bVirusScanTrace = l_sg.LOG_VIRUSSCAN_TRACE.getBooleanValue();
                m_bNotificationTrace = l_sg.LOG_SUBSCRIPTIONS_TRACE.getBooleanValue();
            }
        }
        if (l_reloadCustomLogging)
        {
            // When a ParameterMaster list changed, this reuses the last cached server-group list
            // rather than re-reading it.
            parseCustomLogTraceOns ( ParameterMaster.CUSTOM_LOG_CLASSES.getArrayValue(), ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.getArrayValue(), m_customLogTraceOns );
        }
    }

    /**
     * Constructor
     */
    private XSSLog()
    {
        // The m_XSSLogger field initialiser has already run before this constructor body, so the
        // shared logger is available here.
        if ( ! m_XSSLogger.isRunning() )
        {
            m_XSSLogger.startRunning();
        }
        parseCustomLogTraceOns ( ParameterMaster.CUSTOM_LOG_CLASSES.getArrayValue(), ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.getArrayValue(), m_customLogTraceOns );
    }

    /**
     * Posts a message to the output buffer for processing.
     * @param p_mesg text to be sent to output buffer
     */
    private static void logMsg ( String p_strType, String p_strLoc, Object p_mesg)
    {
        XSSLogger l_logger = (m_singleton != null) ? m_singleton.m_XSSLogger : XSSLogger.getInstance();
        l_logger.log( p_strType, p_strLoc, p_mesg);
    }

    /**
     * Turns on logging for specific objects as specified by the
     * CUSTOM_LOG_CLASSES and CUSTOM_LOG_TRACE_ONS parameters.
     * The classes contain a special static variable m_bTraceOn which
     * is switched on if any of the classes' methods will contain logging statements.
     */
    private static void parseCustomLogTraceOns ( String[] p_classes,
                                                 String[] p_defaultCustomLogTraceOns,
                                                 String[] p_customLogTraceOns )
    {
        // A hashtable of classes to be switched on will be combined from two sources:
        // the default parameter list; and the specific list of classes set in the ServerGroup
        Hashtable l_defaultValues = parseCustomLogListToHashtable ( p_defaultCustomLogTraceOns );
        // Server-group settings are parsed separately so they can override the defaults in the
        // next step.
        Hashtable l_values = parseCustomLogListToHashtable ( p_customLogTraceOns );
        Hashtable l_sgValues = combineCustomLogHashtables ( l_defaultValues, l_values );

        // Problems are collected rather than thrown, so one bad class name does not stop the
        // remaining classes from being configured.
        Vector l_badClassesList = new Vector();
        for (int i=0; i<p_classes.length; i++)
        {
            // try to find the public static field m_bTraceOn in each class
            try
            {
                // check to see if the class exists in classpath
                String l_className = p_classes[i].trim();
                // Class.forName also initialises the class, so its static initialisers run here if
                // they have not already.
                Class l_logClass = Class.forName(l_className);
                // getField finds only public fields. setBoolean(null, ...) below writes the field
                // as a static boolean.
                Field l_traceOnField = l_logClass.getField("m_bTraceOn");
                // The lookup uses the trimmed class entry, the same name given to Class.forName.
                Boolean l_booleanObject = (Boolean) l_sgValues.get(l_className);
                // A class listed in p_classes but absent from both trace-on lists keeps whatever
                // m_bTraceOn value it already had.
                if(l_booleanObject != null)
                {
                    l_traceOnField.setBoolean(null,l_booleanObject.booleanValue());
                }
            }
            catch (ClassNotFoundException p_cnfe)
            {
                // class is not in system
                l_badClassesList.add(p_classes[i]+" could not be found in the classpath.");
            }
            catch (NoSuchFieldException p_nsfe)
            {
                // class does not have variable m_bTraceOn
                l_badClassesList.add(p_classes[i]+" is not a valid CustomLog class.");
            }
            catch (IllegalAccessException p_iae)
            {
                // or this is just an invalid class to set
                l_badClassesList.add(p_classes[i]+" is not a valid CustomLog class.");
            }
        }
        // Log any bad classes if they were found
        if(l_badClassesList.isEmpty())
            return;
        // All problems are reported as one ADMIN_INFO entry. For two bad classes the text is the
        // header, a blank line, then one line per problem.
        final String l_classesMessage = "Some logging parameters could not be interpreted.";
        String l_internalExceptionString = "The following problems occurred:";
        l_internalExceptionString += System.getProperty("line.separator");
        for (int i=0; i<l_badClassesList.size(); i++)
        {
            if (i>=0)
            {
                l_internalExceptionString += System.getProperty("line.separator");
                String l_badClassComment = (String) l_badClassesList.elementAt(i);
                l_internalExceptionString += l_badClassComment;
            }
        }

        log ( ADMIN_INFO, "XSSLog:369", l_classesMessage, l_internalExceptionString );
    }

    /**
     * Returns a hashtable that contains the overall default logging settings hashtable
     * combined with the logging settings based on other values (i.e. on the server group page)
     * @param p_defaultVals - hashtable with default settings through the DEFAULT_CUSTOM_LOG_TRACE_ONS parameter
     * @param p_otherVals - hashtable with settings that override the defaults
     */
    private static Hashtable combineCustomLogHashtables ( Hashtable p_defaultVals, Hashtable p_otherVals )
    {
        // This modifies and returns p_defaultVals itself; no new table is built. A default of
        // a.B=false combined with a.B=true gives a.B=TRUE.
        Enumeration l_others = p_otherVals.keys();
        while (l_others.hasMoreElements())
        {
            String l_className = (String) l_others.nextElement();
            Boolean l_value = (Boolean) p_otherVals.get(l_className);
            if(l_value != null)
            {
                p_defaultVals.put(l_className,l_value);
            }
        }
        return p_defaultVals;

    }

    /**
     * Determines if the error level that belongs to the message requires
     * printing of the exception with stack trace.
     * @param p_type Integer of error level type as defined
     * @return boolean whether the stack trace should be printed
     */
    private static boolean printStackTraceForType (int p_type)
    {
        // default to print for ALL ERRORS
        if (isError(p_type))
        {
            return true;
        }
        // The subsystem info types decide stack traces by that subsystem's trace flag, not by
        // m_bInfo.
        if (isTrace(p_type))
        {
            return isEnabled(p_type);// if it's not On do not log stack trace
        }
        else if (p_type == LOCK_INFO)
        {
            return m_bLockTrace;
        }
        else if (p_type == EVENT_INFO)
        {
            return m_bEventTrace;
        }
        else if (p_type == PROPERTY_INFO)
        {
            return m_bPropertyTrace;
        }
        else if (p_type == STORAGE_INFO)
        {
            return m_bStorageTrace;
        }
        else if (p_type == JDBC_CONN_POOL_INFO)
        {
            return m_bJdbcConnPoolTrace;
        }
        else if (p_type == FILE_SYS_ENTRY_INFO)
        {
            return m_bFileSysEntryTrace;
        }
        else if (p_type == BRIDELIN_USER_INFO)
        {
            return m_bBridelinUserTrace;
        }
        else if (p_type == BRIDELIN_SESSION_INFO)
        {
            return m_bBridelinSessionTrace;
        }
        else if (p_type == WEBDAV_INFO)
        {
            return m_bWebDavTrace;
        }
        else if (p_type == SQL_REQ_INFO)
        {
            return m_bSqlReqTrace;
        }
        else if (p_type == ADMIN_INFO)
        {
            return m_bAdminTrace;
        }
        else if (p_type == NOTIFICATION_INFO)
        {
            return m_bNotificationTrace;
        }
        else if (p_type == VIRUSSCAN_INFO)
        {
            return m_bVirusScanTrace;
        }
        else
        {
            // Reached by INFO, CUSTOM_INFO, DASL_INFO and unknown types, which never print a stack
            // trace.
            return false; // only trace REGISTERED subsystems
        }

    }

    private static boolean isTrace(int p_type)
    {
        return m_traceLookup.containsKey(p_type);
    }

    private static boolean isInfo( int p_type)
    {
        return m_infoLookup.containsKey(p_type);
    }

    private static boolean isError( int p_type)
    {
        return m_errorLookup.containsKey(p_type);
    }

    /**
     * Convenience method that looks up the type string (e.g. Trace, Info, Error) to print out
     * and places it in front of logged message
     * @param p_type int based on the constants defined in XSSLog
     */
    private static String getTypeString(int p_type)
    {
        // The three tables have disjoint keys, so the order of these checks does not change the
        // result.
        if( isTrace(p_type) )
        {
            return (String)m_traceLookup.get(p_type);
        }
        else if ( isInfo(p_type) )
        {
            return (String)m_infoLookup.get(p_type);
        }
        else if (isError(p_type))
        {
            return (String)m_errorLookup.get(p_type);
        }
        else
        {
            // An unregistered type is still logged, with an empty type tag.
            return ""; // error, begin with an empty tag
        }
    }

    /**
     * Builds the table of String labels applied to trace logs
     * @return the trace type labels keyed by type definition number
     */
    private static IntHashtable loadTraceHash()
    {
        // Sixteen labels are added to each table, matching the initial capacity.
        IntHashtable l_hash = new IntHashtable(16);
        l_hash.put(LOCK_TRACE,  "Trace Lock");
        l_hash.put(EVENT_TRACE, "Trace Event");
        l_hash.put(PROPERTY_TRACE, "Trace Property");
        l_hash.put(STORAGE_TRACE, "Trace ExternStore");
        l_hash.put(JDBC_CONN_POOL_TRACE, "Trace JdbcConnPool");
        l_hash.put(FILE_SYS_ENTRY_TRACE, "Trace FileSysEntry");
        l_hash.put(CUSTOM_TRACE,"Trace");
        l_hash.put(BRIDELIN_USER_TRACE,"Trace BridelinUser");
        l_hash.put(BRIDELIN_SESSION_TRACE, "Trace BridelinSession");
        l_hash.put(WEBDAV_TRACE, "Trace WebDav");
        l_hash.put(SQL_REQ_TRACE, "Trace SqlReq");
        l_hash.put(ADMIN_TRACE, "Trace BridelinAdmin");
        l_hash.put( MISC_TRACE, "Trace Misc" );
        l_hash.put( DASL_TRACE, "Trace DASL" );
        l_hash.put(NOTIFICATION_TRACE, "Trace Notification");
        l_hash.put(VIRUSSCAN_TRACE, "Trace VirusScan");

        return l_hash;
    }
	/**
	 * Builds the table of String labels applied to info logs
	 * @return the info type labels keyed by type definition number
	 */
    private static IntHashtable loadInfoHash()
    {
        IntHashtable l_hash = new IntHashtable(16);
        l_hash.put(INFO, "Info");
        l_hash.put(LOCK_INFO, "Info Lock");
        l_hash.put(EVENT_INFO, "Info Event");
        l_hash.put(PROPERTY_INFO, "Info Property");
        l_hash.put(STORAGE_INFO, "Info ExternStore");
        l_hash.put(JDBC_CONN_POOL_INFO, "Info JdbcConnPool");
        l_hash.put(FILE_SYS_ENTRY_INFO, "Info FileSysEntry");
        l_hash.put(CUSTOM_INFO, "Info");
        l_hash.put(BRIDELIN_USER_INFO, "Info BridelinUser");
        l_hash.put(BRIDELIN_SESSION_INFO, "Info BridelinSession");
        l_hash.put(WEBDAV_INFO, "Info WebDav");
        l_hash.put(SQL_REQ_INFO, "Info SqlReq");
        l_hash.put(ADMIN_INFO, "Info BridelinAdmin");
        l_hash.put(DASL_INFO, "Info DASL");
        l_hash.put(NOTIFICATION_INFO, "Info Notification");
        l_hash.put(VIRUSSCAN_INFO, "Info VirusScan");
        return l_hash;
    }

	/**
	 * Builds the table of String labels applied to error logs
	 * @return the error type labels keyed by type definition number
	 */

    private static IntHashtable loadErrorHash()
    {
        IntHashtable l_hash = new IntHashtable(16);
        l_hash.put(ERROR, "Error");
        l_hash.put(LOCK_ERROR, "Error Lock");
        l_hash.put(EVENT_ERROR, "Error Event");
        l_hash.put(PROPERTY_ERROR, "Error Property");
        l_hash.put(STORAGE_ERROR, "Error ExternStore");
        l_hash.put(JDBC_CONN_POOL_ERROR, "Error JdbcConnPool");
        l_hash.put(FILE_SYS_ENTRY_ERROR, "Error FileSysEntry");
        l_hash.put(CUSTOM_ERROR,"Error");
        l_hash.put(BRIDELIN_USER_ERROR, "Error BridelinUser");
        l_hash.put(BRIDELIN_SESSION_ERROR, "Error BridelinSession");
        l_hash.put(WEBDAV_ERROR, "Error WebDav");
        l_hash.put(SQL_REQ_ERROR, "Error SqlReq");
        l_hash.put(ADMIN_ERROR, "Error BridelinAdmin");
        l_hash.put(DASL_ERROR, "Error DASL");
        l_hash.put(NOTIFICATION_ERROR, "Error Notification");
        l_hash.put(VIRUSSCAN_ERROR, "Error VirusScan");

        return l_hash;
    }

    /**
     * These must be initialised before m_singleton, which is declared further down.
     */
    private static IntHashtable m_traceLookup = loadTraceHash();
    private static IntHashtable m_infoLookup = loadInfoHash();
    private static IntHashtable m_errorLookup = loadErrorHash();

    /////////////////////////// START LOGGER CONSTANTS ////////////////////////////////

    //==========================================//
    //** Type Definition for Entire Application */
    //==========================================//
    public static final int ERROR = 0;
    /**
     * Every type value must be unique across all groups. isEnabled switches on them, and the three
     * lookup tables are keyed by them.
     */
    public static final int INFO = 1;

    //==============================================//
    //** Type Definition for LockManager Logging ***/
    //==============================================//
    public static final int LOCK_TRACE = 2;
    public static final int LOCK_INFO = 3;
    public static final int LOCK_ERROR = 4;

    //==================================================//
    //** Type Definition for EventManager Logging  */
    //==================================================//
    public static final int EVENT_TRACE = 5;
    public static final int EVENT_INFO = 6;
    public static final int EVENT_ERROR = 7;

    //==================================================//
    //** Type Definition for PropertyManager Logging  */
    //==================================================//
    public static final int PROPERTY_TRACE = 8;
    public static final int PROPERTY_INFO = 9;
    public static final int PROPERTY_ERROR = 10;

    //=======================================================//
    //** Type Definition for ExternalStorageEngine Logging  */
    //=======================================================//
    public static final int STORAGE_TRACE = 11;
    public static final int STORAGE_INFO = 12;
    public static final int STORAGE_ERROR = 13;

    //================================================//
    //** Type Definition for JDBC Connection Pooling  */
    //================================================//
    public static final int JDBC_CONN_POOL_TRACE = 14;
    public static final int JDBC_CONN_POOL_INFO = 15;
    public static final int JDBC_CONN_POOL_ERROR = 16;

    //=====================================================//
    //** Type Definition for FileSystemEntryService Logging  */
    //=====================================================//
    public static final int FILE_SYS_ENTRY_TRACE = 17;
    public static final int FILE_SYS_ENTRY_INFO = 18;
    public static final int FILE_SYS_ENTRY_ERROR = 19;

    // NOTE: an extension of this role is possibly warranted
    // to subdivide the logging for the generic categories.
    // to implement use technique in loadTraceHash() & loadInfoHash()

    //===================================//
    //** Generic log entry for limit usage */
    //===================================//
    public static final int CUSTOM_TRACE = 20;
    public static final int CUSTOM_INFO = 21;
    public static final int CUSTOM_ERROR = 22;

    //===================================//
    //** Type Definition for BridelinUser   */
    //===================================//
    public static final int BRIDELIN_USER_TRACE = 23;
    public static final int BRIDELIN_USER_INFO = 24;
    public static final int BRIDELIN_USER_ERROR = 25;
    //===================================//
    //** Type Definition for BridelinSession   */
    //===================================//
    public static final int BRIDELIN_SESSION_TRACE = 26;
    public static final int BRIDELIN_SESSION_INFO = 27;
    public static final int BRIDELIN_SESSION_ERROR = 28;

    //===================================//
    //** Type Definition for WebDAV   */
    //===================================//
    public static final int WEBDAV_TRACE = 29;
    public static final int WEBDAV_INFO = 30;
    public static final int WEBDAV_ERROR = 31;

    //===================================//
    //** Type Definition for SqlReq   */
    //===================================//
    public static final int SQL_REQ_TRACE = 32;
    public static final int SQL_REQ_INFO = 33;
    public static final int SQL_REQ_ERROR = 34;

    //===================================//
    //** Type Definition for BridelinAdmin   */
    //===================================//
    public static final int ADMIN_TRACE = 35;
    public static final int ADMIN_INFO = 36;
    public static final int ADMIN_ERROR = 37;

    //===================================//
    //** Type Definition for Misc and DASL */
    //===================================//
    public static final int MISC_TRACE = 38;
    /**
     * MISC has only a trace type. DASL has all three, but its trace is always reported as
     * disabled.
     */
    public static final int DASL_TRACE = 39;
    public static final int DASL_INFO = 40;
    public static final int DASL_ERROR = 41;

    //===================================//
    //** Type Definition for Notification */
    //===================================//
    public static final int NOTIFICATION_TRACE = 42;
    public static final int NOTIFICATION_INFO = 43;
    public static final int NOTIFICATION_ERROR = 44;

    //===================================//
    //** Type Definition for Virus Scan   */
    //===================================//
    public static final int VIRUSSCAN_TRACE = 45;
    public static final int VIRUSSCAN_INFO = 46;
    public static final int VIRUSSCAN_ERROR = 47;

    /**
     * These all start false. Within this class only parameterHasChanged assigns them.
     */
    public static boolean m_bInfo = false;
    public static boolean m_bSqlReqTrace = false;

    // when an info log is turned on for one of the
    // subsystems, these MUST also be turned on
    public static boolean m_bLockTrace = false;
    public static boolean m_bEventTrace = false;
    public static boolean m_bPropertyTrace = false;
    public static boolean m_bStorageTrace = false;
    public static boolean m_bJdbcConnPoolTrace = false;
    public static boolean m_bFileSysEntryTrace = false;

    public static boolean m_bBridelinUserTrace = false;
    public static boolean m_bBridelinSessionTrace = false;
    public static boolean m_bWebDavTrace = false;
    public static boolean m_bMiscTrace = false;
    public static boolean m_bAdminTrace = false;
    public static boolean m_bNotificationTrace = false;
    public static boolean m_bVirusScanTrace = false;

    // parameters detailing custom classes/methods to log
    private static String[] m_customLogTraceOns = ParameterData.getDefaultStringArrayValue(Parameters.CUSTOM_LOG_TRACE_ONS);

    /////////////////////////// END LOGGER CONSTANTS //////////////////////////////////
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/XSSLog.java,v 42.5 2004/05/25 22:08:17 devuser Exp $");
    /**
     * Static fields are initialised in textual order, so the singleton must be created after the
     * three lookup tables and m_customLogTraceOns. The constructor reads m_customLogTraceOns, and
     * logging resolves type strings through the tables.
     */
    private static XSSLog m_singleton = new XSSLog();

    static {
        // Watchers are registered only after m_singleton has been assigned, so the instance passed
        // here is never null.
        ParameterMaster.CUSTOM_LOG_CLASSES.registerParameterChangeWatcher(m_singleton);
        ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.registerParameterChangeWatcher(m_singleton);
    }
}
