/*
 * Runs the SQL for a file's dead properties across three tables: value rows keyed by file,
 * version, definition and position; namespace rows keyed by file and definition only; and indexed
 * rows holding up to five string, long and timestamp columns per file version. Each public method
 * takes a caller-supplied JDBCConnection, uses the XYF_ tables when the ID passed is nonzero and
 * the XY_ tables when it is zero, and wraps any SQLException in an InternalException. Write
 * methods close their statements before returning. The two load methods hand the open statement
 * and result set to getJDBCResultSet for the caller to read. Values saved under version -10 are
 * moved to a real version by updateWorkingResourceProperties.
 */
package com.bridelin.fileSystem.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Class to contain all SQL related to the DeadProperty object.
 */
public class DeadPropertySql {

  /**
   * Inserts one value row for a definition at a given value position. A multi-valued property
   * therefore takes one call per position. A second call with the same file, version, definition
   * and position adds another row unless the table forbids it.
   */
  public void createA(JDBCConnection p_dbcon,
                      int p_fileID,
                      int p_versionNumber,
                      int p_propertyDefinitionID,
                      int p_valuePosition,
                      String p_shortStringValue,
                      Long p_numberValue,
                      Timestamp p_dateValue,
                      String p_stringValue,
                      String p_valueLang)
    throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        // The table set is chosen from the file ID alone, so a file ID of 0 writes to
        // XY_FILE_PROPERTIES and any other ID writes to XYF_FILE_PROPERTIES.
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_PROPERTIES = (l_isDocstore ? "XYF_FILE_PROPERTIES" : "XY_FILE_PROPERTIES");
        l_stmt = p_dbcon.prepareStatement(
          "INSERT INTO " + FILE_PROPERTIES +
          " (FILE_ID, VERSION_NUMBER, " +
          "PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, " +
          "NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG) " +
          "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        l_stmt.setInt(1, p_fileID);
        l_stmt.setInt(2, p_versionNumber);
        l_stmt.setInt(3, p_propertyDefinitionID);
        l_stmt.setInt(4, p_valuePosition);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_shortStringValue);

        // A null Long is bound as SQL NULL typed BIGINT; unboxing it with longValue would throw a
        // NullPointerException instead.
        if (p_numberValue != null) {
          l_stmt.setLong(6, p_numberValue.longValue());
        } else {
          l_stmt.setNull(6, Types.BIGINT);
        }

        l_stmt.setTimestamp(7, p_dateValue);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_stringValue);
        l_stmt.setString(9, p_valueLang);
        l_stmt.execute();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:78", l_sqe);
    }

  }

  /**
   * Returns every value row of the file for either of two versions. Callers tell the versions
   * apart by the VERSION_NUMBER column, the ninth selected. Passing the same number twice loads a
   * single version.
   */
  public JDBCResultSet loadDeadProperties(JDBCConnection p_dbcon,
                                          int p_fileID,
                                          int p_versionNumber,
                                          int p_secondVersionNumer)
    throws InternalException {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      boolean l_isDocstore = (p_fileID != 0);
      String FILE_PROPERTIES = (l_isDocstore ? "XYF_FILE_PROPERTIES" : "XY_FILE_PROPERTIES");
      String PROPERTY_NAMESPACES = (l_isDocstore ? "XYF_PROPERTY_NAMESPACES" : "XY_PROPERTY_NAMESPACES");

      // The first branch joins value rows to their namespace rows. The second returns rows that
      // have no namespace row, with -1 in place of NAMESPACE_ID. A definition with several
      // namespace rows yields one row per namespace. UNION drops exact duplicates, and ORDER BY 1,
      // 2 sorts by definition ID and then value position, so rows of both versions interleave.
      l_stmt = p_dbcon.prepareStatement(
        "SELECT XFP.PROPERTY_DEFINITION_ID, XFP.VALUE_POSITION, " +
        "XFP.SHORT_STRING_VALUE, XFP.NUMBER_VALUE, XFP.DATE_VALUE, " +
        "XFP.STRING_VALUE, XFP.VALUE_LANG, XPN.NAMESPACE_ID, XFP.VERSION_NUMBER FROM " +
        FILE_PROPERTIES + " XFP, " +
        "     " + PROPERTY_NAMESPACES + " XPN " +
        "WHERE XFP.FILE_ID = XPN.FILE_ID " +
        "      AND XFP.PROPERTY_DEFINITION_ID = XPN.PROPERTY_DEFINITION_ID " +
        "      AND XFP.FILE_ID = ? AND XFP.VERSION_NUMBER IN (?, ?) " +
        "UNION " +
        "SELECT XFP.PROPERTY_DEFINITION_ID, XFP.VALUE_POSITION, " +
        "XFP.SHORT_STRING_VALUE, XFP.NUMBER_VALUE, XFP.DATE_VALUE, " +
        "XFP.STRING_VALUE, XFP.VALUE_LANG, -1, XFP.VERSION_NUMBER " +
        "FROM " + FILE_PROPERTIES +" XFP " +
        "WHERE XFP.FILE_ID = ? AND XFP.VERSION_NUMBER IN (?, ?) " +
        "AND NOT EXISTS (SELECT -1 FROM " + PROPERTY_NAMESPACES +
        " WHERE " +
        "                FILE_ID = XFP.FILE_ID AND " +
        "                PROPERTY_DEFINITION_ID = XFP.PROPERTY_DEFINITION_ID) " +
        "ORDER BY 1, 2");

      // The six placeholders are two identical triples, one for each branch of the UNION. The
      // order of the two version numbers inside IN does not matter.
      l_stmt.setInt(1, p_fileID);
      l_stmt.setInt(2, p_secondVersionNumer);
      l_stmt.setInt(3, p_versionNumber);  
      l_stmt.setInt(4, p_fileID);
      l_stmt.setInt(5, p_secondVersionNumer);
      l_stmt.setInt(6, p_versionNumber);

      l_rset = l_stmt.executeQuery();
      // On success the statement and result set stay open and are passed to the connection's
      // wrapper rather than closed here.
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      // Cleanup runs only on failure. Close errors are ignored so that the original SQLException
      // is the one wrapped.
      try {
        if (l_rset != null) {
          l_rset.close();
        }
        if (l_stmt != null) {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2) {/*ignore*/}

      throw new InternalException("DeadPropertySql:30", l_sqe);
    }
  }

  /**
   * Overwrites all five value columns of the single row matching file, version, definition and
   * position. Columns whose argument is null become NULL.
   */
  public void updateProperty(JDBCConnection p_dbcon,
                             String p_shortStringValue,
                             Long p_numberValue,
                             Timestamp p_dateValue,
                             String p_stringValue,
                             String p_valueLang,
                             int p_fileID,
                             int p_versionNumber,
                             int p_definitionID,
                             int p_valuePosition)
    throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_PROPERTIES = (l_isDocstore ? "XYF_FILE_PROPERTIES" : "XY_FILE_PROPERTIES");
        l_stmt = p_dbcon.prepareStatement(
          "UPDATE " + FILE_PROPERTIES +
          " SET SHORT_STRING_VALUE = ?, " +
          "NUMBER_VALUE = ?, DATE_VALUE = ?, STRING_VALUE = ?, VALUE_LANG = ? " +
          "WHERE FILE_ID = ? AND VERSION_NUMBER = ? " +
          "AND PROPERTY_DEFINITION_ID = ? AND VALUE_POSITION = ?");

        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_shortStringValue);

        if (p_numberValue == null) {
          l_stmt.setNull(2, Types.BIGINT);
        } else {
          l_stmt.setLong(2, p_numberValue.longValue());
        }

        l_stmt.setTimestamp(3, p_dateValue);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_stringValue);
        l_stmt.setString(5, p_valueLang);
        l_stmt.setInt(6, p_fileID);
        l_stmt.setInt(7, p_versionNumber);
        l_stmt.setInt(8, p_definitionID);
        l_stmt.setInt(9, p_valuePosition);
        int l_result = l_stmt.executeUpdate();

        // A count other than one is logged but not thrown. Zero means no row matched and nothing
        // was inserted; more than one means duplicate keys were all overwritten.
        if (l_result != 1) {
          XSSLog.log(XSSLog.PROPERTY_ERROR, "DeadPropertySql:178", "Error updating existing dead property: " + l_result + " records changed");
        }

      } finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:40", l_sqe);
    }
  }

  /**
   * Removes value rows at the given position and above for one definition and version, leaving
   * lower positions intact. For example, with positions 0 to 4 stored, a call with 2 deletes 2, 3
   * and 4.
   */
  public void updatePropertyDeleteExtra(JDBCConnection p_dbcon,
                                        int p_fileID,
                                        int p_versionNumber,
                                        int p_definitionID,
                                        int p_valuePosition)
    throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_PROPERTIES = (l_isDocstore ? "XYF_FILE_PROPERTIES" : "XY_FILE_PROPERTIES");
        l_stmt = p_dbcon.prepareStatement(
          "DELETE FROM " +FILE_PROPERTIES + " " +
          "WHERE FILE_ID = ? AND VERSION_NUMBER = ? " +
          "AND PROPERTY_DEFINITION_ID = ? AND VALUE_POSITION >= ?");
        l_stmt.setInt(1, p_fileID);
        l_stmt.setInt(2, p_versionNumber);
        l_stmt.setInt(3, p_definitionID);
        l_stmt.setInt(4, p_valuePosition);
        l_stmt.executeUpdate();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:231", l_sqe);
    }
  }

  /**
   * Namespace rows carry no version number, so a namespace recorded here applies to the definition
   * in every version of the file.
   */
  public void addPropertyNamespace(JDBCConnection p_dbcon,
                                   int p_fileID,
                                   int p_defintionID,
                                   int p_internalNamespaceID)
    throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String PROPERTY_NAMESPACES = (l_isDocstore ? "XYF_PROPERTY_NAMESPACES" : "XY_PROPERTY_NAMESPACES");
        // The insert selects from BRIDELIN_DUAL only when the same file, definition and namespace
        // triple is absent. Repeating the call adds no duplicate row.
        l_stmt = p_dbcon.prepareStatement(
          "INSERT INTO " + PROPERTY_NAMESPACES +
          " (FILE_ID, " +
          "PROPERTY_DEFINITION_ID, NAMESPACE_ID) SELECT ?, ?, ? " +
          "FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM " +
          PROPERTY_NAMESPACES + " WHERE FILE_ID = ? AND " +
          "PROPERTY_DEFINITION_ID = ? AND NAMESPACE_ID =?)");
        // Parameters 1 to 3 are the values inserted and 4 to 6 feed the NOT EXISTS check, so both
        // triples must match.
        l_stmt.setInt(1, p_fileID);
        l_stmt.setInt(2, p_defintionID);
        l_stmt.setInt(3, p_internalNamespaceID);
        l_stmt.setInt(4, p_fileID);
        l_stmt.setInt(5, p_defintionID);
        l_stmt.setInt(6, p_internalNamespaceID);

        l_stmt.execute();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:50", l_sqe);
    }

  }

  /**
   * Given the values for a property definition, fill in the
   * appropriate values in the indexed properties table.
   *
   */
  public void createIndexed(JDBCConnection p_dbcon,
                            int p_fileID,
                            int p_versionNumber,
                            Object p_value,
                            int p_datatype,
                            int p_columnNumber)
      throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_INDEXED_PROPS = (l_isDocstore ? "XYF_FILE_INDEXED_PROPS" : "XY_FILE_INDEXED_PROPS");

        // The column name is built by getColumnName and joined into the SQL text rather than
        // bound. For example, DATATYPE_LONG with column 3 inserts into LONG3.
        l_stmt = p_dbcon.prepareStatement(
            "INSERT INTO " + FILE_INDEXED_PROPS +
            " (FILE_ID, VERSION_NUMBER, " + getColumnName(p_datatype, p_columnNumber) + ") " +
            "VALUES (?, ?, ?)");

        l_stmt.setInt(1, p_fileID);
        l_stmt.setInt(2, p_versionNumber);
        // 9: string, 3: long, otherwise timestamp
        if (p_datatype == PropertyDefinition.DATATYPE_SHORT_STRING) {
          ((JDBCPreparedStatement)l_stmt).setUTF8String(3, (String)p_value);
        } else if (p_datatype == PropertyDefinition.DATATYPE_LONG) {
          if (p_value == null) {
            l_stmt.setNull(3, Types.BIGINT);
          } else {
            l_stmt.setLong(3, ((Long)p_value).longValue());
          }
        } else {
          l_stmt.setTimestamp(3, (Timestamp)p_value);
        }

        l_stmt.execute();

      } finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:314", l_sqe);
    }

  }

  /**
   * Sets one indexed column on every row for the file and version, choosing the column as
   * createIndexed does. The value type must match the datatype in the same way.
   */
  public void updateIndexedProperty(JDBCConnection p_dbcon,
                                    Object p_value,
                                    int p_datatype,
                                    int p_columnNumber,
                                    int p_fileID,
                                    int p_versionNumber)
      throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_INDEXED_PROPS = (l_isDocstore ? "XYF_FILE_INDEXED_PROPS" : "XY_FILE_INDEXED_PROPS");

        l_stmt = p_dbcon.prepareStatement(
          "UPDATE " + FILE_INDEXED_PROPS +
          " SET " + getColumnName(p_datatype, p_columnNumber) + " = ? " +
          "WHERE FILE_ID = ? AND VERSION_NUMBER = ?");

        if (p_datatype == PropertyDefinition.DATATYPE_SHORT_STRING) {
          ((JDBCPreparedStatement)l_stmt).setUTF8String(1, (String)p_value);
        } else if (p_datatype == PropertyDefinition.DATATYPE_LONG) {
          if (p_value == null) {
            l_stmt.setNull(1, Types.BIGINT);
          } else {
            l_stmt.setLong(1, ((Long)p_value).longValue());
          }
        } else {
          l_stmt.setTimestamp(1, (Timestamp)p_value);
        }

        l_stmt.setInt(2, p_fileID);
        l_stmt.setInt(3, p_versionNumber);
        int l_result = l_stmt.executeUpdate();

        // Zero updated rows means createIndexed has not run for this file version. More than one
        // means several indexed rows exist for it. In both cases the count is only logged.
        if (l_result != 1) {
          XSSLog.log(XSSLog.PROPERTY_ERROR, "DeadPropertySql:363", "Error updating existing dead indexed property: " + l_result + " records changed");
        }

      } finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:374", l_sqe);
    }
  }

  /**
   * Columns come back in a fixed order: STRING1 to STRING5 at positions 1 to 5, LONG1 to LONG5 at
   * 6 to 10 and TIMESTAMP1 to TIMESTAMP5 at 11 to 15. The statement and result set are handed over
   * open, as in loadDeadProperties.
   */
  public JDBCResultSet loadIndexedProperties(JDBCConnection p_dbcon,
                                          int p_fileID,
                                          int p_versionNumber)
      throws InternalException {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      boolean l_isDocstore = (p_fileID != 0);
      String FILE_INDEXED_PROPS = (l_isDocstore ? "XYF_FILE_INDEXED_PROPS" : "XY_FILE_INDEXED_PROPS");

      l_stmt = p_dbcon.prepareStatement(
          "SELECT STRING1, STRING2, STRING3, STRING4, STRING5, " +
          "LONG1, LONG2, LONG3, LONG4, LONG5, " +
          "TIMESTAMP1, TIMESTAMP2, TIMESTAMP3," +
          "TIMESTAMP4, TIMESTAMP5 " +
          "FROM " + FILE_INDEXED_PROPS + " " +
          "WHERE FILE_ID = ? AND VERSION_NUMBER = ?");

      l_stmt.setInt(1, p_fileID);
      l_stmt.setInt(2, p_versionNumber);

      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
        if (l_rset != null) {
          l_rset.close();
        }
        if (l_stmt != null) {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2) {/*ignore*/}

      throw new InternalException("DeadPropertySql:165", l_sqe);
    }
  }

  /**
   * Deletes every value position of one definition in one version. When p_hasPropertyNamespaces is
   * true it also deletes that definition's namespace rows, which are not versioned, so they go for
   * all versions of the file.
   */
  public void delete(JDBCConnection p_dbcon,
                     int p_fileID,
                     int p_versionNumber,
                     int p_propertyDefID,
                     boolean p_hasPropertyNamespaces)
    throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_PROPERTIES = (l_isDocstore ? "XYF_FILE_PROPERTIES" : "XY_FILE_PROPERTIES");
        String PROPERTY_NAMESPACES = (l_isDocstore ? "XYF_PROPERTY_NAMESPACES" : "XY_PROPERTY_NAMESPACES");
        l_stmt = p_dbcon.prepareStatement(
          "DELETE FROM " + FILE_PROPERTIES + " " +
          "WHERE FILE_ID = ? AND VERSION_NUMBER = ? AND " +
          "PROPERTY_DEFINITION_ID = ?");
        l_stmt.setInt(1, p_fileID);
        l_stmt.setInt(2, p_versionNumber);
        l_stmt.setInt(3, p_propertyDefID);
        l_stmt.execute();
        // The first statement is closed and cleared before the second is prepared. The finally
        // block therefore closes only whichever statement is still open.
        l_stmt.close();
        l_stmt = null;

        if (p_hasPropertyNamespaces) {
          l_stmt = p_dbcon.prepareStatement(
            "DELETE FROM " + PROPERTY_NAMESPACES +" " +
            "WHERE FILE_ID = ? AND " +
            "PROPERTY_DEFINITION_ID = ?");
          l_stmt.setInt(1, p_fileID);
          l_stmt.setInt(2, p_propertyDefID);
          l_stmt.execute();
        }
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:70", l_sqe);
    }
  }

  /**
   * Removes the indexed rows of one file version. Value and namespace rows are left untouched.
   */
  public void deleteIndexed(JDBCConnection p_dbcon,
                            int p_fileID,
                            int p_versionNumber)
      throws InternalException {
    PreparedStatement l_stmt = null;

    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_INDEXED_PROPS = (l_isDocstore ? "XYF_FILE_INDEXED_PROPS" : "XY_FILE_INDEXED_PROPS");
        l_stmt = p_dbcon.prepareStatement(
            "DELETE FROM " + FILE_INDEXED_PROPS + " " +
            "WHERE FILE_ID = ? AND VERSION_NUMBER = ?");
        l_stmt.setInt(1, p_fileID);
        l_stmt.setInt(2, p_versionNumber);

        l_stmt.execute();
      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:70", l_sqe);
    }

  }

  /**
   * Clears value, namespace and indexed rows for the ID across all versions. Table selection
   * follows the same nonzero rule, applied to the directory ID.
   */
  public void deleteAllDeadPropertiesFromDirectory(JDBCConnection p_dbcon,
                                                   int p_directoryID)
   throws InternalException {
    PreparedStatement l_stmt = null;
    
    try {
      try {
        boolean l_isDocstore = (p_directoryID != 0);
        String FILE_PROPERTIES = (l_isDocstore ? "XYF_FILE_PROPERTIES" : "XY_FILE_PROPERTIES");
        String PROPERTY_NAMESPACES = (l_isDocstore ? "XYF_PROPERTY_NAMESPACES" : "XY_PROPERTY_NAMESPACES");
        String FILE_INDEXED_PROPS = (l_isDocstore ? "XYF_FILE_INDEXED_PROPS" : "XY_FILE_INDEXED_PROPS");

        // The three deletes run one after another on the same connection. If a later one fails,
        // the earlier ones have already executed, and whether they persist depends on how the
        // connection handles transactions.
        l_stmt = p_dbcon.prepareStatement(
            "DELETE FROM " + FILE_PROPERTIES + " " +
            "WHERE FILE_ID = ?");
        l_stmt.setInt(1, p_directoryID);
        l_stmt.execute();
        l_stmt.close();
        l_stmt = null;

        l_stmt = p_dbcon.prepareStatement(
            "DELETE FROM " + PROPERTY_NAMESPACES + " " +
            "WHERE FILE_ID = ?");
        l_stmt.setInt(1, p_directoryID);
        l_stmt.execute();
        l_stmt.close();
        l_stmt = null;

        l_stmt = p_dbcon.prepareStatement(
            "DELETE FROM " + FILE_INDEXED_PROPS + " " +
            "WHERE FILE_ID = ?");
        l_stmt.setInt(1, p_directoryID);
        l_stmt.execute();
        l_stmt.close();
        l_stmt = null;

      } finally {
        if (l_stmt != null) {
          l_stmt.close();
        }
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:309", l_sqe);
    }
  }

  /**
   * Moves versioned resources' DeadProperties (just the version number field) from the temporary
   * working version (-10) records to the specified version number.
   *
   * @param p_dbcon Database connection context.
   * @param p_fileID ID of the entry for which properties need to be updated.
   * @param p_versionNumber Version number to be used for the updated property snapshot.
   * @throws InternalException
   */
  public void updateWorkingResourceProperties(JDBCConnection p_dbcon, int p_fileID, int p_versionNumber) throws InternalException {
    PreparedStatement l_stmt = null;
    try {
      try {
        boolean l_isDocstore = (p_fileID != 0);
        String FILE_PROPERTIES = (l_isDocstore ? "XYF_FILE_PROPERTIES" : "XY_FILE_PROPERTIES");
        String FILE_INDEXED_PROPS = (l_isDocstore ? "XYF_FILE_INDEXED_PROPS" : "XY_FILE_INDEXED_PROPS");

        // The working version is joined into the SQL as the literal -10 while the target version
        // is bound. A file with no -10 rows updates nothing and raises no error.
        l_stmt = p_dbcon.prepareStatement(
          "UPDATE " + FILE_PROPERTIES +
          " SET VERSION_NUMBER = ? " +
          "WHERE FILE_ID = ? AND VERSION_NUMBER = " + -10
        );
        l_stmt.setInt(1,p_versionNumber);
        l_stmt.setInt(2,p_fileID);

        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;

        // Indexed rows are renumbered in the same way. Namespace rows have no version column and
        // need no change.
        l_stmt = p_dbcon.prepareStatement(
          "UPDATE " + FILE_INDEXED_PROPS +
          " SET VERSION_NUMBER = ? " +
          "WHERE FILE_ID = ? AND VERSION_NUMBER = " + -10
        );
        l_stmt.setInt(1,p_versionNumber);
        l_stmt.setInt(2,p_fileID);

        l_stmt.executeUpdate();
      }
      finally {
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe) {
      throw new InternalException("DeadPropertySql:40", l_sqe);
    }
  }

  /**
   * Return the column name for a given datatype and column number
   */
  protected String getColumnName(int p_datatype, int p_columnNumber) {
    if (p_datatype == PropertyDefinition.DATATYPE_SHORT_STRING) {
      return "STRING" + p_columnNumber;
    } else if (p_datatype == PropertyDefinition.DATATYPE_LONG) {
      return "LONG" + p_columnNumber;
    } else {
      return "TIMESTAMP" + p_columnNumber;
    }
  }

    /**
     * Initialised once when the class is loaded by passing this header string to
     * ClassVersionCache.addClass.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/DeadPropertySql.java,v 42.19 2004/09/17 18:16:01 devuser Exp $");

}
