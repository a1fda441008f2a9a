package com.bridelin.common.api;

import com.bridelin.common.ParameterMaster;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.StringArrayParameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.util.Hashtable;

/**
 * The trace switches of the custom log classes (parameter CUSTOM_LOG_CLASSES). Each switch is a
 * "&lt;class&gt;=true|false" entry: the global defaults in DEFAULT_CUSTOM_LOG_TRACE_ONS, a server
 * group's own values in its CUSTOM_LOG_TRACE_ONS.
 */
public class CustomLog
{
    private CustomLog() {}

    public static String[] getCustomLogClasses()
    {
        return Parameters.getCustomLogClasses();
    }

    /**
     * The server group's switch for the class, else the default one, else false.
     */
    public static boolean getCustomLogTraceOnValue(ServerGroup p_sg, String p_className, Context p_context) throws BridelinException
    {
        Boolean l_value = (Boolean) XSSLog.parseCustomLogListToHashtable(p_sg.getCustomLogTraceOns()).get(p_className);
        if (l_value == null)
        {
            l_value = (Boolean) XSSLog.parseCustomLogListToHashtable(ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.getArrayValue()).get(p_className);
        }
        return l_value != null && l_value.booleanValue();
    }

    /**
     * Sets the default switch of the class; true if it changed.
     */
    public static boolean setDefaultCustomLogTraceOnValue(Context p_context, String p_className, boolean p_on) throws BridelinException
    {
        return setEntry(ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS, p_className, p_on, false, p_context);
    }

    /**
     * Sets the server group's switch of the class, or lets the group inherit the defaults;
     * true if anything changed.
     */
    public static boolean setCustomLogTraceOnValue(ServerGroup p_sg, String p_className, boolean p_on, boolean p_inherit, Context p_context)
        throws BridelinException
    {
        StringArrayParameter l_param = ((ServerGroupImpl) p_sg).CUSTOM_LOG_TRACE_ONS;
        if (p_inherit)
        {
            if (l_param.isInherited())
                return false;
            l_param.setInherited(true, p_context);
            return true;
        }
        // a group that inherited gets its own values, so the switch is written even if it is the same
        return setEntry(l_param, p_className, p_on, l_param.isInherited(), p_context);
    }

    private static boolean setEntry(StringArrayParameter p_param, String p_className, boolean p_on, boolean p_force, Context p_context)
        throws BridelinException
    {
        String[] l_entries = p_param.getArrayValue();
        Hashtable l_table = XSSLog.parseCustomLogListToHashtable(l_entries);
        Boolean l_old = (Boolean) l_table.get(p_className);
        if (!p_force && l_old != null && l_old.booleanValue() == p_on)
            return false;
        StringBuffer l_value = new StringBuffer();
        for (int i = 0; i < l_entries.length; i++)
        {
            if (!l_entries[i].startsWith(p_className + "="))
                l_value.append(l_entries[i]).append(',');
        }
        l_value.append(p_className).append('=').append(p_on);
        p_param.setParameterValue(l_value.toString(), p_context);
        return true;
    }
}
