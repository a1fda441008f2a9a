package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.properties.sql.DeadPropertySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A generic implementation of dead properties stored on a resource. This should
 * only be used internally. For user properties, choose one of the DatatypedXXXProperty
 * classes.
 *
 */
public abstract class DeadProperty extends PropertyImpl {

  //-------------------------- STATIC METHODS ----------------------------

  /**
   * Gets a new instance of a DeadProperty.
   *
   * @param p_dirEnt the file or directory with which the property is associated
   * @param p_versionNumber the versionNumber of the object to set the property on
   * @param p_propDef the property definition for the property being set
   * @param p_propValue the actual property value to be set
   * @param p_valueNamespaces the namespace(s), if any, applied to the property value,
   *   or null if there are none
   * @param p_valueLang the xml:lang clause of the value, or null
   *
   * @exception DuplicatePropertyException when the property already exists for the
   *  resource
   * @exception PropertyInvalidException when the property definition is invalid
   * @exception InvalidRequestException if the request is invalid
   * @exception StorageServerException if an internal error occurred
   *
   */
  public static DeadProperty internalCreate( DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, HashSet p_valueNamespaces, String p_valueLang )
      throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException {
    // all we have to do here is switch on type
    int l_datatype=p_propDef.getDatatype();

    //
    // The same datatype is used for indexed, single and array values, so the
    // property definition class decides which implementation is created.
    //
    if( l_datatype==0 )
      return XmlDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue, p_valueNamespaces, p_valueLang );

    if( l_datatype==1 )
      return StringDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue, p_valueNamespaces, p_valueLang );

    // Only types 0 and 1 are given the value namespaces and language. Every other type, including
    // plain and indexed short strings, is created without them.
    if( l_datatype==9 ) {
      if( p_propDef instanceof IndexedDeadPropertyDefinition )
        return StringIndexedProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );
      else
        return ShortStringDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );
    }

    if( l_datatype==3 ) {
      if( p_propDef instanceof IndexedDeadPropertyDefinition )
        return LongIndexedProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );
      else
        return LongDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );
    }

    if( l_datatype==5 ) {
      if( p_propDef instanceof IndexedDeadPropertyDefinition )
        return TimestampIndexedProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );
      else
        return TimestampDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );
    }

    if( l_datatype==7 )
      return BooleanDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );

    if( l_datatype==2 )
      return StringArrayDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );

    if( l_datatype==10 )
      return ShortStringArrayDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );

    if( l_datatype==4 )
      return LongArrayDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );

    // Any datatype code not tested above falls to the else branch, not only boolean arrays.
    if( l_datatype==6 )
      return TimestampArrayDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );

    // the only one left should be boolean array
    else
      return BooleanArrayDeadProperty.internalCreateProp( p_dirEnt, p_versionNumber, p_propDef, p_propValue );
  }




  /**
   * Updates the working resource properties of the file to the given
   * version number.
   *
   */
  public static void updateWorkingResourceProperties( File p_file, int p_newVersionNumber ) throws StorageServerException {
    try {
      // The file row is locked before its property rows are moved to the new version.
      p_file.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
      JDBCConnection l_dbcon=p_file.getConnection();
      DeadPropertySql l_deadSql=(DeadPropertySql)(l_dbcon.sqlClassLookup(m_className));
      l_deadSql.updateWorkingResourceProperties(l_dbcon, p_file.getID(), p_newVersionNumber);
    } catch (InternalException l_ie ) {
      throw new StorageServerException("DeadProperty:125", l_ie, p_file.getContext());
    }
  }



  //---------------------- END STATIC METHODS ------------------------

  /**
   * {@inheritDoc}
   *
   */
  public FileSystemEntry getFileSystemEntry() {
    return m_dirEnt;
  }

  /**
   * Sets the value of this property.
   *
   * @param p_value the new property value
   * @param p_valueLanguage the xml:lang clause associated with this property value,
   *  or null if none is desired
   * @param p_valueNamespaces the namespace(s), if any, applied to the property value,
   *   or null if there are none
   * @param p_checkPermissions when true, this method checks to ensure this
   *  user has the required permissions to set the property
   *
   * @exception PropertyWriteException if there is a modify or property modify violation
   * @exception EntryLockedException if the resource is locked by another user
   * @exception InvalidRequestException if the request is invalid
   * @exception EntryConditionsException if the entry conditions are not met
   * @exception StorageServerException if an internal error occurs
   */
  public void setPropertyValue(String p_value, String p_valueLanguage, HashSet p_valueNamespaces, boolean p_checkPermissions ) throws InvalidRequestException, StorageServerException, PropertyWriteException, EntryLockedException, EntryConditionsException, PropertyValueFormatException, EntryWriteException {
    // The permission check runs first, so a refused write changes nothing in the db or in memory.
    PropertyImpl.checkWritePermissions( p_checkPermissions, m_dirEnt, this );

    internalChangePropertyValue( p_value, p_valueLanguage, p_valueNamespaces );
  }


  /**
   * Gets the value language of the property, or null if it wasn't set
   */
  public String getValueLang(){
    return m_valueLang;
  }

  /**
   * Gets the value of this property, converted to a string.
   *
   * @return the value of this property, converted to a string
   */
  public abstract String getValue();


  /**
   * {@inheritDoc}
   */
  public void delete() throws StorageServerException {
    // The context is fetched before the try so that the catch can report with it.
    Context l_context=m_dirEnt.getContext();

    m_dirEnt.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);

    try {
      // Only the row set for this property's own version number is deleted.
      int l_versionNumber=m_versionNumber;
      JDBCConnection l_dbcon=m_dirEnt.getConnection();
      DeadPropertySql l_deadSql=(DeadPropertySql)(l_dbcon.sqlClassLookup(m_className));

      // if this was an XML node, we also need to remove its namespaces from the
      // DeadPropertyNamespace table
      boolean l_deleteNamespaceTable = (m_propDef.getDatatype() == 0);

      l_deadSql.delete(l_dbcon, m_dirEnt.getID(), l_versionNumber, ((DeadPropertyDefinition)getPropertyDefinition()).getID(), l_deleteNamespaceTable);
    } catch (InternalException l_ie) {
      throw new StorageServerException("DeadProperty:45", l_ie, l_context);
    }
  }



  /**
   * Deletes all dead properties from the directory.
   *
   * @exception StorageServerException occurs if an internal error occured
   */
  public static void deleteAllDeadPropertiesFromDirectory( Directory p_dir ) throws StorageServerException {
    try {
      JDBCConnection l_dbcon=p_dir.getConnection();
      DeadPropertySql l_deadSql=(DeadPropertySql)(l_dbcon.sqlClassLookup(m_className));
      l_deadSql.deleteAllDeadPropertiesFromDirectory(l_dbcon, p_dir.getID() );
    } catch (InternalException p_ie) {
      throw new StorageServerException("DeadProperty:85", p_ie, p_dir.getContext() );
    }
  }


  /**
   * Loads any dead properties
   *
   * @param p_dirEnt the directory entry to find dead properties for
   * @param p_propCache the PropertyCache to check, and fill
   * @param p_secondPropertyCache a second PropertyCache to fill, or null
   *
   * @exception StorageServerException if an internal error occurs
   */
  public static void loadDeadProperties( DirectoryEntry p_dirEnt, PropertyCache p_propCache, PropertyCache p_secondPropertyCache) throws StorageServerException {
    JDBCConnection l_dbcon=p_dirEnt.getConnection();
    int l_versionNumber=p_propCache.getVersionNumber();
    // -50 is the second version number passed to the query when no second cache is given.
    int l_secondVersionNumber=-50;
    if(p_secondPropertyCache!=null){
      l_secondVersionNumber=p_secondPropertyCache.getVersionNumber();
    }

      try {
        DeadPropertySql l_deadSql=(DeadPropertySql)(l_dbcon.sqlClassLookup(m_className));
        boolean l_hasDeadProperty=false;
        JDBCResultSet l_rset=null;
        try {
          l_rset=l_deadSql.loadDeadProperties(l_dbcon, p_dirEnt.getID(), l_versionNumber, l_secondVersionNumber);

          // rows of one property definition come together; a new value position
          // starts a new value of a multi-valued property
          int l_propDef=-99;
          int l_propertyValuePosition=-99;
          boolean l_haveNamespaces=false;
          Vector l_stringValue=null;
          Vector l_shortStringValue=null;
          Vector l_numberValue=null;
          Vector l_dateValue=null;
          HashSet l_propertyNamespaces=null;
          String l_valueLang=null;
          int l_returnedVersionNumber=-50;

          while (l_rset.next()) {
            int l_currentPropDef=l_rset.getInt(1);
            int l_currentPropertyValuePosition=l_rset.getInt(2);
            String l_currentShortStringValue=l_rset.getUTF8String(3);
            // getLong returns 0 for SQL NULL, so wasNull is needed to keep a missing number as
            // null rather than 0.
            Long l_currentNumberValue= new Long(l_rset.getLong(4));
            if(l_rset.wasNull())
              l_currentNumberValue=null;
            Timestamp l_currentDateValue=l_rset.getTimestamp(5);
            String l_currentStringValue=l_rset.getUTF8String(6);
            // Loaded long strings are never null, because a NULL column becomes the empty string.
            if(l_currentStringValue==null)
              l_currentStringValue="";
            String l_currentValueLang=l_rset.getString(7);
            int l_currentInnerNamespaceID=l_rset.getInt(8);
            // getInt also returns 0 for NULL. -1 marks a row that carries no namespace.
            if(l_rset.wasNull())
              l_currentInnerNamespaceID=-1;
            int l_currentReturnedVersionNumber=l_rset.getInt(9);

            // Rows arrive grouped by property definition. A property is only built when the next
            // definition's first row appears, so the last one has to be built after the loop. -99
            // marks that no definition has been seen yet.
            if(l_currentPropDef!=l_propDef){
              if(l_propDef!=-99){
                // its not "the first time", so we have a new value to create property with!
                PropertyCache l_loadMe=p_propCache;
                // The cache is chosen by the version number of the property's first row. Any
                // version other than the first cache's version sends the property to the second
                // cache.
                if(l_returnedVersionNumber!=l_versionNumber)
                  l_loadMe=p_secondPropertyCache;
                createOnLoad( p_dirEnt, l_loadMe, l_propDef, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, l_propertyNamespaces, l_valueLang, p_dirEnt.getContext() );
                l_hasDeadProperty=true;
              }
              l_propDef=l_currentPropDef;
              l_shortStringValue=new Vector(10);
              l_shortStringValue.add(l_currentShortStringValue);
              l_stringValue=new Vector(10);
              l_stringValue.add(l_currentStringValue);
              l_numberValue=new Vector(10);
              l_numberValue.add(l_currentNumberValue);
              l_dateValue=new Vector(10);
              l_dateValue.add(l_currentDateValue);
              l_valueLang=l_currentValueLang;
              l_propertyNamespaces=new HashSet(5);
              if(l_currentInnerNamespaceID!=-1){
                Namespace l_namespace=Namespace.find(l_currentInnerNamespaceID);
                // A namespace ID that Namespace.find does not know aborts the whole load, not just
                // this property.
                if(l_namespace==null) throw new StorageServerException("DeadProperty:256", p_dirEnt.getContext()); // unknown namespace ID
                l_propertyNamespaces.add(l_namespace);
              }
              l_propertyValuePosition=l_currentPropertyValuePosition;
              l_returnedVersionNumber=l_currentReturnedVersionNumber;
              l_haveNamespaces=false;
            } // finished with a prop def transition
            else if(l_propertyValuePosition!=l_currentPropertyValuePosition){
              // namespaces are only read from the rows of the first value
              l_haveNamespaces=true;
              // A new position within the same definition appends one element to every column
              // vector, so all four vectors keep the same length.
              l_propertyValuePosition=l_currentPropertyValuePosition;
              l_shortStringValue.add(l_currentShortStringValue);
              l_stringValue.add(l_currentStringValue);
              l_numberValue.add(l_currentNumberValue);
              l_dateValue.add(l_currentDateValue);
            }
            else { // same value position as before
              // Only rows of the first value position add namespaces. Once a second position is
              // seen, l_haveNamespaces stays true for the rest of this property. For example, rows
              // for definition 7 of (pos 0, ns A), (pos 0, ns B), (pos 1, ns A) give two values
              // and the namespaces {A, B}.
              if(!l_haveNamespaces && l_currentInnerNamespaceID!=-1){
                Namespace l_namespace=Namespace.find(l_currentInnerNamespaceID);
                if(l_namespace==null) throw new StorageServerException("DeadProperty:272", p_dirEnt.getContext()); // unknown namespace ID
                l_propertyNamespaces.add(l_namespace);
              }
            }
          } // finished with the while loop
          // now we need to create the last one
          if(l_propDef!=-99){
            PropertyCache l_loadMe=p_propCache;
            if(l_returnedVersionNumber!=l_versionNumber)
              l_loadMe=p_secondPropertyCache;
            createOnLoad( p_dirEnt, l_loadMe, l_propDef, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, l_propertyNamespaces, l_valueLang, p_dirEnt.getContext() );
            l_hasDeadProperty=true;
          }
        } finally {
          if (l_rset!=null)
            l_rset.close();
        }
      } catch (InternalException l_ie) {
        throw new StorageServerException("DeadProperty:30",  l_ie, p_dirEnt.getContext() );
      }
  }

  //----------------------- PROTECTED CONSTRUCTORS ------------------------

  /**
   * Constructs a new DeadProperty that already has all of its data. This is
   * a protected constructor because it is only constructed with data from
   * other places in the property hierachy.
   *
   */
  protected DeadProperty( DeadPropertyDefinition p_def, String[] p_shortStringValue, Long[] p_numberValue, Timestamp[] p_dateValue, String[] p_stringValue, String p_valueLang, HashSet p_valueNamespaces, DirectoryEntry p_dirent, int p_versionNumber  ) {
    super( p_def, p_dirent.getContext() );

    m_dirEnt=p_dirent;
    m_versionNumber=p_versionNumber;
    m_shortStringValue=p_shortStringValue;
    m_stringValue=p_stringValue;
    m_numberValue=p_numberValue;
    m_dateValue=p_dateValue;
    m_valueLang=p_valueLang;
    // The namespaces are added to m_valueNamespaces, so later changes to the caller's set do not
    // reach this property. The value arrays, by contrast, are stored as given.
    if( p_valueNamespaces!=null )
      m_valueNamespaces.addAll( p_valueNamespaces );
  }

  //-----------------------------------------------------------------

  /**
   * Writes the property values and value namespaces to the db, after validating them
   */
  protected static void internalWriteToDB( DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, String[] p_shortStringValue, Long[] p_numberValue, Timestamp[] p_dateValue, String[] p_stringValue, HashSet p_valueNamespaces, String p_valueLang ) throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException{
    try {
      // make sure the value namespaces are all namespaces
      validatePropertyValues( p_propDef.getPropertyID(), p_valueNamespaces, p_dirEnt.getContext() );

      // The entry's row is locked before any property row is written, as in delete and
      // internalChangeDBValue.
      p_dirEnt.lockDBRow(DirectoryEntry.DB_ROW_LOCK_DEPTH_0);
      JDBCConnection l_dbcon=p_dirEnt.getConnection();
      DeadPropertySql l_deadSql=(DeadPropertySql)(l_dbcon.sqlClassLookup(m_className));

      // versioned properties need a version number, unversioned ones must not have one
      if( p_propDef.isVersioned() ){
        // Here -1 means unversioned. A versioned definition needs any other number, and an
        // unversioned one must pass exactly -1.
        if( p_versionNumber==-1 )
          throw new StorageServerException( "DeadProperty:132", p_dirEnt.getContext() );
      }
      else {
        if( p_versionNumber!=-1 )
          throw new StorageServerException( "DeadProperty:136", p_dirEnt.getContext() );
      }

      // work out the number of values to write from the value arrays
      int l_maxLength=0;
      if(p_stringValue!=null)
        l_maxLength=p_stringValue.length;
      if(p_dateValue!=null)
        l_maxLength=Math.max(l_maxLength, p_dateValue.length);
      if(p_numberValue!=null)
        l_maxLength=Math.max(l_maxLength, p_numberValue.length);
      if(p_shortStringValue!=null)
        l_maxLength=Math.max(l_maxLength, p_shortStringValue.length);
      String l_stringValue;
      Long l_numberValue;
      Timestamp l_dateValue;
      String l_shortStringValue;
      // One row is written per position, starting at 0. A column whose array is null or empty is
      // written as null in every row. A non-empty array is read at i, so it must hold at least as
      // many elements as rows written.
      for(int i=0; i<l_maxLength; i++){
        l_stringValue=null;
        if(p_stringValue!=null && p_stringValue.length!=0)
          l_stringValue=p_stringValue[i];
        l_numberValue=null;
        if(p_numberValue!=null && p_numberValue.length!=0)
          l_numberValue=p_numberValue[i];
        l_dateValue=null;
        if(p_dateValue!=null && p_dateValue.length!=0)
          l_dateValue=p_dateValue[i];
        l_shortStringValue=null;
        if(p_shortStringValue!=null && p_shortStringValue.length!=0)
          l_shortStringValue=p_shortStringValue[i];
        l_deadSql.createA(l_dbcon, p_dirEnt.getID(), p_versionNumber, p_propDef.getID(), i, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, p_valueLang );
      }
      // add the value namespaces
      if(p_valueNamespaces!=null && !p_valueNamespaces.isEmpty()){
        // Namespace rows are keyed by entry and definition only, with no version number, so they
        // are shared by all versions of the property.
        Iterator l_iter=p_valueNamespaces.iterator();
        Namespace l_inner;
        while ( l_iter.hasNext() ) {
          l_inner=(Namespace)l_iter.next();
          l_deadSql.addPropertyNamespace( l_dbcon, p_dirEnt.getID(), p_propDef.getID(), l_inner.getID());
        }
      }
    } // end internalWriteToDB
    catch (InternalException p_ie) {
      throw new StorageServerException("DeadProperty:70", p_ie, p_dirEnt.getContext() );
    }
  }



  /**
   * Changes the property value.
   *
   */
  protected abstract void internalChangePropertyValue( final String p_value, String p_valueLanguage, HashSet p_valueNamespaces ) throws EntryLockedException, StorageServerException, PropertyWriteException, InvalidRequestException, PropertyValueFormatException, EntryWriteException;




  /**
   * Writes the new values to the db, updating existing value rows, creating
   * new ones and deleting those no longer needed, then fires a change event.
   */
  protected void internalChangeDBValue( String[] p_shortStringValue, Long[] p_numberValue, Timestamp[] p_dateValue, String[] p_stringValue, String p_valueLanguage, HashSet p_valueNamespaces  ) throws StorageServerException {
    // The old value is taken before anything changes, because getValue reads the fields that are
    // replaced further down.
    String l_oldValue=getValue();

    try {
      m_dirEnt.lockDBRow( DirectoryEntry.DB_ROW_LOCK_DEPTH_0 );
      JDBCConnection l_dbcon=m_dirEnt.getConnection();
      DeadPropertySql l_deadSql=(DeadPropertySql)(l_dbcon.sqlClassLookup(m_className));

      int l_count=0;
      int l_maxLength=0;
      if(p_stringValue!=null)
        l_maxLength=p_stringValue.length;
      if(p_dateValue!=null)
        l_maxLength=Math.max(l_maxLength, p_dateValue.length);
      if(p_numberValue!=null)
        l_maxLength=Math.max(l_maxLength, p_numberValue.length);
      if(p_shortStringValue!=null)
        l_maxLength=Math.max(l_maxLength, p_shortStringValue.length);
      int l_oldMaxLength=0;
      if(m_stringValue!=null)
        l_oldMaxLength=m_stringValue.length;
      if(m_dateValue!=null)
        l_oldMaxLength=Math.max(l_oldMaxLength, m_dateValue.length);
      if(m_numberValue!=null)
        l_oldMaxLength=Math.max(l_oldMaxLength, m_numberValue.length);
      if(m_shortStringValue!=null)
        l_oldMaxLength=Math.max(l_oldMaxLength, m_shortStringValue.length);

      String l_stringValue;
      Long l_numberValue;
      Timestamp l_dateValue;
      String l_shortStringValue;
      for(; l_count<l_maxLength; l_count++){
        l_stringValue=null;
        if(p_stringValue!=null && p_stringValue.length!=0)
          l_stringValue=p_stringValue[l_count];
        l_numberValue=null;
        if(p_numberValue!=null && p_numberValue.length!=0)
          l_numberValue=p_numberValue[l_count];
        l_dateValue=null;
        if(p_dateValue!=null && p_dateValue.length!=0)
          l_dateValue=p_dateValue[l_count];
        l_shortStringValue=null;
        if(p_shortStringValue!=null && p_shortStringValue.length!=0)
          l_shortStringValue=p_shortStringValue[l_count];
        // Positions the old value already had are updated in place, and the rest are created. For
        // example, with 3 old values and 5 new ones, positions 0 to 2 are updated and 3 and 4 are
        // created.
        if(l_count<l_oldMaxLength){
          // update it
          l_deadSql.updateProperty(l_dbcon, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, p_valueLanguage, m_dirEnt.getID(), m_versionNumber, ((DeadPropertyDefinition)(getPropertyDefinition())).getID(), l_count );
        }
        else{
          // create it
          l_deadSql.createA(l_dbcon, m_dirEnt.getID(), m_versionNumber, ((DeadPropertyDefinition)(getPropertyDefinition())).getID(), l_count, l_shortStringValue, l_numberValue, l_dateValue, l_stringValue, p_valueLanguage );
        }
      }
      // delete any old multi-values not needed any more
      if(l_count<l_oldMaxLength){
        // This removes rows from position l_count upward. For example, with 3 old values and 1 new
        // one, position 0 is kept and positions 1 and 2 are removed.
        l_deadSql.updatePropertyDeleteExtra(l_dbcon, m_dirEnt.getID(), m_versionNumber, ((DeadPropertyDefinition)(getPropertyDefinition())).getID(),  l_count );
      }

      // add the value namespaces not yet stored for this property
      if(p_valueNamespaces!=null){
        Iterator l_iter=p_valueNamespaces.iterator();
        Namespace l_ns;
        while(l_iter.hasNext()){
          l_ns=(Namespace)l_iter.next();
          // Namespaces are only ever added here. A namespace left out of the new set stays in the
          // db and in m_valueNamespaces.
          if(!m_valueNamespaces.contains(l_ns))
            l_deadSql.addPropertyNamespace(l_dbcon, m_dirEnt.getID(), ((DeadPropertyDefinition)(getPropertyDefinition())).getID(), l_ns.getID() );
        }
      }

      // The new arrays are stored as given, not copied, so a caller that later changes them
      // changes this property's cached values.
      m_shortStringValue=p_shortStringValue;
      m_stringValue=p_stringValue;
      m_numberValue=p_numberValue;
      m_dateValue=p_dateValue;
      m_valueLang=p_valueLanguage;
      if( p_valueNamespaces!=null )
        m_valueNamespaces.addAll(p_valueNamespaces);

    } catch (InternalException l_ie ) {
      throw new StorageServerException("DeadProperty:20", l_ie, m_dirEnt.getContext() );
    }

    // If the db write throws, the fields keep their old values and no event is fired.
    throwPropChangeEvent(getValue(), l_oldValue); // must come after the new values are stored
  }


  /**
   * Adds a property changed event to the context if the value has changed.
   */
  protected void throwPropChangeEvent( String p_newValue, String p_oldValue ){
    // p_newValue must not be null. An event fires only when the string form changes, so a change
    // to language or namespaces alone fires none.
    if(!p_newValue.equals(p_oldValue)){
      // m_context must be a ContextImpl, or this cast fails.
      ContextImpl l_context=(ContextImpl)m_context;
      FileSystemEntryPropertyChangedEventImpl l_event=new FileSystemEntryPropertyChangedEventImpl( m_dirEnt, m_propDef.getPropertyID(), p_newValue );
      l_context.addEvent( l_event, true );
    }
  }



  // --------------------- protected classes ---------------------------

  /**
   * Checks that every element of p_valueNamespaces is a Namespace
   */
  protected static void validatePropertyValues( PropertyID p_qName, HashSet p_valueNamespaces, Context p_context ) throws PropertyInvalidException, InvalidRequestException {
    Iterator l_iter;

    // A null set passes. Any element that is not a Namespace rejects the whole set before anything
    // is written.
    if(p_valueNamespaces!=null){
      l_iter = p_valueNamespaces.iterator();
      while( l_iter.hasNext() )
        if( !(l_iter.next() instanceof Namespace))
          throw new InvalidRequestException("DeadProperty:63  Non-namespaces found in p_valueNamespaces", p_context );
    }
  }




  /**
   * The elements are shared, not cloned, which is enough because String is immutable.
   */
  protected static String[] copyStringArray( String[] p_in ) {
    if(p_in==null) return null;

    String[] l_out=new String[p_in.length];
    for(int i=0; i<p_in.length; i++)
      l_out[i]=p_in[i];
    return l_out;
  }

  /**
   * Timestamp is mutable, so each element is cloned and null elements stay null.
   */
  protected static Timestamp[] copyTimestampArray( Timestamp[] p_in ) {
    if(p_in==null) return null;

    Timestamp[] l_out=new Timestamp[p_in.length];
    for(int i=0; i<p_in.length; i++){
      if(p_in[i]==null)
        l_out[i]=null;
      else
        l_out[i]=(Timestamp)(p_in[i].clone());
    }
    return l_out;
  }
  /**
   * The elements are shared, not cloned, which is enough because Long is immutable.
   */
  protected static Long[] copyLongArray( Long[] p_in ) {
    if(p_in==null) return null;

    Long[] l_out=new Long[p_in.length];
    for(int i=0; i<p_in.length; i++)
      l_out[i]=p_in[i];
    return l_out;
  }


  // --------------------- protected members ---------------------------

  /**
   * The DirectoryEntry which has this as a dead property
   */
  protected DirectoryEntry m_dirEnt;


  /**
   * The versionNumber of the property.
   */
  protected int m_versionNumber;


  /**
   * The xml:lang clause
   */
  protected String m_valueLang;


  /**
   * The string value of the property
   */
  protected String[] m_stringValue;

  /**
   * The numeric value of the property.
   */
  protected Long[] m_numberValue;

  /**
   * The timestamp value of the property.
   */
  protected Timestamp[] m_dateValue;

  /**
   * The short string value of the property.
   */
  protected String[] m_shortStringValue;




  // -------------------------- STATIC CLASS VARIABLES --------------------------
  protected static String m_className="com.bridelin.fileSystem.properties.DeadProperty";

  // ------------------------ PRIVATE METHODS ------------------------

  private static DeadProperty createOnLoad( DirectoryEntry p_dirEnt, PropertyCache p_propCache, int p_propDefinitionID, Vector p_shortStringValue, Vector p_numberValue, Vector p_dateValue, Vector p_stringValue, HashSet p_innerNamespaces, String p_valueLang, Context p_context ) throws StorageServerException {
    try {
      DeadPropertyDefinition l_propDef=DeadPropertyDefinition.findDeadDefinition( p_propDefinitionID );
      if( l_propDef==null ) throw new StorageServerException("DeadProperty:486 -- Property ID "+p_propDefinitionID+" found in property table, but "+"cannot be found in the PropertyDefinition table", p_context );

      // reuse the property if it is already in the cache
      DeadProperty l_dead=p_propCache.internalFind( l_propDef.getPropertyID() );
      if( l_dead==null ) {
        // create a new property and put it in the cache
        int l_dataType=l_propDef.getDatatype();

        // The version number comes from the chosen cache, not from the rows that were read.
        int l_versionNumber=p_propCache.getVersionNumber();

        // Each datatype reads only its own column. Types 1, 0 and 2 read the long strings; 9, 10,
        // 7 and the boolean array read the short strings; 3 and 4 read the numbers; 5 and 6 read
        // the timestamps. Any other code ends up as a BooleanArrayDeadProperty.
        if( l_dataType==1 )
          l_dead=new StringDeadProperty( l_propDef, (String[])p_stringValue.toArray(new String[p_stringValue.size()]), p_valueLang, p_innerNamespaces, p_dirEnt, l_versionNumber );
        else if( l_dataType==9 )
          l_dead=new ShortStringDeadProperty( l_propDef, (String[])p_shortStringValue.toArray(new String[p_shortStringValue.size()]), p_valueLang, p_innerNamespaces, p_dirEnt, l_versionNumber );
        else if( l_dataType==0 )
          l_dead=new XmlDeadProperty( l_propDef, (String[])p_stringValue.toArray(new String[p_stringValue.size()]), p_valueLang, p_innerNamespaces, p_dirEnt, l_versionNumber );
        else if( l_dataType==3 )
          l_dead=new LongDeadProperty( l_propDef, (Long[])p_numberValue.toArray(new Long[p_numberValue.size()]), p_dirEnt, l_versionNumber );
        else if( l_dataType==5 )
          l_dead=new TimestampDeadProperty( l_propDef, (Timestamp[])p_dateValue.toArray(new Timestamp[p_dateValue.size()]), p_dirEnt, l_versionNumber );
        else if( l_dataType==7 )
          l_dead=new BooleanDeadProperty( l_propDef, (String[])p_shortStringValue.toArray(new String[p_shortStringValue.size()]), p_dirEnt, l_versionNumber );
        else if( l_dataType==10 )
          l_dead=new ShortStringArrayDeadProperty( l_propDef, (String[])p_shortStringValue.toArray(new String[p_shortStringValue.size()]), p_dirEnt, l_versionNumber );
        else if( l_dataType==2 )
          l_dead=new StringArrayDeadProperty( l_propDef, (String[])p_stringValue.toArray(new String[p_stringValue.size()]), p_dirEnt, l_versionNumber );
        else if( l_dataType==4 )
          l_dead=new LongArrayDeadProperty( l_propDef, (Long[])p_numberValue.toArray(new Long[p_numberValue.size()]), p_dirEnt, l_versionNumber );
        else if( l_dataType==6 )
          l_dead=new TimestampArrayDeadProperty( l_propDef, (Timestamp[])p_dateValue.toArray(new Timestamp[p_dateValue.size()]), p_dirEnt, l_versionNumber );
        else // the only array type left is boolean
          l_dead=new BooleanArrayDeadProperty( l_propDef, (String[])p_shortStringValue.toArray(new String[p_shortStringValue.size()]), p_dirEnt, l_versionNumber );


        // A property is added only when it was missing, so each property ID appears at most once
        // per cache.
        p_propCache.addPropertyToCache( l_dead );
      }
      return l_dead;
    } catch (InternalException l_ie ) {
      throw new StorageServerException("DeadProperty:498", l_ie, p_context );
    }
  }




  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/DeadProperty.java,v 42.31 2004/09/29 01:11:59 jdoe Exp $");

}
