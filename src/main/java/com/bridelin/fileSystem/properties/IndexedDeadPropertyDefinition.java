/*
 * Defines dead properties that are indexed: each is bound to a numbered column slot, from 1 to
 * MAX_NUMBER_INDEXED_PROPERTIES, for its datatype. createIndexedPropertyDefinition validates the
 * datatype and slot, rejects a taken slot or an existing property name, inserts a row, and adds
 * the new definition to DeadPropertyDefinitionCache. getIndexedDefinitions rebuilds every indexed
 * definition from the database. The three query methods hand the datatype and slot number to
 * DaslSql so it can build FROM, WHERE and ORDER BY clauses against the slot's column.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.fileSystem.properties.sql.DeadPropertyDefinitionSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Vector;

public class IndexedDeadPropertyDefinition extends DeadPropertyDefinition
{
   /**
    * Upper bound of the slot range; only slots 1 through 5 can be assigned to a datatype.
    */
   public static final int MAX_NUMBER_INDEXED_PROPERTIES = 5;

   /**
    * Slot number within the datatype's indexed columns. It is fixed at construction and passed to
    * every DaslSql call so the SQL targets that column.
    */
   private int m_column;


   public static IndexedDeadPropertyDefinition createIndexedPropertyDefinition(String p_namespace, String p_propertyName, int p_datatype, boolean p_isReadable, boolean p_isWriteable, boolean p_isCaseSensitive, int p_column, Context p_context) throws StorageServerException, DuplicatePropertyDefinitionException
   {
      // Any datatype code other than these three is rejected before the slot check or any database
      // work.
      if( p_datatype != 9 && p_datatype != 3 && p_datatype != 5)
         throw new StorageServerException("IndexedDeadPropDef:93", p_context);

      // For the three accepted datatypes, slots outside 1 to 5 fail with a datatype-specific
      // message. For example, column 0 or 6 throws, and column 5 passes.
      if (p_datatype == PropertyDefinition.DATATYPE_SHORT_STRING && (p_column < 1 || p_column > MAX_NUMBER_INDEXED_PROPERTIES))
         throw new StorageServerException("IndexedDeadPropertyDef:61", p_context);

      if (p_datatype == PropertyDefinition.DATATYPE_LONG && (p_column < 1 || p_column > MAX_NUMBER_INDEXED_PROPERTIES))
         throw new StorageServerException("IndexedDeadPropertyDef:67", p_context);

      if (p_datatype == PropertyDefinition.DATATYPE_TIMESTAMP && (p_column < 1 || p_column > MAX_NUMBER_INDEXED_PROPERTIES))
         throw new StorageServerException("IndexedDeadPropertyDef:73", p_context);

      try {
         // A slot can hold only one definition per datatype. A cached definition for the same
         // datatype and column counts as a duplicate even if its name differs.
         IndexedDeadPropertyDefinition l_found = DeadPropertyDefinitionCache.getIndexedDef(p_datatype, p_column, p_context);

         if( l_found != null )
            throw new DuplicatePropertyDefinitionException("IndexedDeadPropDef:91", p_context);

         // The namespace is looked up and created if absent. This happens before the
         // name-duplicate check below, so it runs even when that check then throws.
         Namespace l_namespace = Namespace.find(p_namespace);

         if( l_namespace == null )
            l_namespace = Namespace.create(p_namespace);

         PropertyID l_propID = new PropertyID(l_namespace, p_propertyName);

         DeadPropertyDefinition l_propDef = (DeadPropertyDefinition) DeadPropertyDefinition.find(l_propID, p_context);
         if( l_propDef != null )
            throw new DuplicatePropertyDefinitionException("DeadPropertyDefintion:66", p_context);

         // The new definition's id comes from the sequence before the insert, so the same id is
         // used in the row and in the in-memory object.
         int l_id = SequenceGenerator.getNextval("xy_property_definitions");

         JDBCConnection l_connection = ((ContextImpl) p_context).getBaseDBConnection();
         DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql) l_connection.sqlClassLookup("com.bridelin.fileSystem.properties.DeadPropertyDefinition");

         // The row is written with the indexed flags and the slot number. The object is then built
         // from the same values and cached, so later getIndexedDef calls for this slot find it.
         l_sql.create(l_connection, l_id, l_namespace.getID(), p_propertyName, p_datatype, true, p_isReadable, p_isWriteable, p_isCaseSensitive, true, p_column);

         IndexedDeadPropertyDefinition l_return = new IndexedDeadPropertyDefinition(l_propID, l_id, p_datatype, p_isReadable, p_isWriteable, p_isCaseSensitive, p_column);
         DeadPropertyDefinitionCache.addDefinition(l_return);
         return l_return;

      } catch( InternalException l_ie ) {
         // Database-layer failures from lookup, sequence or insert surface as
         // StorageServerException. Duplicate exceptions pass through unwrapped.
         throw new StorageServerException("DeadPropertyDefinition:51", l_ie, p_context);
      }
   }


   public static HashSet getIndexedDefinitions(Context p_context) throws StorageServerException
   {
      HashSet l_return = new HashSet();

      try {
         JDBCConnection l_connection = ((ContextImpl) p_context).getBaseDBConnection();
         DeadPropertyDefinitionSql l_sql = (DeadPropertyDefinitionSql) l_connection.sqlClassLookup("com.bridelin.fileSystem.properties.DeadPropertyDefinition");

         JDBCResultSet l_rset = null;

         try {
            // Reads columns 1, 2, 3, 4, 6, 7, 8 and 10 by position; columns 5 and 9 are not used
            // here. Any of the flag columns counts as true only when it holds exactly "Y".
            l_rset = l_sql.getAllIndexedProperties(l_connection);
            while(l_rset.next()) {
               int l_id = l_rset.getInt(1);

               Namespace l_ns = Namespace.find(l_rset.getInt(2));
               PropertyID l_propID =  new PropertyID(l_ns, l_rset.getUTF8String(3));

               l_return.add(new IndexedDeadPropertyDefinition(l_propID, l_id, l_rset.getInt(4), l_rset.getString(6).equals("Y"), l_rset.getString(7).equals("Y"), l_rset.getString(8).equals("Y"), l_rset.getInt(10)));
            }
         } finally {
            // Closes the result set even if row reading throws; a failed query leaves l_rset null,
            // so nothing is closed.
            if( l_rset != null)
               l_rset.close();
         }
      } catch( InternalException l_ie ) {
         throw new StorageServerException("DeadPropertyDefinition:162", l_ie, p_context);
      }

      return l_return;
   }


   /**
    * Delegates to DaslSql with this definition's datatype and slot, so the generated test uses the
    * slot's column.
    */
   public void isDefinedSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException
   {
      p_daslSql.deadIndexedPropertyIsDefinedSql(p_from, p_where, p_whereBinds, this.getDatatype(), m_column);
   }

   public void orderBySql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseless, Vector p_whereBinds) throws ParseException, BadRequestException
   {
      p_daslSql.deadIndexedPropertyOrderBySql(p_from, p_where, p_isCaseless, p_whereBinds, p_orderBy, this.getDatatype(), m_column);
   }



   /**
    * For short strings, the value is lowercased when the definition is not case sensitive.
    * Case-insensitive matching is requested only when the query asks for it and the definition is
    * case sensitive. Long and timestamp values are only checked for format; the original string is
    * passed on unchanged.
    */
   public void whereSql(DaslSql p_daslSql, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws BadRequestException, ParseException
   {
      boolean l_caseSensitive = true;
      String l_value = p_value;

      if( this.getDatatype() == PropertyDefinition.DATATYPE_SHORT_STRING ) {

         if( isCaseSensitive() == false)
            l_value = p_value.toLowerCase();

         if( p_isCaseSensitive == false && isCaseSensitive() == true)
            l_caseSensitive = false;

      } else if( this.getDatatype() == PropertyDefinition.DATATYPE_LONG ) {
         try {
            // Parsed only to validate. For example, "12" passes and "12.5" or "" raises
            // BadRequestException.
            Long.valueOf(p_value);
         } catch( NumberFormatException l_nfe ) {
            throw new BadRequestException("Value does not match Long Definition");
         }
      } else {

         // Every datatype other than short string and long reaches this branch and is validated as
         // an ISO 8601 timestamp.
         try {
            WebdavUtil.convertISO8601ToTimeStamp(p_value);
         } catch( IllegalArgumentException l_iae ) {
            throw new BadRequestException("Value does not match Timestamp Definition");
         }

      }

      p_daslSql.deadIndexedPropertyWhereSql(p_from, p_where, p_whereBinds, l_value, p_operator, l_caseSensitive, getDatatype(), m_column, p_isNot);
   }


   public int getColumnNumber()
   {
      return m_column;
   }


   /**
    * The constructor is protected, so outside this package and its subclasses, instances come from
    * createIndexedPropertyDefinition or getIndexedDefinitions.
    */
   protected IndexedDeadPropertyDefinition(PropertyID p_propID, int p_ID, int p_datatype, boolean p_isReadable, boolean p_isWriteable, boolean p_isCaseSensitive, int p_column)
   {
      super(p_propID, p_ID, p_datatype, true, p_isReadable, p_isWriteable, p_isCaseSensitive);
      m_column = p_column;
   }

   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/IndexedDeadPropertyDefinition.java,v 42.4 2004/09/15 01:32:46 devuser Exp $");
}
