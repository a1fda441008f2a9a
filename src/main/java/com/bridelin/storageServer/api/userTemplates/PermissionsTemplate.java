/*
 * Holds one principal's permission flags for a directory template and keeps them in step with a
 * database row. getPermissionsTemplatesForDirectoryTemplate turns each result row into an
 * instance, createInDB inserts a row and returns the matching instance, and deleteFromDB removes
 * one. Each setter changes one flag in memory and then calls save, which takes the connection from
 * the Context and passes both identifiers and all eight flags to updateDB. All four static
 * database methods look up a PermissionsTemplateSql from the connection by this class's name and
 * do their SQL work through it.
 */
package com.bridelin.storageServer.api.userTemplates;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.userTemplates.sql.PermissionsTemplateSql;

import java.util.Vector;

/**
 * Class representing a permissions template entry in the database.  Every setter writes the whole
 * entry straight back to the database.
 */
public class PermissionsTemplate
{

  /**
   * The principal ID and the directory template ID are set only in the constructor and have no
   * setters, so they stay fixed for the object's life; save and deleteFromDB pass them to the SQL
   * layer to name the row.
   */
  public String getPrincipalID()
  {
    return m_principalID;
  }

  public boolean getRead()
  {
    return m_read;
  }

  /**
   * The field is assigned before save runs, so if save throws, this object keeps the new value
   * while the database row keeps the old one. Each setter sends the whole entry, so changing
   * several flags costs one update per call.
   */
  public void setRead( boolean p_read, Context p_context )
    throws BridelinException
  {

    m_read = p_read;
    this.save( p_context );

  }

  public boolean getWrite()
  {
    return m_write;
  }

  public void setWrite( boolean p_write, Context p_context )
    throws BridelinException
  {

    m_write = p_write;
    this.save( p_context );

  }

  public boolean getDelete()
  {
    return m_delete;
  }

  public void setDelete( boolean p_delete, Context p_context )
    throws BridelinException
  {

    m_delete = p_delete;
    this.save( p_context );

  }

  public boolean getPermission()
  {
    return m_permission;
  }

  public void setPermission( boolean p_permission, Context p_context )
    throws BridelinException
  {

    m_permission = p_permission;
    this.save( p_context );

  }

  public boolean getChildInheritRead()
  {
    return m_childInheritRead;
  }

  public void setChildInheritRead( boolean p_childInheritRead, Context p_context )
    throws BridelinException
  {

    m_childInheritRead = p_childInheritRead;
    this.save( p_context );

  }

  public boolean getChildInheritWrite()
  {
    return m_childInheritWrite;
  }

  public void setChildInheritWrite( boolean p_childInheritWrite, Context p_context )
    throws BridelinException
  {

    m_childInheritWrite = p_childInheritWrite;
    this.save( p_context );

  }

  public boolean getChildInheritDelete()
  {
    return m_childInheritDelete;
  }

  public void setChildInheritDelete( boolean p_childInheritDelete, Context p_context )
    throws BridelinException
  {

    m_childInheritDelete = p_childInheritDelete;
    this.save( p_context );

  }

  public boolean getChildInheritPermission()
  {
    return m_childInheritPermission;
  }

  public void setChildInheritPermission( boolean p_childInheritPermission, Context p_context )
    throws BridelinException
  {

    m_childInheritPermission = p_childInheritPermission;
    this.save( p_context );

  }

  /**************** Internal Stuff Below This Line ******************************/

  // protected constructor, instances are built from database rows
	protected PermissionsTemplate( int p_dirCfgID, String p_principalID, boolean p_read,
    boolean p_write, boolean p_delete, boolean p_permission, boolean p_childInheritRead,
    boolean p_childInheritWrite, boolean p_childInheritDelete, boolean p_childInheritPermission)
  {

    // Values are stored exactly as given, with no checks; the shown callers pass either a freshly
    // read row or the values just written by createInDB.
    m_dirCfgID = p_dirCfgID;
    m_principalID = p_principalID;
    m_read = p_read;
    m_write = p_write;
    m_delete = p_delete;
    m_permission = p_permission;
    m_childInheritRead = p_childInheritRead;
    m_childInheritWrite = p_childInheritWrite;
    m_childInheritDelete = p_childInheritDelete;
    m_childInheritPermission = p_childInheritPermission;
    
  }

  // internal database changing method
	protected void save( Context p_context )
    throws StorageServerException
  {

    // The SQL helper declared next is not used here; the lookup happens inside updateDB.
    JDBCConnection l_dbConn = null;

    PermissionsTemplateSql l_aclCfgSql = null;

    try{

      // p_context must be a ContextImpl, otherwise the cast throws ClassCastException before any
      // database work starts.
      l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

      // Current field values are read back through the getters, so whatever the calling setter
      // just assigned is included along with every other flag.
      updateDB( l_dbConn, m_dirCfgID, getPrincipalID(), getRead(), getWrite(), getDelete(), getPermission(),
        getChildInheritRead(), getChildInheritWrite(), getChildInheritDelete(), getChildInheritPermission() );

    } catch( InternalException l_ex ) {
      // Any InternalException from the lookup or the update is wrapped in a StorageServerException
      // carrying the context; the message is a fixed tag string.
      throw new StorageServerException( "PermissionsTemplate:231", l_ex, p_context );
    }

  }

  // internal database reading method
	protected static PermissionsTemplate[] getPermissionsTemplatesForDirectoryTemplate (int p_dirCfgID, Context p_context)
    throws StorageServerException
  {

    PermissionsTemplate[] l_aclCfgs = null;
    // A Vector gathers the rows because their count is not known until the result set is
    // exhausted.
    Vector l_aclCfgsVector = new Vector();

    JDBCConnection l_dbConn = null;
    JDBCResultSet l_stmtRset = null;
    PermissionsTemplateSql l_aclCfgSql = null;

    try{

      try{

        // Same ContextImpl cast as in save; a different Context implementation fails here with
        // ClassCastException.
        l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

        // The lookup key is the class name held in m_className, shared by all four static database
        // methods.
        l_aclCfgSql = (PermissionsTemplateSql)l_dbConn.sqlClassLookup( m_className );

        // Column 1 is the principal ID; columns 2 to 9 are the flags in the order read, write,
        // delete, permission, childInheritRead, childInheritWrite, childInheritDelete,
        // childInheritPermission, matching the constructor's argument order.
        l_stmtRset = l_aclCfgSql.getPermissionsTemplatesForDirectoryTemplate( l_dbConn, p_dirCfgID );

        //declare principalID, java object, and column values
        PermissionsTemplate l_aclCfg = null;

        String l_principalID = null;

        String l_readString = null;
        boolean l_read = false;

        String l_writeString = null;
        boolean l_write = false;

        String l_deleteString = null;
        boolean l_delete = false;

        String l_permissionString = null;
        boolean l_permission = false;

        String l_childInheritReadString = null;
        boolean l_childInheritRead = false;

        String l_childInheritWriteString = null;
        boolean l_childInheritWrite = false;

        String l_childInheritDeleteString = null;
        boolean l_childInheritDelete = false;

        String l_childInheritPermissionString = null;
        boolean l_childInheritPermission = false;
        
        // A null column gives false for its flag, because every flag is reset at the start of each
        // row and only reassigned when the column is non-null.
        while(l_stmtRset.next()){

          l_read = false;
          l_write = false;
          l_delete = false;
          l_permission = false;
          l_childInheritRead = false;
          l_childInheritWrite = false;
          l_childInheritDelete = false;
          l_childInheritPermission = false;

          //get data into results
          l_principalID = l_stmtRset.getUTF8String(1);

          // Only the exact string "Y" gives true, because equals is case-sensitive: "Y" gives
          // true, while "y", "N" or "" all give false, and null skips the branch so the value
          // reset above stays false.
          l_readString = l_stmtRset.getString(2);
          if(l_readString!=null)
          {
              if(l_readString.equals("Y"))
              {
                  l_read = true;
              }
              else
              {
                  l_read = false;
              }

          }
         

          l_writeString = l_stmtRset.getString(3);
          if(l_writeString!=null)  
          {
              if(l_writeString.equals("Y"))
              {
                  l_write = true;
              }
              else
              {
                  l_write = false;
              }
          }
          
          l_deleteString = l_stmtRset.getString(4);
          if(l_deleteString!=null)
          {
              if(l_deleteString.equals("Y"))
              {
                  l_delete = true;
              }
              else
              {
                  l_delete = false;
              }
          }
          

          l_permissionString = l_stmtRset.getString(5);
          if(l_permissionString!=null)
          {
              if(l_permissionString.equals("Y"))
              {
                  l_permission = true;
              }
              else
              {
                  l_permission = false;
              }
          }
          

          l_childInheritReadString = l_stmtRset.getString(6);
          if(l_childInheritReadString!=null)
          {
              if(l_childInheritReadString.equals("Y"))
              {
                  l_childInheritRead = true;
              }
              else
              {
                  l_childInheritRead = false;
              }
          }
          

          l_childInheritWriteString = l_stmtRset.getString(7);
          if(l_childInheritWriteString!=null)
          {
              if(l_childInheritWriteString.equals("Y"))
              {
                  l_childInheritWrite = true;
              }
              else
              {
                  l_childInheritWrite = false;
              }
          }
          

          l_childInheritDeleteString = l_stmtRset.getString(8);
          if(l_childInheritDeleteString!=null)
          {
              if(l_childInheritDeleteString.equals("Y"))
              {
                  l_childInheritDelete = true;
              }
              else
              {
                  l_childInheritDelete = false;
              }
          }
          

          l_childInheritPermissionString = l_stmtRset.getString(9);
          if(l_childInheritPermissionString!=null)
          {
              if(l_childInheritPermissionString.equals("Y"))
              {
                  l_childInheritPermission = true;
              }
              else
              {
                  l_childInheritPermission = false;
              }
          }

          //fill results in
          l_aclCfg = new PermissionsTemplate(p_dirCfgID,
                                         l_principalID,
                                         l_read,
                                         l_write,
                                         l_delete,
                                         l_permission,
                                         l_childInheritRead,
                                         l_childInheritWrite,
                                         l_childInheritDelete,
                                         l_childInheritPermission);



          //add to vector
          l_aclCfgsVector.add( l_aclCfg );

        }

      } finally {

        // The result set is closed in finally, whether the loop finishes or throws; only the
        // result set is closed here, not the connection taken from the context.
        if( l_stmtRset != null ) {
          l_stmtRset.close();
        }

      }

    } catch ( InternalException l_ie ) {
        // A failure in the lookup, the query, reading a row or closing the result set all surface
        // as this StorageServerException, so the caller never receives a partly built array.
        throw new StorageServerException ("PermissionsTemplate:357  Database error getting info", l_ie, p_context);
    }

    //convert the vector to an array...this looks odd but it is what java wants




    int l_vectorSize = l_aclCfgsVector.size();


    // With no matching rows the size is 0 and the method returns an empty array, never null.
    l_aclCfgs = new PermissionsTemplate[l_vectorSize];

    // toArray fills the supplied array because it is exactly large enough and returns that same
    // array; the cast is needed because the Vector is untyped. For example, three rows give a
    // length-3 array in result-set order.
    l_aclCfgs = (PermissionsTemplate[])l_aclCfgsVector.toArray(l_aclCfgs);



    return l_aclCfgs;

  }

  // internal methods to actually change the database
	protected static PermissionsTemplate createInDB(JDBCConnection p_dbConn, int p_dirCfgID, String p_principalID, boolean p_read, boolean p_write,
                          boolean p_delete, boolean p_permission, boolean p_childInheritRead, boolean p_childInheritWrite,
                          boolean p_childInheritDelete, boolean p_childInheritPermission)
    throws InternalException
  {

    // Unlike save, this takes a connection rather than a Context, and InternalException is passed
    // straight to the caller instead of being wrapped.
    PermissionsTemplateSql l_aclCfgSql = (PermissionsTemplateSql)p_dbConn.sqlClassLookup( m_className );

    l_aclCfgSql.create( p_dbConn, p_dirCfgID, p_principalID, p_read, p_write, p_delete, p_permission, p_childInheritRead,
      p_childInheritWrite, p_childInheritDelete, p_childInheritPermission);

    // The object is built only after create returns, so a failed insert yields no instance; the
    // returned object carries exactly the values that were inserted.
    PermissionsTemplate l_aclCfg = new PermissionsTemplate( p_dirCfgID, p_principalID, p_read, p_write,
                                                    p_delete, p_permission, p_childInheritRead, p_childInheritWrite,
                                                    p_childInheritDelete, p_childInheritPermission);


    return l_aclCfg;

  }

	protected static void updateDB(JDBCConnection p_dbConn, int p_dirCfgID, String p_principalID, boolean p_read,
                          boolean p_write, boolean p_delete, boolean p_permission,
                          boolean p_childInheritRead, boolean p_childInheritWrite, boolean p_childInheritDelete,
                          boolean p_childInheritPermission)
    throws InternalException
  {

    // The SQL layer receives both identifiers and all eight flags on every call, so one update
    // always rewrites the whole entry rather than a single column.
    PermissionsTemplateSql l_aclCfgSql = (PermissionsTemplateSql)p_dbConn.sqlClassLookup( m_className );

    l_aclCfgSql.update( p_dbConn, p_dirCfgID, p_principalID, p_read, p_write, p_delete, p_permission,
      p_childInheritRead, p_childInheritWrite, p_childInheritDelete, p_childInheritPermission);

  }

	protected static void deleteFromDB(JDBCConnection p_dbConn, PermissionsTemplate p_aclCfg)
    throws InternalException
  {

    PermissionsTemplateSql l_aclCfgSql = (PermissionsTemplateSql)p_dbConn.sqlClassLookup( m_className );

    // Only the directory template ID and principal ID are sent; the object's flags are ignored and
    // the object itself is not changed by the delete.
    l_aclCfgSql.delete( p_dbConn, p_aclCfg.m_dirCfgID, p_aclCfg.getPrincipalID() );

  }

  /**
   * Has no getter; it is read directly by save and by deleteFromDB through the instance passed to
   * it.
   */
  private int m_dirCfgID;
  private String m_principalID;
  /**
   * The eight flags below are the values that the setters change and that save writes back
   * together.
   */
  private boolean m_read;
  private boolean m_write;
  private boolean m_delete;
  private boolean m_permission;
  private boolean m_childInheritRead;
  private boolean m_childInheritWrite;
  private boolean m_childInheritDelete;
  private boolean m_childInheritPermission;

  //classname for sql loading
  private static String m_className = "com.bridelin.storageServer.api.userTemplates.PermissionsTemplate";

  /**
   * Registers this class's header string with ClassVersionCache when the class loads; the field is
   * not read anywhere in this class.
   */
  private static final String RCSVersion   = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/userTemplates/PermissionsTemplate.java,v 42.1 2004/08/04 20:03:12 devuser Exp $");


}
