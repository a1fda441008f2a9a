/*
 * Applies the settings submitted from the permissions page to one file system entry.
 * modifyAccessControlEntry hands each row to readAndSetPermissions with that row's
 * request-parameter prefix. The rows are every principal ACE the entry already has,
 * AUTHENTICATED@PUBLIC, an optionally added user or group, and each principal listed in newaces.
 * readAndSetPermissions either removes the ACE or sets its read, write, delete and permission
 * flags, plus inherit flags on directories, decoding each form value through getValue, isChanged
 * and getFlag. Entries whose update failed are gathered into one set and returned as a translated
 * HTML message, or null when nothing failed.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.util.api.ServletUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * XSS UI - Class that manages submission translation of data for the permissions pages
 *
 */
public class AdminPermissionsHandler
{
    /**
     * The Yes or No part of each form value gives the flag (getFlag), and the Changed or Unchanged
     * part tells whether the row marked it changed (isChanged).
     */
    private static final String YES_CHANGED = "YesChanged";
    private static final String YES_UNCHANGED = "YesUnchanged";
    private static final String NO_CHANGED = "NoChanged";
    private static final String NO_UNCHANGED = "NoUnchanged";

    /**
     * Modify the access control entries according to the http parameter values provided by the http servlet request
     * @return null (if successful) or a message string listing the entries that failed
     */
    public static String modifyAccessControlEntry(HttpServletRequest p_req, Context p_context, FileSystemEntry p_entry)
        throws BridelinException, StorageServerException
    {
        // A set, so an entry reported by several ACE updates appears only once in the final
        // message.
        HashSet l_problemSet = new HashSet();
        FileSystemEntry[] l_problems = null;
        DirectoryAccessControlEntry[] l_directoryACE = null;
        AccessControlEntry[] l_accessControlEntries = p_entry.getPrincipalAccessControlEntries();
        boolean l_hasAuthAce = false;
        for (int i=0; i< l_accessControlEntries.length; i++){
            // Existing ACEs use their principal ID as the parameter prefix, so principal X's row
            // is read from X@RF, X@WF, X@RMV and so on.
            l_problems = readAndSetPermissions(p_req, l_accessControlEntries[i], l_accessControlEntries[i].getPrincipalID(), p_context, p_entry);
            for ( int ii=0; ii< l_problems.length; ii++)
                l_problemSet.add(l_problems[ii]);
            if (l_accessControlEntries[i].getPrincipalID().equals("AUTHENTICATED@PUBLIC"))
                l_hasAuthAce = true;
        }

        // When no principal ACE was AUTHENTICATED@PUBLIC, that row is still read, against the ACE
        // getAccessControlEntry returns for it; when the loop already handled it, this is skipped
        // so the row is not applied twice.
        if (l_hasAuthAce == false){
            // If the AUTHENTICATED@PUBLIC ACE is missing, then one needs to be added
            l_problems =
                readAndSetPermissions
                    (p_req,
                     p_entry.getAccessControlEntry
                     ("AUTHENTICATED@PUBLIC"),
                     "AUTHENTICATED@PUBLIC", p_context, p_entry);
            for ( int ii=0; ii< l_problems.length; ii++)
                l_problemSet.add(l_problems[ii]);
        }

        // Adding a user
        String l_ID;
        String l_vServer;
        // A new user row uses the fixed prefix newuser rather than the principal ID; an unknown
        // user aborts the call with AdminInputException after the existing ACEs above were already
        // updated.
        if ((l_ID = ServletUtil.getStringParameter(p_req, "adduser", null)) != null)
        {
            l_vServer = ServletUtil.getStringParameter(p_req, "newuservserver", null);
            Principal l_user = PrincipalManager.findUser(l_ID, l_vServer);
            if (l_user == null)
            {
                String[] l_params = new String[1];
                l_params[0] = l_ID;
                throw new AdminInputException ("AdminPermissionsHandler:101", "ADMINPERMISSIONSHANDLER_USER_NOT_FOUND_FORMAT", l_params, p_context);
            }
            String l_principalID = l_user.getPrincipalID();
            AccessControlEntry l_ace = p_entry.getAccessControlEntry(l_principalID);
            l_problems = readAndSetPermissions(p_req, l_ace, "newuser", p_context, p_entry);
            for ( int ii=0; ii< l_problems.length; ii++)
                l_problemSet.add(l_problems[ii]);
        }

        // Adding a group
        if ((l_ID = ServletUtil.getStringParameter(p_req, "addgroup", null)) != null)
        {
            l_vServer = ServletUtil.getStringParameter(p_req, "newgroupvserver", null);
            // Only the first group the unlimited search returns is used, even when several match;
            // a null or empty result aborts with AdminInputException.
            Group[] groups = (PrincipalManager.searchForGroups(l_ID, null, l_vServer, PrincipalManager.PRINCIPAL_SEARCH_UNLIMITED_RESULTS)).getGroups();
            if (groups == null || groups.length <= 0)
            {
                String[] l_params = new String[1];
                l_params[0] = l_ID;
                throw new AdminInputException ("AdminPermissionsHandler:125", "ADMINPERMISSIONSHANDLER_GROUP_NOT_FOUND_FORMAT", l_params, p_context);
            }
            String l_principalID = groups[0].getPrincipalID();
            AccessControlEntry l_ace = p_entry.getAccessControlEntry(l_principalID);
            l_problems = readAndSetPermissions(p_req, l_ace, "newgroup", p_context, p_entry);
            for ( int ii=0; ii< l_problems.length; ii++)
                l_problemSet.add(l_problems[ii]);
        }

        // Look for new ACEs listed in the request
        String l_newACEs;
        // newaces is a comma-separated list of principal IDs, each serving both as the ACE to
        // fetch and as the parameter prefix; StringTokenizer skips empty tokens, so "a,,b" yields
        // a and b.
        if ((l_newACEs = ServletUtil.getStringParameter(p_req, "newaces", null)) != null)
        {
            StringTokenizer tokens = new StringTokenizer(l_newACEs, ",");
            while (tokens.hasMoreTokens())
            {
                String l_principalID = tokens.nextToken();
                AccessControlEntry l_ace = p_entry.getAccessControlEntry(l_principalID);
                l_problems = readAndSetPermissions(p_req, l_ace, l_principalID, p_context, p_entry);
                for ( int ii=0; ii< l_problems.length; ii++)
                    l_problemSet.add(l_problems[ii]);
            }
        }

        // The cascade overwrite runs only for directories and only after every ACE change above
        // has been applied; any other cascade value, or none (read as cascadeNo), skips it.
        if (p_entry instanceof FileSystemDirectory)
        {
            if ((ServletUtil.getStringParameter(p_req, "cascade", "cascadeNo")).equals("cascadeOverwrite"))
            {
                FileSystemDirectory l_dir = (FileSystemDirectory)p_entry;
                l_dir.recursivePermissionsOverwrite();
            }
        }

        // Collect the entries whose permissions could not be set
        if (!l_problemSet.isEmpty()){
            l_problems = new FileSystemEntry[l_problemSet.size()];
            Iterator l_probIter = l_problemSet.iterator();
            int jj = 0;
            while (l_probIter.hasNext()){
                l_problems[jj++] = (FileSystemEntry)l_probIter.next();
            }
        }

        if ( (l_problems != null) && (l_problems.length != 0) ){ // Something to report on
            String l_formattingString = "";
            for (int jj=0; jj < l_problems.length; jj++)
                l_formattingString += new StringBuffer().append(" <br>").append(ServletUtil.makeHtmlSafe(l_problems[jj].getName())).toString();
            return(InternalAdminUtil.translateAdminString(p_req, "RECURSIVE_PERMISSIONS_FAILED_FORMAT",l_formattingString));
        }
        return(null);
    }

/////////////////////////////////////////////////////////////////////////////
/// privates
/////////////////////////////////////////////////////////////////////////////

    // Block instantiation - all methods are static
    private AdminPermissionsHandler()
    {
    }

    /**
     * Applies one form row to p_ace and returns the entries that could not be updated: empty on
     * success, a one-element array holding the entry when a BridelinException is caught, or for
     * directory flag updates whatever setAccessControlEntry reports. p_prefix only selects request
     * parameters; removal takes the principal ID from p_ace.
     */
    private static FileSystemEntry[] readAndSetPermissions
                    (HttpServletRequest p_req, AccessControlEntry p_ace,
                     String p_prefix, Context p_context,
                     FileSystemEntry p_entry)
    {

        // removing the ace
        boolean l_bRemove =
            ServletUtil.getStringParameter(p_req, new StringBuffer().append(p_prefix).append("@RMV").toString(), "F").equals("T");
        // Removal takes precedence: when prefix@RMV is "T" no flag parameters are read; any other
        // value, or none (default "F"), falls through to the flag update.
        if (l_bRemove)
        {
            if (p_entry instanceof FileSystemDirectory)
            {
                FileSystemDirectory l_dir = (FileSystemDirectory)p_entry;
                String l_cascade = ServletUtil.getStringParameter
                    (p_req, "cascade", "cascadeNo");
                boolean l_bCascade = !l_cascade.equals("cascadeNo");
                // Any cascade value other than cascadeNo deletes the principal's ACE recursively
                // and returns at once, so the plain delete below runs only when cascading is off.
                if (l_bCascade){
                    try{
                        l_dir.deleteAccessControlEntryRecursive(p_ace.getPrincipalID());
                        return (new FileSystemEntry[0]);
                    } catch (BridelinException p_xe) {
                        FileSystemEntry[] l_returns = new FileSystemEntry[1];
                        l_returns[0] = l_dir;
                        return l_returns;
                    }
                }
                try{
                    l_dir.deleteAccessControlEntry(p_ace.getPrincipalID());
                    return(new FileSystemEntry[0]);
                } catch (BridelinException p_xe) {
                    FileSystemEntry[] l_returns = new FileSystemEntry[1];
                    l_returns[0] = l_dir;
                    return l_returns;
                }
            }
            try {
                p_entry.deleteAccessControlEntry(p_ace.getPrincipalID());
                return(new FileSystemEntry[0]);
            } catch (BridelinException p_xe) {
                FileSystemEntry[] l_returns = new FileSystemEntry[1];
                l_returns[0] = p_entry;
                return l_returns;
            }
        }

        // regular ace
        if (p_entry instanceof FileSystemDirectory)
        {
            FileSystemDirectory l_dir = (FileSystemDirectory)p_entry;
            // For directories the ACE must be a DirectoryAccessControlEntry, or this cast throws
            // ClassCastException.
            DirectoryAccessControlEntry l_dace =
                (DirectoryAccessControlEntry)p_ace;
            String l_cascade = ServletUtil.getStringParameter(p_req, "cascade", "cascadeNo");
            boolean l_bCascade = !l_cascade.equals("cascadeNo");
            // With cascadeOverwrite every submitted flag is applied; otherwise only flags marked
            // Changed pass and the rest become null. Example: X@RF = "YesUnchanged" gives null
            // with cascade absent and TRUE with cascadeOverwrite.
            boolean l_bChanges = !l_cascade.equals("cascadeOverwrite");

            Boolean l_bRead =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                          (p_req, new StringBuffer().append(p_prefix).append("@RF").toString(), null));
            Boolean l_bWrite =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                              (p_req, new StringBuffer().append(p_prefix).append("@WF").toString(), null));
            Boolean l_bDelete =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                             (p_req, new StringBuffer().append(p_prefix).append("@DF").toString(), null));
            Boolean l_bPerms =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                             (p_req, new StringBuffer().append(p_prefix).append("@PF").toString(), null));

            // The CI parameters carry the inherit counterparts of the four flags and are read only
            // for directories.
            Boolean l_bReadInherit =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                            (p_req, new StringBuffer().append(p_prefix).append("@CIRF").toString(), null));
            Boolean l_bWriteInherit =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                            (p_req, new StringBuffer().append(p_prefix).append("@CIWF").toString(), null));
            Boolean l_bDeleteInherit =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                            (p_req, new StringBuffer().append(p_prefix).append("@CIDF").toString(), null));
            Boolean l_bPermsInherit =
                getValue(l_bChanges,
                         ServletUtil.getStringParameter
                            (p_req, new StringBuffer().append(p_prefix).append("@CIPF").toString(), null));

            try {
                return(l_dace.setAccessControlEntry
                    (l_bCascade, l_bRead, l_bWrite, l_bDelete, l_bPerms,
                     l_bReadInherit, l_bWriteInherit, l_bDeleteInherit,
                     l_bPermsInherit));
            } catch (BridelinException p_xe) {
                FileSystemEntry[] l_returns = new FileSystemEntry[1];
                l_returns[0] = l_dir;
                return l_returns;
            }
        }
        else
        {
            // Files have no cascade choice, so every submitted flag is applied whether marked
            // changed or not; a missing parameter still yields null.
            Boolean l_bRead = getValue(false, ServletUtil.getStringParameter
                (p_req, new StringBuffer().append(p_prefix).append("@RF").toString(), null));
            Boolean l_bWrite = getValue(false, ServletUtil.getStringParameter
                (p_req, new StringBuffer().append(p_prefix).append("@WF").toString(), null));
            Boolean l_bDelete = getValue(false, ServletUtil.getStringParameter
                (p_req, new StringBuffer().append(p_prefix).append("@DF").toString(), null));
            Boolean l_bPerms = getValue(false, ServletUtil.getStringParameter
                (p_req, new StringBuffer().append(p_prefix).append("@PF").toString(), null));
            try {
                p_ace.setAccessControlEntry
                    (l_bRead, l_bWrite, l_bDelete, l_bPerms);
                return(new FileSystemEntry[0]);
            } catch (BridelinException p_xe) {
                FileSystemEntry[] l_returns = new FileSystemEntry[1];
                l_returns[0] = p_entry;
                return l_returns;
            }
        }
    }

    /**
     * Null for a missing parameter, or when p_bOnlyChanged is set and the value is not a Changed
     * variant; otherwise the flag from getFlag.
     */
    private static Boolean getValue(boolean p_bOnlyChanged, String p_paramValue)
    {
        if (p_paramValue == null)
            return(null);
        if (p_bOnlyChanged && !isChanged(p_paramValue))
            return(null);
        return(getFlag(p_paramValue));
    }

    /**
     * True only for NoChanged or YesChanged, compared case-sensitively.
     */
    private static boolean isChanged(String p_paramValue)
    {
        if (p_paramValue == null)
            return(false);
        if (!p_paramValue.equals(NO_CHANGED) &&
                !p_paramValue.equals(YES_CHANGED))
                return(false);
        return(true);
    }

    /**
     * Any value other than YesChanged or YesUnchanged, including unexpected text such as "yes",
     * maps to FALSE rather than null.
     */
    private static Boolean getFlag(String p_paramValue)
    {
        if (p_paramValue == null)
            return(null);
        if (!p_paramValue.equals(YES_CHANGED) &&
                !p_paramValue.equals(YES_UNCHANGED))
            return(Boolean.FALSE);
        return(Boolean.TRUE);
    }

    /**
     * RCS version information
     */
static private final String RCSVersion =
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/AdminPermissionsHandler.java,v 42.0 2003/12/05 01:58:26 devuser Exp $");
}
