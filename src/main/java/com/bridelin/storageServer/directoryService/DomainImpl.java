package com.bridelin.storageServer.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.directoryService.sql.DomainSql;
import com.bridelin.util.XSSLog;

import java.util.StringTokenizer;
import java.util.Vector;

public class DomainImpl
    extends Domain {
    private static final String m_className = "com.bridelin.storageServer.api.directoryService.Domain";

    private String m_name = null;
    private String m_description = null;
    private String m_DN = null;
    private String m_type = null;
    private static volatile Domain[] m_domains = null;

    public String getName() {
        return m_name;
    }

    /** BRIDELIN EXCEPTION:  StorageServerException:  You cannot change the name to an empty string */
    public void setName(String p_name, Context p_context) throws BridelinException {
        // A null name fails here with a NullPointerException.
        if (p_name.equals(""))
            throw new StorageServerException("DomainImpl:79  Cannot change domain name to empty string", p_context);

        // make sure domain name is not duplicated
        if (isDomainNameUsed(p_name))
            throw new DuplicateEntryException("DomainImpl:82", p_context);

        // The database is written first and the field only after that succeeds, so a failed update
        // leaves this object unchanged.
        updateRow(p_name, m_description, m_DN, m_type, p_context);
        m_name = p_name;
    }

    public String toString() {
        return getName() + " (" + getDN() + ")";
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String p_description, Context p_context) throws BridelinException {
        updateRow(m_name, p_description, m_DN, m_type, p_context);
        m_description = p_description;
    }

    public String getDN() {
        return m_DN;
    }

    public void setDN(String p_DN, Context p_context) throws BridelinException {
        updateRow(m_name, m_description, p_DN, m_type, p_context);
        m_DN = p_DN;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String p_type, Context p_context) throws BridelinException {
        updateRow(m_name, m_description, m_DN, p_type, p_context);
        m_type = p_type;
    }

    /**
     * This overloads rather than overrides Object.equals(Object), so a caller holding an Object
     * reference gets identity comparison. Passing a Domain that is not a DomainImpl throws
     * ClassCastException.
     */
    public boolean equals(Domain p_other) {
        DomainImpl l_other = (DomainImpl) p_other;

        return (l_other != null && (m_description.equals(l_other.m_description)) &&
                (m_DN.equals(l_other.m_DN)) && (m_name.equals(l_other.m_name)) &&
                (m_type.equals(l_other.m_type)));
    }

    /**
     * Clears the shared cache so the next getAllDomains call reads the database again. Every write
     * path in this class calls it after changing a row.
     */
    public static void reload() {
        m_domains = null;
    }

    /** This version of the method does not do security checking, since we might be using the system
        context at the time.  */
    public static Domain internalCreateDomain(String p_name, String p_desc, String p_DN, String p_type, Context p_context) throws StorageServerException {
        // The duplicate check reads the cached list and not the table directly.
        if (getDomain(p_name, p_context) != null) {
            throw new StorageServerException("DomainImpl:180  Domain with name '" + p_name + "' already exists ", p_context);
        }

        try {
            JDBCConnection l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
            DomainSql l_dirSvcDomainSql = (DomainSql) l_dbConn.sqlClassLookup(m_className);
            l_dirSvcDomainSql.insertDomainInDB(l_dbConn, p_name, p_desc, p_DN, p_type);

            Domain l_newDomain = new DomainImpl(p_name, p_desc, p_DN, p_type);
            // Cleared after the insert so later lookups see the new domain.
            reload();

            return l_newDomain;
        } catch (InternalException l_ie) {
            throw new StorageServerException("DomainImpl:187", l_ie, p_context);
        }
    }

    public static void delete(Domain p_domain, Context p_context) throws BridelinException {
        JDBCConnection l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
        DomainSql l_dirSvcDomainSql = (DomainSql) l_dbConn.sqlClassLookup(m_className);
        DomainSql.deleteDomainFromDB(l_dbConn, p_domain.getName());
        reload();
    }

    /**
     * Returns an array containing all of the GROUP domains in the system.
     */
    public static Domain[] getGroupDomains() throws WFSSecurityException {
        Domain[] l_allDomains = getAllDomains();

        // Filtering applies only in LDAP type 2. In every other mode all domains are returned.
        if (Parameters.getLdapType() == 2) {
            // Only return "GROUP_DOMAIN"s in XDAP mode
            Vector l_groupDomainVector = new Vector();
            Domain l_domain = null;
            for (int i = 0; i < l_allDomains.length; i++) {
                l_domain = l_allDomains[i];
                if (l_domain.getType().equals("GROUP_DOMAIN"))
                    l_groupDomainVector.add(l_domain);
            }
            Domain[] l_return = new Domain[l_groupDomainVector.size()];
            l_groupDomainVector.copyInto(l_return);
            return l_return;
        }
        // Just return all of the domains
        return l_allDomains;
    }

    //*******************************//
    //This version of the method does not do security checking, since we might be using the system
    //context at the time. Only call this if you are using the system context
    //*******************************//

    /**
     * Returns the "root domain" to you can authenticate against.
     *
     * @param p_context the system context
     * @return The "root domain" from which user validation is attempted in Active Directory and XDAP mode or <code>null</code> if invoked in LDAP mode
     * @exception StorageServerException if an error occurs whilst attempting to access the DB
     */
    public static Domain internalGetDefaultUserDomain(Context p_context)
        throws StorageServerException {
        Domain[] l_domains = null;

        try {
            l_domains = getAllDomains();
        } catch (WFSSecurityException p_wse) {
            throw new StorageServerException("DomainImpl:240", p_wse, p_context);
        }

        if ((l_domains == null) || (l_domains.length == 0)) {
            return null;
        }

        // Only LDAP types 1 and 2 have a matching domain type. In any other mode the loop finds
        // nothing and null is returned. The first match in array order wins.
        for (int i = 0; i < l_domains.length; i++) {
            // Look for a different domain located whenever possible depending
            // on the current LDAP mode.
            if (Parameters.getLdapType() == 1 && l_domains[i].getType().equals("ACTIVE_DIR_ROOT_DOMAIN"))
                return l_domains[i];
            if (Parameters.getLdapType() == 2 && l_domains[i].getType().equals("DEFAULT_USER_DOMAIN"))
                return l_domains[i];
        }
        // unable to find a root domain for some reason
        return null;
    }

    /**
     * @return null if no such Domain
     */
    public static Domain getDomain(String p_domainName, Context p_context) throws StorageServerException {

        // Both null and empty names are rejected, so a null return always means that no domain has
        // this name.
        if (p_domainName == null || p_domainName.equals("")) {
            throw new StorageServerException("Null domain name", p_context);
        }

        try {
            Domain[] l_allDomains = getAllDomains();

            for (int i = 0; i < l_allDomains.length; i++)
                if (p_domainName.equals(l_allDomains[i].getName()))
                    return l_allDomains[i];
        } catch (WFSSecurityException p_wse) {
            throw new StorageServerException("DomainImpl:272", p_wse, p_context);
        }

        return null;
    }

    /**
     * Returns the array of domains stored to the DB.
     *
     * @return Array of the Domain objects from the DB,
     *                 consisting of domains of all possible types.
     */
    public static Domain[] getAllDomains()
        throws WFSSecurityException {
        Domain[] l_result = m_domains;
        try {
            // A null cache means the list must be reloaded. The second check inside the lock makes
            // only the first of several waiting threads query the database.
            if (l_result == null) {
                synchronized(DomainImpl.class) {
                    l_result = m_domains;
                    if (l_result == null) {
                        Context l_context = null;

                        try {
                            l_context = getDomainLoadingContext();
                            l_result = getAllDomainsFromDB(l_context);
                            m_domains = l_result;
                        } finally {
                            if (l_context != null) {
                                try {
                                    // The context is used only for reads, so it is rolled back
                                    // rather than committed. An exception from this rollback
                                    // replaces any exception already leaving the try block.
                                    l_context.rollbackContext();
                                } catch (BridelinException l_xe) {
                                    throw new WFSSecurityException("DomainImp:298", l_xe);
                                }
                            }
                        }
                    }
                }
            }
        } catch (InternalException p_ie) {
            throw new WFSSecurityException("DomainImpl:294", p_ie);
        } catch (StorageServerException p_sse) {
            throw new WFSSecurityException("DomainImpl:296", p_sse);
        }
        
        return l_result;
    }

    public static Domain getDefaultUserDomain()
        throws StorageServerException, WFSSecurityException {
        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin("Domain needs to look up domains for internal use");
                // Call the method that will actually execute the SQL
                Domain l_returnDomain = internalGetDefaultUserDomain(l_context);

                // The context is cleared after the commit so the finally block does not roll it
                // back as well.
                l_context.commitContext();
                l_context = null;
                return l_returnDomain;
            } finally {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        } catch (StorageServerException l_sse) {
            throw l_sse;
        } catch (WFSSecurityException l_wse) {
            throw l_wse;
        } catch (BridelinException l_xe) {
            throw new WFSSecurityException("DomainImpl:329", l_xe);
        }
    }

    public static Domain getDomain(String p_location) throws WFSSecurityException {
        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin("Domain needs to look up domains for internal use");

                Domain l_returnDomain = getDomain(p_location, l_context);

                // The context is cleared after the commit so the finally block does not roll it
                // back as well.
                l_context.commitContext();
                l_context = null;
                return l_returnDomain;
            } finally {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof WFSSecurityException)
                throw (WFSSecurityException) l_xe;
            else
                throw new WFSSecurityException("DomainImpl:354", l_xe);
        }
    }

    /**
     * Returns an array containing all of the USER domains in the system.
     */
    public static Domain[] getUserDomains()
        throws WFSSecurityException {
        Domain[] l_allDomains = getAllDomains();

        // In LDAP type 2 both USER_DOMAIN and DEFAULT_USER_DOMAIN count as user domains. In any
        // other mode every domain is returned.
        if (Parameters.getLdapType() == 2) {
            // Only return "USER_DOMAIN"s in XDAP mode
            Vector l_userDomainVector = new Vector();
            Domain l_domain = null;

            for (int i = 0; i < l_allDomains.length; i++) {
                l_domain = l_allDomains[i];
                if (l_domain.getType().equals("USER_DOMAIN") ||
                    l_domain.getType().equals("DEFAULT_USER_DOMAIN"))
                    l_userDomainVector.add(l_domain);
            }
            Domain[] l_return = new Domain[l_userDomainVector.size()];
            l_userDomainVector.copyInto(l_return);
            return l_return;
        }

        // Just return all of the domains
        return l_allDomains;
    }

    private DomainImpl(String p_name, String p_desc, String p_DN, String p_type) {
        m_name = p_name;
        m_description = p_desc;
        m_DN = p_DN;
        m_type = p_type;
    }

    // update the domain w/ the new params in the DB
    private void updateRow(String p_newName, String p_newDescription,
                           String p_newDN, String p_newType, Context p_context)
        throws StorageServerException {
        JDBCConnection l_dbConn = null;
        DomainSql l_dirSvcDomainSql = null;

        try {
            l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
            l_dirSvcDomainSql = (DomainSql) l_dbConn.sqlClassLookup(m_className);

            // The row is looked up by the current m_name, so a rename passes the old name as the
            // key and the new one as a value. Callers must assign m_name only after this returns.
            DomainSql.updateDomain(l_dbConn, m_name, p_newDescription,
                                   p_newDN, p_newType, p_newName);
            reload();
        } catch (InternalException l_ex) {
            throw new StorageServerException("DomainImpl:388", l_ex, p_context);
        }
    }

    /**
     * A private utility method that selects domains in the system from the DB going by domain type.
     *
     * @param p_type String type of domain to look for
     * @param p_context System context
     * @return an array of domain objects that are the same type as p_type
     * @exception StorageServerException if an InternalException, whilst trying to access row information, is thrown.
     */
    private static Domain[] getDomainsUsingType(String p_type, Context p_context) throws StorageServerException {
        Vector l_domainVect = new Vector();
        // Reads the table directly, bypassing the shared cache.
        Domain[] l_allDomains = getAllDomainsFromDB(p_context);

        for (int i = 0; i < l_allDomains.length; i++) {
            if (l_allDomains[i].getType().equals(p_type)) {
                l_domainVect.add(l_allDomains[i]);
            }
        }

        Domain[] l_domains = new Domain[l_domainVect.size()];
        l_domainVect.copyInto(l_domains);
        return l_domains;
    }

    /**
     * A private utility method that retrieves every domain stored in the system.
     *
     * @param p_context A context, any old context
     * @return an array that represents every domain in the DB
     * @exception StorageServerException if an InternalException is thrown
     */
    private static Domain[] getAllDomainsFromDB(Context p_context) throws StorageServerException {
        JDBCResultSet l_jdbcRset = null;
        JDBCConnection l_dbConn = null;

        try {
            l_dbConn = ((ContextImpl) p_context).getBaseDBConnection();
            DomainSql l_dirSvcDomainSql = (DomainSql) l_dbConn.sqlClassLookup(m_className);

            l_jdbcRset = l_dirSvcDomainSql.getDomainsFromDB(l_dbConn);
            Vector l_domainsFromDBVector = new Vector();

            // return all fields from the set
            while (l_jdbcRset.next() == true) {
                String l_domainName = l_jdbcRset.getUTF8String(1);
                if (l_domainName == null) {
                    l_domainName = "";
                }

                String l_domainDesc = l_jdbcRset.getUTF8String(2);
                if (l_domainDesc == null) {
                    l_domainDesc = "";
                }

                String l_domainDN = l_jdbcRset.getString(3);
                if (l_domainDN == null) {
                    l_domainDN = "";
                }

                String l_domainType = l_jdbcRset.getString(4);
                Domain l_domain = new DomainImpl(l_domainName, l_domainDesc, l_domainDN, l_domainType);
                l_domainsFromDBVector.add(l_domain);
            }

            Domain[] l_domains = new Domain[l_domainsFromDBVector.size()];
            l_domainsFromDBVector.copyInto(l_domains);

            return l_domains;
        } catch (InternalException l_ex) {
            throw new StorageServerException("Domain:589", l_ex, p_context);
        } finally {
            // Failures while closing the result set are ignored so they do not hide the method's
            // own result or exception.
            try {
                if (l_jdbcRset != null)
                    l_jdbcRset.close();
                l_jdbcRset = null;
                l_dbConn = null;
            } catch (InternalException l_ex) {
            }
        }
    }

    /**
     * Returns an array of domains that represent the custom directory servers.
     * Will only return GROUP, USER, or DEFAULT_USER domain types.
     *
     * @return An array containing all of the custom directory server *ONLY AND EXACTLY* all of these domains
     * @exception StorageServerException If a problem occured trying to get a list of domains from the database.
     */
    private static Domain[] getCustomDirDomains(Context p_context)
        throws StorageServerException {
        Vector l_domainsVect = new Vector();
        Domain[] l_allDomainsInDB = getAllDomainsFromDB(p_context);
        Domain l_aDomain = null;

        for (int i = 0; i < l_allDomainsInDB.length; i++) {
            l_aDomain = l_allDomainsInDB[i];
            // Only the three custom-directory types are kept, and Active Directory root domains
            // are excluded.
            if (l_aDomain.getType().equals("DEFAULT_USER_DOMAIN") ||
                l_aDomain.getType().equals("USER_DOMAIN") ||
                l_aDomain.getType().equals("GROUP_DOMAIN"))
                l_domainsVect.add(l_aDomain);
        }

        Domain[] l_domains = new Domain[l_domainsVect.size()];
        l_domainsVect.copyInto(l_domains);
        if (l_domains == null)
            l_domains = new Domain[0];
        return l_domains;
    }

    /**
     * Returns an array of domains that represent Active Directory domain trees.  Will only
     * return roots of Active Directory domain trees.
     *
     * @return An array containing all of the Active Directory domain trees that are registered in the system and stored to the DB
     * @exception StorageServerException If a problem occured trying to get a list of domain root nodes from the database.
     */
    private static Domain[] getActiveDirectoryDomains(Context p_context)
        throws StorageServerException {
        return getDomainsUsingType("ACTIVE_DIR_ROOT_DOMAIN", p_context);
    }

    /**
     * Take the domain DN entry, and return a WebDomain (s/dc=/./)
     */
    private static String activeDirDomainDNToWebDomain(String p_domainDN) {
        String l_webDomain = "";
        StringBuffer l_webDomainBuffer = new StringBuffer();
        String l_token = "";
        String l_tokenDelim = "DC=";
        // Each of the characters D, C and = separates tokens, and the delimiters are dropped.
        // StringTokenizer never returns an empty token, so charAt below always has a character.
        // Example: "DC=sales,DC=example,DC=com" gives "sales.example.com".
        StringTokenizer l_tokenizer = new StringTokenizer(p_domainDN, l_tokenDelim, false);

        int l_cntr = 0;
        while (l_tokenizer.hasMoreTokens()) {
            l_token = l_tokenizer.nextToken();
            // Remove trailing ','
            char l_c = l_token.charAt(l_token.length() - 1);
            if (l_c == ',')
                // Remove the comma
                l_token = l_token.substring(0, l_token.length() - 1);
            // Append the domain component
            if (l_cntr > 0)
                l_webDomainBuffer.append('.');
            l_webDomainBuffer.append(l_token);
            l_cntr++;
        }
        l_webDomain = l_webDomainBuffer.toString();
        l_webDomain = l_webDomain.toLowerCase();
        return l_webDomain;
    }

    /**
     * Parses through p_domains, and finds the domain with the most specific DN in the subtree of p_dn.  In
     * other words it finds the most specific domain that contains p_dn.  The array p_domains may contain domains
     * from either Active Directory or a custom LDAP directory server.
     *
     * @param p_dn the actual DN to perform the search operation on
     * @param p_domains the array of domain objects to search
     * @return The domain that is the most specific domain that contains DN - or <code>null</code> in the case no domain matches
     */
    private static Domain getBestDomainFromDN(String p_dn, Domain[] p_domains) {
        // Since the total DN length is inclusive, we set this as the index at the End of the String
        int l_lastIndexOfDomain = p_dn.length();
        // Stays -1 when no domain DN occurs in p_dn, and the method then returns null.
        int l_domainArrayIndex = -1;
        int l_tempLastIndexOf = -1;

        for (int i = 0; i < p_domains.length; i++) {
            // lastIndexOf finds where the domain DN starts within p_dn. The earliest start is the
            // longest suffix, so it is the most specific domain. Example: in
            // "cn=a,ou=eng,dc=x,dc=com", "ou=eng,dc=x,dc=com" starts at 5 and beats "dc=x,dc=com"
            // at 12. When two domains match at the same position, the one earlier in the array
            // wins.
            l_tempLastIndexOf = p_dn.lastIndexOf(p_domains[i].getDN());
            if ((l_tempLastIndexOf >= 0) && (l_tempLastIndexOf < l_lastIndexOfDomain)) {
                l_lastIndexOfDomain = l_tempLastIndexOf;
                l_domainArrayIndex = i;
            }
        }

        Domain l_domain = null;

        if (l_domainArrayIndex >= 0)
            l_domain = p_domains[l_domainArrayIndex];

        return l_domain;
    }

    private static boolean isDomainNameUsed(String p_domainName) throws BridelinException {
        Domain[] l_domains = Domain.getAllDomains();

        for (int i = 0; i < l_domains.length; i++) {
            if (l_domains[i].getName().equals(p_domainName))
                return true;
        }
        return false;
    }

    public static Domain getUserDomainFromDN(String p_dn) throws WFSSecurityException {
        int l_lastIndexOfDomain = p_dn.length();
        Domain l_domain = null;
        Context l_context = null;
        Domain[] l_userDomains = null;

        int l_domainArrayIndex = -1;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin("DomainImpl.getUserDomainFromDN():165");
                l_userDomains = Domain.getUserDomains();

                l_domain = getBestDomainFromDN(p_dn, l_userDomains);

                // The context is cleared after the commit so the finally block does not roll it
                // back as well.
                l_context.commitContext();
                l_context = null;
            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        } catch (WFSSecurityException l_wse) {
            throw l_wse;
        } catch (BridelinException l_xe) {
            throw new WFSSecurityException("DomainImpl:432 ", l_xe);
        }

        if (XSSLog.m_bBridelinUserTrace) {
            if (l_domain != null) {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DomainImpl:440", "Found domain: " + l_domain.toString() + " for DN: " + p_dn);
            } else {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DomainImpl:445", "Unable to find a domain for DN: " + p_dn);
            }
        }
        return l_domain;
    }

    public static Domain getGroupDomainFromDN(String p_dn) throws WFSSecurityException {
        Domain l_domain = null;
        Domain[] l_groupDomains = null;

        try {
            l_groupDomains = Domain.getGroupDomains();

            l_domain = getBestDomainFromDN(p_dn, l_groupDomains);
        } catch (WFSSecurityException l_wse) {
            throw l_wse;
        } catch (BridelinException l_xe) {
            throw new WFSSecurityException("DomainImpl:471 ", l_xe);
        }

        if (XSSLog.m_bBridelinUserTrace) {
            if (l_domain != null) {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DomainImpl:479", "Found domain: " + l_domain.toString() + " for DN: " + p_dn);
            } else {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "DomainImpl:484", "Unable to find a domain for DN: " + p_dn);
            }
        }
        return l_domain;
    }

    /**
     * This method is used to create an admin Context used to load the Domain cache, which
     * should be accessible to everyone, regardless of what context is used to load them.
     *
     * @return The new context to allow us to load all domains from the database.
     */
    private static Context getDomainLoadingContext() throws InternalException {
        try {
            return AdminUtil.getContextForAdmin("DomainImpl needs to look up domains for internal use");
        } catch (InternalException p_ie) {

            throw p_ie;
        } catch (BridelinException p_xe) {
            throw new InternalException("DomainImpl:367", p_xe);
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/DomainImpl.java,v 42.3 2004/08/17 23:32:48 devuser Exp $");
}
