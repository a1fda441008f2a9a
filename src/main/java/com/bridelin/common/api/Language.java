package com.bridelin.common.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.sql.LanguageSql;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 defines a list of Language supported by the system. 
 <p>
 API has been added to find, add or delete a language
 */
public class Language {
    /**
     * Add a language to the system.
     * @param p_langCode The lanuage code - ie.-- en -> English
     * @param p_context User context/permissions
     * @throws BridelinException if p_langCode is empty or null, or the language could not be added.
     */ 
    public static void add( String p_langCode, 
                                 Context p_context )
            throws BridelinException {

        //Check for "" or null
        if(p_langCode == null || p_langCode.equals("")){
            // Null and empty codes are rejected before any database access.
            throw new StorageServerException("Language:10 -- Language code may not be null", p_context );
        }

        // p_context must be a ContextImpl, or the cast throws ClassCastException.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

        try {
            // The SQL helper is chosen by this class's name. A failed lookup is wrapped as
            // Language:20, and a failed insert as Language:15.
            LanguageSql l_langSql = (LanguageSql)l_dbcon.sqlClassLookup( m_className );
            try {
                // Stores the code together with the current GMT time and the acting user's
                // principal ID.
                l_langSql.addLanguage(l_dbcon, p_langCode,
                                      ServletUtil.getGMT(), p_context.getContextUser().getPrincipalID());
            } catch(InternalException l_xe){
                throw new StorageServerException("Language:15", l_xe, p_context );
            }

        }catch (InternalException l_ie) {
            throw new StorageServerException("Language:20", l_ie, p_context );
        }
    }//---- add


    /**
     * Delete a Language.
     * @param p_langCode The language code to be deleted
     * @param p_context User context/permissions
     */
    public static void delete( String p_langCode, 
                                    Context p_context ) 
            throws BridelinException {

        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

        try {
            LanguageSql l_langSql = (LanguageSql)l_dbcon.sqlClassLookup( m_className );
            // Unlike add, there is no null or empty check before the delete.
            l_langSql.deleteLanguage(l_dbcon, p_langCode);

        }catch (InternalException l_ie) {
            throw new StorageServerException("Language:30", l_ie, p_context );
        }
    }//--- delete


    /**
     * Find a Language by name.
     * @param p_name The name of the language
     * @param p_context User context/permissions
     * @return the Language, or null if there is none with that name
     */    
    public static Language find( String p_name,
                                 Context p_context)
            throws BridelinException {
        ((ContextImpl)p_context).getBaseDBConnection();
        // Every call reads the full list from the database. Names are compared exactly and
        // case-sensitively, and a null p_name matches nothing, so null is returned.
        Language[] l_langs = getAllLanguages(p_context);
        for(int i = 0; i < l_langs.length; i++){
            if(l_langs[i].getName().equals(p_name))
                return l_langs[i];
        }
        return null;
    }//----find


    /**
     * Gets all languages in the system.
     * @param p_context User context/permissions
     * @return All languages in system.  May be an array
     * of size zero. 
     */
    public static Language[] getAllLanguages(Context p_context)  throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        Vector l_langs = new Vector(10);

        try {
            LanguageSql l_langSql = (LanguageSql)l_dbcon.sqlClassLookup( m_className );
            JDBCResultSet l_rset = null;
            try{
                l_rset = l_langSql.getLanguages(l_dbcon);
                while (l_rset.next()) {
                    // Only the first column is kept, and each value becomes one Language name.
                    l_langs.addElement(l_rset.getString(1));
                }
            }finally{
                // The result set is closed even when reading it fails.
                if(l_rset != null)
                    l_rset.close();
            }


        }catch (InternalException l_ie) {
            throw new StorageServerException("Language:40", l_ie, p_context );
        }

        Language[] l_return = new Language[l_langs.size()];
        Enumeration l_enum = l_langs.elements();
        // The array keeps the order in which the rows were read.
        for(int i = 0;l_enum.hasMoreElements(); i++)
          l_return[i] = new Language((String)l_enum.nextElement());
        return l_return;
    }//----getAllLanguages


    /**
     * Get the language name
     */
    public String getName(){
        return m_name;
    }

     /**
     * Compares two language objects.
     * Compares the language names.
     * @param p_obj Language to compare against
     * @return true if both objects are of the same type and have the same name
     */
     public boolean equals(Object p_obj) {
        if (this == p_obj) {
            return true;
        }
        if (p_obj == null)
            return false;

        if ( p_obj.getClass() != this.getClass() )
            return false;

        Language p_l = (Language) p_obj;
        // Equality is by name only, and only between objects of exactly the same class.
        return ( p_l.getName().equals( getName() ) );
    }

    /**
     * Return the hashcode value for this object
     */
    public int hashCode()
    {
        // Matches equals: equal names give equal hash codes.
        return ( getName().hashCode() );
    }

    /**
     * Private, so Language objects are only made by getAllLanguages from database rows.
     */
    private Language(String p_name){
        m_name = p_name;
    }

    //------- CLASS MEMBER VARIABLES -------
    private String m_name;
    private static final String m_className = "com.bridelin.common.api.Language";

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/Language.java,v 42.0 2003/12/05 01:58:14 builder3 Exp $");

}//-----class Language
