package com.bridelin.fileSystem.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.ChildInheritOnCreateProperty;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.CreatedByProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.DisplayNameProperty;
import com.bridelin.webdav.properties.GetContentLanguageProperty;
import com.bridelin.webdav.properties.GetContentTypeProperty;
import com.bridelin.webdav.properties.LastModifiedByProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.OwnerProperty;
import com.bridelin.webdav.properties.QuotaAvailableBytesProperty;
import com.bridelin.webdav.properties.QuotaProperty;
import com.bridelin.webdav.properties.QuotaUsedBytesProperty;
import com.bridelin.webdav.properties.ResourceTypeProperty;
import com.bridelin.webdav.properties.SizeProperty;
import com.bridelin.webdav.properties.VersionProperty;
import com.bridelin.webdav.properties.VersioningProperty;

import java.text.ParseException;
import java.util.Vector;

/**
 * Builds the FROM, WHERE and ORDER BY SQL fragments used by DASL searches.
 */
public class DaslSql{

    /************************************************************************
     *               Begin Section: "Defined Values"
     ***********************************************************************/
    public final static int DEAD_PROP_STRING_COLUMN = 0;
    public final static int DEAD_PROP_LONG_COLUMN  = 1;
    public final static int DEAD_PROP_TIMESTAMP_COLUMN  = 2;
    /**
     * These codes select the XYF_FILE_PROPERTIES value column in getColumnName and
     * getWhereColumnName. The short string code is 3 and is tested explicitly there, while any
     * code other than 0, 1 and 3 falls to the date column.
     */
    public final static int DEAD_PROP_SHORT_STRING_COLUMN  = 3;

    /**
     * This define value is meant to be passed in to the DaslSql.webdavPropertyIsDefinedSql
     * to inidicate a filtered select of all resource (files and folders)
     */
    public static final int DEFINED_ALL_RESOURCES = 0;

    /**
     * This define value is meant to be passed in to the DaslSql.webdavPropertyIsDefinedSql
     * to inidicate a filtered select of only files
     */
    public static final int DEFINED_FILES_ONLY = 1;

    /**
     * This define value is meant to be passed in to the DaslSql.webdavPropertyIsDefinedSql
     * to inidicate a filtered select of only directories
     */
    public static final int DEFINED_DIRS_ONLY = 2;

    /************************************************************************
     *               End Section: "Defined Values"
     ***********************************************************************/

    /**
     * Called for properties that do not support ORDER BY; always throws.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     *
     * @param p_where is a StringBuffer containing the where clause.
     *
     * @param p_orderBy is a StringBuffer containing the order by clause.
     *
     * @param p_whereBinds is a Vector of bind variables corresponding to the where clause.
     */
    public void unsupportedOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds)
        throws ParseException, BadRequestException {
        // This shares the ORDER BY builders' parameter list but ignores every argument and leaves
        // all buffers unchanged.
        throw new BadRequestException("DaslSql:318  This property does not support orderby");
    }

    /**
     * Called for properties that are not supported in a where clause; always throws.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     *
     * @param p_where is a StringBuffer containing the where clause.
     *
     * @param p_orderBy is a StringBuffer containing the order by clause.
     *
     * @param p_whereBinds is a Vector of bind variables corresponding to the StringBuffer where.
     *
     * @param p_value is the value to be compared in this where clause.
     *
     * @param p_operator is the operator used in the where clause.  Although part
     * of the actual SQL statement, operators can not be bindvars as provided by the
     * <code>java.sql</code> classes.
     */
    public void unsupportedWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot)
        throws ParseException, BadRequestException {
        // This shares the WHERE builders' parameter list but ignores every argument and leaves all
        // buffers and binds unchanged.
        throw new BadRequestException("DaslSql:327  Property not supported in where clause");
    }

    /**
     * Returns a String Used in the ORDER BY statements to determine sort order.<br>
     * The return values of this method must be pre-pended with an "ORDER BY" to make a valid SQL statement
     *
     * @return String that is appended to an ORDER BY statement.
     */
    public String getDescending() {
        // The result is padded on both sides so it can follow a column expression directly, e.g.
        // "XF.FILE_SIZE DESC ".
        return " DESC ";
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to this type property.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the webdavPropertyIsDefinedSql requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_isDefined has three possible values;
     *        DEFINED_ALL_RESOURCES (int 0) used for determining if
     *                              the property is defined on all resources.
     *        DEFINED_FILES_ONLY (int 1) used for determining if the property is
     *                           defined for just files.
     *        DEFINED_DIRS_ONLY (int 2) used for determining if the property is defined
     *                          for just directories.
     */
    public void webdavPropertyIsDefinedSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, int p_isDefined) 
        throws ParseException {
        // Any value other than the three DEFINED_ constants appends nothing. The clause is not
        // parenthesized, so a caller combining it with OR must group it.
        if ( p_isDefined == DaslSql.DEFINED_ALL_RESOURCES ) {
            // For All Resource always defined, use a 1 = 1 select (always defined)
            p_where.append("1 = 1 ");
        } else if ( p_isDefined == DaslSql.DEFINED_FILES_ONLY ) {
            // For Files Only, check the type
            p_where.append("XF.FILE_TYPE_CODE = 'F' ");
        } else if ( p_isDefined == DaslSql.DEFINED_DIRS_ONLY ) {
            // For Directories Only, check the type
            p_where.append("XF.FILE_TYPE_CODE = 'D' ");
        }
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to this type property.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the webdavPropertyIsNonNullDefinedSql requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_isDefined has three possible values;
     *        DEFINED_ALL_RESOURCES (int 0) used for determining if
     *                              the property is defined on all resources.
     *        DEFINED_FILES_ONLY (int 1) used for determining if the property is
     *                           defined for just files.
     *        DEFINED_DIRS_ONLY (int 2) used for determining if the property is defined
     *                          for just directories.
     */
    public void webdavPropertyIsNonNullDefinedSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, int p_isDefined, PropertyID p_propID) 
        throws ParseException, InternalException {
        // The defined clause must end with a space before AND. If p_isDefined is not 0, 1 or 2,
        // nothing is appended and the clause begins with "AND". For files only and content length
        // the result is "XF.FILE_TYPE_CODE = 'F' AND XF.FILE_SIZE IS NOT NULL ".
        webdavPropertyIsDefinedSql(p_from, p_where, p_orderBy, p_whereBinds, p_isDefined);
        p_where.append("AND "); 
        p_where.append(columnLookupByPropertyID(p_propID)); 
        p_where.append(" IS NOT NULL "); 
    }

    /**
     * Appends an ORDER BY (not the keywords) to the StringBuffer.
     * ORDER BY requires the property name.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the where select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_propID is the property is of the property.
     */
    public void webdavPropertyOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseSensitive, Vector p_whereBinds, PropertyID p_propID) 
        throws ParseException, InternalException {
        // With p_isCaseSensitive false, the display name sorts by " UPPER(XU.FILE_NAME) ". For
        // descending order the caller appends getDescending() after this text.
        if ( !p_isCaseSensitive ) {
            p_orderBy.append(" UPPER(");
        }
        p_orderBy.append(columnLookupByPropertyID( p_propID ));
        if ( !p_isCaseSensitive ) {
            p_orderBy.append(") ");
        }
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to this type property.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the where select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_value is a String to be compared in this where statement
     *
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_isDefined has three possible values;
     *        DEFINED_ALL_RESOURCES or 0 used for determining if
     *                              the property is defined on all resources.
     *        DEFINED_FILES_ONLY or 1 used for determining if the property is
     *                           defined for just files.
     *        DEFINED_DIRS_ONLY or 2 used for determining if the property is defined
     *                          for just directories.
     *
     * @param p_propID is the property is of the property.
     *
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     */
    public void webdavPropertyStringWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot) 
        throws ParseException, InternalException, BadRequestException {
        // NOT sits inside the parentheses and binds tighter than AND, so it negates only the
        // comparison and not the type filter. With DEFINED_FILES_ONLY, a directory never matches.
        p_where.append("(");
        if ( p_isNot ) {
            p_where.append(" NOT ");
        } 
        // The parenthesis opened here is closed only by one of the three type-filter branches
        // below, so every branch must end with ')'. The case-insensitive form upper-cases both
        // column and bind in the database, e.g. "(UPPER(XF.MIME_TYPE)  =  UPPER(?) ) ".
        if ( !p_isCaseSensitive ) {
            p_where.append("UPPER(");
            p_where.append(columnLookupByPropertyID( p_propID ));
            p_where.append(") ");
            p_where.append(operatorLookup(p_operator)); 
            p_where.append(" UPPER(?) ");
        }  else {
            p_where.append(columnLookupByPropertyID( p_propID ));
            p_where.append(" ");
            p_where.append(operatorLookup(p_operator)); 
            p_where.append(" ? ");
        }
        // DEFINED_ALL_RESOURCES and any unrecognised value add no type test and just close the
        // group.
        if ( p_isDefined == DaslSql.DEFINED_FILES_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
        } else if ( p_isDefined == DaslSql.DEFINED_DIRS_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
        } else {
            p_where.append(") ");
        }

        // operator 5 is LIKE
        if ( p_operator == DaslResultSetImpl.LIKE ) {
            // The value is trimmed in both branches, and LIKE patterns also pass through
            // JDBCUtil.escapeDavLikeString. A null p_value throws NullPointerException on trim
            // after p_where has already been extended.
            p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
        } else {
            p_whereBinds.addElement(p_value.trim());
        }
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to this type property.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the where select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_value is a String to be compared in this where statement
     *
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_isDefined has three possible values;
     *        DEFINED_ALL_RESOURCES or 0 used for determining if
     *                              the property is defined on all resources.
     *        DEFINED_FILES_ONLY or 1 used for determining if the property is
     *                           defined for just files.
     *        DEFINED_DIRS_ONLY or 2 used for determining if the property is defined
     *                          for just directories.
     *
     * @param p_propID is the property is of the property.
     *
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     */
    public void webdavPropertyUtfStringWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot) 
        throws ParseException, InternalException, BadRequestException {
        // This follows the same layout as webdavPropertyStringWhereSql. NOT sits outside the
        // group, so it also negates the type filter, and every type branch must close the
        // parenthesis opened below.
        if ( p_isNot ) {
            p_where.append(" NOT ");
        } 
        if ( !p_isCaseSensitive ) {
            p_where.append("(UPPER(");
            p_where.append(columnLookupByPropertyID( p_propID ));
            p_where.append(") ");
            p_where.append(operatorLookup(p_operator)); 
            p_where.append(" UPPER(?) ");
        }  else {
            p_where.append("(");
            p_where.append(columnLookupByPropertyID( p_propID ));
            p_where.append(" ");
            p_where.append(operatorLookup(p_operator)); 
            p_where.append(" ? ");
        }
        if ( p_isDefined == DaslSql.DEFINED_FILES_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
        } else if ( p_isDefined == DaslSql.DEFINED_DIRS_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
        } else { 
            p_where.append(") ");
        }

        // Operator 5 is the LIKE code in operatorLookup; only then is the trimmed value escaped.
        if ( p_operator == DaslResultSetImpl.LIKE ) {
            p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
        } else {
            p_whereBinds.addElement(p_value.trim());
        }
    }

    /**
     * Appends an ORDER BY clause for a Principal/URI property to the StringBuffer.
     * Note that the order by field must be pre-pended with an additional table name
     * in the from portion of the SQL statement and a corresponding join.<br>
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that a second call to this method was made.
     * Only values that would not duplicate this second call should be added to this StringBuffer
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here in the case that a second call to this method was made.
     * Only values that would not duplicate this second call should be added to this StringBuffer
     * But more then likely this StringBuffer will remain unchanged.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this order Statement requires additioanl
     * sorting from more then one call to this method.
     *
     * @param p_whereBinds is a Vector of bind variables for the corresponding where statement.
     * If this order statement requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_propID is the property is of the property.
     *
     * @param p_sqlCounter is the sequential SQL counter.
     * It is provided here if this type requires a unique SQL variable
     */
    public void webdavPropertyPrincipalStringOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, boolean p_isCaseSensitive, PropertyID p_propID, int p_sqlCounter) 
        throws ParseException, InternalException, BadRequestException {

        // Create join
        p_from.append(" JOIN XYF_PRINCIPAL_LOOKUPS XPL");
        // The XPLn alias includes p_sqlCounter so each principal sort or filter in one statement
        // gets its own join, and callers must pass distinct counters. This is an inner join, so a
        // resource whose column has no matching INTERNAL_PRINCIPAL_ID drops out of the result.
        // Counter 1 with the owner property gives " JOIN XYF_PRINCIPAL_LOOKUPS XPL1 ON
        // (XF.OWNER_PRINCIPAL_ID = XPL1.INTERNAL_PRINCIPAL_ID)".
        p_from.append(p_sqlCounter);
        p_from.append(" ON (");
        p_from.append(columnLookupByPropertyID( p_propID ));
        p_from.append(" = XPL");
        p_from.append(p_sqlCounter);
        p_from.append(".INTERNAL_PRINCIPAL_ID)");

        // Create actual "order by" clause
        if ( !p_isCaseSensitive ) {
            // Sorting uses the looked-up PRINCIPAL_ID, not the internal id stored in the file
            // column.
            p_orderBy.append(" UPPER(");
        }
        p_orderBy.append(" XPL");
        p_orderBy.append(p_sqlCounter);
        p_orderBy.append(".PRINCIPAL_ID");
        if ( !p_isCaseSensitive ) {
            p_orderBy.append(") ");
        }
    }

    /**
     * Appends a Where clause for a Principal (URI to Principal or just Principal
     * type property) to the StringBuffer
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.  The join to XYF_PRINCIPAL_LOOKUPS is appended to
     * <code>p_from</code>.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here if this where statement requires additional joins.
     *
     * @param p_where is a StringBuffer containing the where clause.
     * If this where clause requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this where statement requires another
     * order by.
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_value is a String to be compared in this where statement
     *
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_isDefined has three possible values;
     *        DEFINED_ALL_RESOURCES or 0 used for determining if
     *                              the property is defined on all resources.
     *        DEFINED_FILES_ONLY or 1 used for determining if the property is
     *                           defined for just files.
     *        DEFINED_DIRS_ONLY or 2 used for determining if the property is defined
     *                          for just directories.
     *
     * @param p_propID is the property is of the property.
     *
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     *
     * @param p_sqlCounter is the sequential SQL counter.
     * It is provided here if this type requires a unique SQL variable
     */
    public void webdavPropertyPrincipalStringWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot, int p_sqlCounter) 
        throws ParseException, InternalException, BadRequestException {

        // Create join
        p_from.append(" JOIN XYF_PRINCIPAL_LOOKUPS XPL");
        // This is the same inner join as in the principal sort. A sort and a filter on principals
        // in one statement need different counters to keep the XPLn aliases distinct.
        p_from.append(p_sqlCounter);
        p_from.append(" ON (");
        p_from.append(columnLookupByPropertyID( p_propID ));
        p_from.append(" = XPL");
        p_from.append(p_sqlCounter);
        p_from.append(".INTERNAL_PRINCIPAL_ID)");
        
        // Create where clause; the bind value is upper-cased below
        if ( p_isNot ) {
            p_where.append(" NOT ");
        } 
        p_where.append("(");
        // The comparison is always case-insensitive. The column is upper-cased in SQL and the bind
        // value in Java below, and p_isCaseSensitive is not consulted. For example, the value "
        // Abc " binds "ABC".
        p_where.append(" UPPER(XPL");
        p_where.append(p_sqlCounter);
        p_where.append(".PRINCIPAL_ID) ");
        p_where.append(DaslSql.operatorLookup(p_operator)); 
        p_where.append(" ? ");

        if ( p_isDefined == DaslSql.DEFINED_FILES_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
        } else if ( p_isDefined == DaslSql.DEFINED_DIRS_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
        } else {
            p_where.append(") ");
        }

        if ( p_operator == DaslResultSetImpl.LIKE ) {
            // For LIKE, escaping happens before toUpperCase, so the escaped pattern is what gets
            // upper-cased. toUpperCase without arguments uses the default locale.
            String[] l_principals = {JDBCUtil.escapeDavLikeString(p_value.trim()).toUpperCase()};
            p_whereBinds.addElement(l_principals);
        } else {
            String[] l_principals = {p_value.trim().toUpperCase()};
            p_whereBinds.addElement(l_principals);
        }
    }

    /**
     * Appends a ORDER BY clause to the StringBuffer.
     * for proeprites that are only valid for files.
     * Note that this WHERE clause must be pre-pended with an "ORDER BY"
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the where select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_propID is the property is of the property.
     */
    public void webdavPropertyFileOnlyOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseSensitive, Vector p_whereBinds, PropertyID p_propID) 
        throws ParseException, InternalException {
        // Create actual "order by" clause
        p_orderBy.append("CASE WHEN XF.FILE_TYPE_CODE = 'F' THEN ");
        // CASE yields NULL for anything but a file, so directories share a NULL sort key and their
        // position follows the database's NULL ordering.
        if ( !p_isCaseSensitive ) {
            p_orderBy.append(" UPPER(");
        }
        p_orderBy.append(columnLookupByPropertyID( p_propID ));
        if ( !p_isCaseSensitive ) {
            p_orderBy.append(") ");
        }
        p_orderBy.append(" ELSE NULL END");
    }

    /**
     * Appends a ORDER BY clause to the StringBuffer.
     * for proeprites that are only valid for directories.
     * Note that this WHERE clause must be pre-pended with an "ORDER BY"
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the where select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the corresponding where statement.
     * If this order statement requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     *
     * @param p_propID is the property is of the property.
     */
    public void webdavPropertyDirectoryOnlyOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, boolean p_isCaseSensitive, Vector p_whereBinds, PropertyID p_propID)
        throws ParseException, InternalException {
        // Create actual "order by" clause
        p_orderBy.append(" CASE WHEN XF.FILE_TYPE_CODE = 'D' THEN ");
        // This is the mirror of the file-only sort: anything that is not a directory gets a NULL
        // key.
        if ( !p_isCaseSensitive ) {
            p_orderBy.append(" UPPER(");
        }
        p_orderBy.append(columnLookupByPropertyID( p_propID ));

        if ( !p_isCaseSensitive ) {
            p_orderBy.append(") ");
        }
        p_orderBy.append(" ELSE NULL END ");
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to this type property.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the where select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * If this where clause requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this where statement requires another
     * order by.
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_value is a String to be compared in this where statement
     *
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_isDefined has three possible values;
     *        DEFINED_ALL_RESOURCES or 0 used for determining if
     *                              the property is defined on all resources.
     *        DEFINED_FILES_ONLY or 1 used for determining if the property is
     *                           defined for just files.
     *        DEFINED_DIRS_ONLY or 2 used for determining if the property is defined
     *                          for just directories.
     *
     * @param p_propID is the property is of the property.
     *
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     */
    public void webdavPropertyBooleanWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot) 
        throws ParseException, InternalException {
        p_where.append("(");
        if ( p_isNot ) {
            p_where.append(" NOT ");
        } 
        p_where.append(columnLookupByPropertyID( p_propID ));
        p_where.append(" ");
        p_where.append(operatorLookup(p_operator)); 
        p_where.append(" ? ");

        if ( p_isDefined == DaslSql.DEFINED_FILES_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
        } else if ( p_isDefined == DaslSql.DEFINED_DIRS_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
        } else {
            p_where.append(") ");
        }

        // Operator 5 (LIKE) is rejected, but only after the comparison has been appended, so on
        // this exception p_where already holds a partial clause.
        if ( p_operator == DaslResultSetImpl.LIKE ) {
            throw new ParseException("DaslSql:204", 0);
        } else {
            // Only "1" and "0" after trimming are accepted, bound as "Y" and "N". Values such as
            // "true", "yes" or an empty string raise ParseException, whose error offset here is
            // always 0.
            if ( p_value.trim().equalsIgnoreCase("1") ) {
                p_whereBinds.addElement("Y");
            } else if ( p_value.trim().equalsIgnoreCase("0") ) {
                p_whereBinds.addElement("N");
            } else {
                throw new ParseException("DaslSql:212", 0);
            }
        }
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to this type property.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the WHERE select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * If this WHERE clause requires a WHERE clause.
     *
     * @param p_orderBy is a StringBuffer containing the WHERE clause.
     * It is provided here if this WHERE statement requires another
     * order by.
     *
     * @param p_whereBinds is a Vector of bind variables for the WHERE statement.
     * If this WHERE clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the WHERE statement).
     *
     * @param p_value is a String to be compared in this WHERE statement
     *
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     *
     * @param p_propID is the property is of the property.
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_isDefined has three possible values;
     *        DEFINED_ALL_RESOURCES or 0 used for determining if
     *                              the property is defined on all resources.
     *        DEFINED_FILES_ONLY or 1 used for determining if the property is
     *                           defined for just files.
     *        DEFINED_DIRS_ONLY or 2 used for determining if the property is defined
     *                          for just directories.
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     */
    public void webdavPropertyIntWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, PropertyID p_propID, int p_isDefined, boolean p_isCaseSensitive, boolean p_isNot) 
        throws ParseException, InternalException, BadRequestException {
        p_where.append("(");
        if ( p_isNot ) {
            p_where.append(" NOT ");
        } 
        p_where.append(columnLookupByPropertyID( p_propID ));
        p_where.append(" ");
        p_where.append(operatorLookup(p_operator)); 
        p_where.append(" ? ");

        if ( p_isDefined == DaslSql.DEFINED_FILES_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
        } else if ( p_isDefined == DaslSql.DEFINED_DIRS_ONLY ) {
            p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
        } else {
            p_where.append(") ");
        }

        // LIKE binds the escaped text even against a numeric column. Other operators need a value
        // that parses as a long after trimming: " 42 " binds 42L, while "4.5" or "" raise
        // ParseException.
        if ( p_operator == DaslResultSetImpl.LIKE ) {
            p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
        } else {
            try {
                p_whereBinds.addElement( new Long(p_value.trim()) );
            } catch (NumberFormatException l_nfe){
                throw new ParseException("DaslSql:10", 0);
            }
        }
    }

    /**
     * Appends a Where clause for a Date/Time type property
     * to the <code>p_where</code> StringBuffer.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the where select requires
     * special joins in the FROM clause. i.e. "XYF_FILE_PROPERTIES XFP1, XYF_FILE_PROPERTIES XFP2".
     *
     * @param p_where is a StringBuffer containing the where clause.
     * If this where clause requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this where statement requires another
     * order by.
     *
     * @param p_whereBinds is a Vector of bind variables for the where statement.
     * If this where clause requires bind variables, the values of those variables are
     * added to this Vector (in the order they would appear in the where statement).
     *
     * @param p_value is a String to be compared in this where statement
     *
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_propID is the property is of the property.
     *
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     */
    public void webdavPropertyDateWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, PropertyID p_propID, boolean p_isCaseSensitive, boolean p_isNot) 
        throws ParseException, InternalException, BadRequestException {

        if ( p_isNot ) {
            p_where.append(" NOT ");
        }

        // The date clause has no enclosing parentheses and no p_isDefined filter, so the NOT
        // applies directly to the single comparison.
        if ( p_operator == DaslResultSetImpl.LIKE ) {
            // For LIKE, the TIMESTAMP column is formatted as an ISO 8601 string
            // and compared against the escaped pattern
            p_where.append("TO_CHAR(");
            p_where.append(columnLookupByPropertyID( p_propID ));
            // The double-quoted T and Z are literal text in the TO_CHAR mask, so stored values
            // render with a T between date and time and a trailing Z. A LIKE pattern must follow
            // that layout.
            p_where.append(", 'YYYY-MM-DD\"T\"HH24:MI:SS\"Z\"') LIKE ? ");

            p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
        } else {
            p_where.append(columnLookupByPropertyID( p_propID ));
            p_where.append(" ");
            p_where.append(operatorLookup(p_operator)); 
            p_where.append(" ? ");

            try {
                // Only a NumberFormatException from the conversion is turned into ParseException.
                // The bind is a timestamp built from the trimmed value.
                p_whereBinds.addElement( WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()) );
            } catch (NumberFormatException l_nfe){
                throw new ParseException("DaslSql:20", 0);
            }
        }
    }


    /**
     * Joins the latest version of each file and orders by its FILE_VERSION_ID.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here if this type requires JOINs
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables corresponding to the where clause.
     * It is provided here if this type requires additional bind variables
     */
    public void eTagOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds)
        throws ParseException {

        // This joins only the latest version row, so each file contributes one sort key. The fixed
        // alias XFV33 means this join can appear only once per statement.
        p_from.append(" JOIN XYF_FILE_VERSIONS XFV33 ON "); 
        p_from.append(" (XF.FILE_ID = XFV33.FILE_ID AND XF.LATEST_VERSION = XFV33.VERSION) ");

        p_orderBy.append(" XFV33.FILE_VERSION_ID ");
    }

    /**
     * Joins the file versions and compares their FILE_VERSION_ID against the given value.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here if this type requires JOINs
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables corresponding to the where clause.
     * It is provided here if this type requires additional bind variables
     *
     * @param p_value is a String to be compared in this where statement
     *
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     */
    public void eTagWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot)
        throws ParseException, BadRequestException {

        // This join has no version condition, so each file joins once per version row and matches
        // if any version satisfies the comparison. The fixed alias XFV22 allows one use per
        // statement, and p_isCaseSensitive is not consulted.
        p_from.append(" JOIN XYF_FILE_VERSIONS XFV22 ON "); 
        p_from.append("(XF.FILE_ID = XFV22.FILE_ID) ");

        if ( p_isNot ) {
            p_where.append(" NOT ");
        } 
        p_where.append("(XFV22.FILE_VERSION_ID ");
        p_where.append(operatorLookup(p_operator)); 
        p_where.append(" ?) ");

        if ( p_operator == DaslResultSetImpl.LIKE ) {
            p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
        } else {
            p_whereBinds.addElement(p_value.trim());
        }
    }

    /**
     * Joins the file versions and compares their VERSION against the given value.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here if this type requires JOINs
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_whereBinds is a Vector of bind variables corresponding to the where clause.
     * It is provided here if this type requires additional bind variables
     */
    public void versionWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot)
        throws ParseException, BadRequestException {

        // This joins every version row of the file under the fixed alias XFV44, so a file matches
        // when any of its versions compares true. Only one use per statement fits that alias.
        p_from.append(" JOIN XYF_FILE_VERSIONS XFV44 ON "); 
        p_from.append("(XF.FILE_ID = XFV44.FILE_ID) ");

        if ( p_isNot ) {
            p_where.append(" NOT ");
        } 
        p_where.append("(XFV44.VERSION ");
        p_where.append(operatorLookup(p_operator)); 
        p_where.append(" ?) ");

        if ( p_operator == DaslResultSetImpl.LIKE ) {
            p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
        } else {
            p_whereBinds.addElement(p_value.trim());
        }
    }

    /**
     * Appends a where clause that checks whether a resource is a collection
     * (FILE_TYPE_CODE 'D').
     * @param p_where is a StringBuffer containing the where clause.
     * @param p_operator is the DASL Token used to correspond to a more human readable version
     * @param p_not is a boolean indicating that a "NOT" is applied to this where statement.
     */
    public void isCollection(StringBuffer p_where, int p_operator, boolean p_not)
        throws ParseException {

        // Here NOT gets its own parentheses wrapping the whole test. With p_not and operator 0 the
        // result is "(NOT (XF.FILE_TYPE_CODE  =  'D') ) ".
        if ( p_not) {
            p_where.append("(NOT ");
        }
        // Direct call to XF table.
        p_where.append("(XF.FILE_TYPE_CODE ");
        p_where.append(operatorLookup(p_operator)); 
        p_where.append(" 'D') ");

        if ( p_not) {
            p_where.append(") ");
        }
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to whether or not this Dead Property is defined.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.  The join to XYF_FILE_PROPERTIES is appended to
     * <code>p_from</code>.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that deadPropertyIsDefinedSql requires
     * special joins in the FROM clause.
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here in the case that deadPropertyIsDefinedSql requires
     * additional where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the StringBuffer p_where.
     * If this select requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_propDefID is the property definition id that is being compared on.
     *
     * @param p_sqlCounter is the sequential SQL counter.
     * It is provided here if this type requires a unique SQL variable
     */
    public void deadPropertyIsDefinedSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, int p_propDefID, int p_sqlCounter) 
        throws ParseException {

        // Set custom from required for this
        String l_xfp = new StringBuffer().append("XFP").append(p_sqlCounter).toString();

        // The join alias carries p_sqlCounter so several dead-property clauses in one statement
        // each get their own XYF_FILE_PROPERTIES alias. Passing the same counter twice would
        // repeat an alias. The join keeps property rows whose VERSION_NUMBER is -1 or equals
        // XF.LATEST_VERSION.
        p_from.append(" JOIN XYF_FILE_PROPERTIES ");
        p_from.append(l_xfp);
        p_from.append(" ON (");
        p_from.append(l_xfp);
        p_from.append(".FILE_ID = XF.FILE_ID AND (");
        p_from.append(l_xfp);
        p_from.append(".VERSION_NUMBER = -1 OR ");
        p_from.append(l_xfp);
        p_from.append(".VERSION_NUMBER = XF.LATEST_VERSION ) ) ");

        // Set custom where required for this statement
        p_where.append("(");
        // The definition-id test sits in p_where, not in the ON clause, so the join matches every
        // property row of the file and this test narrows it. Its bind is added at the position of
        // this placeholder.
        p_where.append(l_xfp);
        p_where.append(".PROPERTY_DEFINITION_ID = ? ");
        p_whereBinds.addElement(new Integer(p_propDefID));
        p_where.append(") ");
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to whether or not this Dead Property is defined.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.  The check is done with a NOT IN subquery.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that deadPropertyIsNotDefinedSql requires
     * special joins in the FROM clause.
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is required here for this clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the StringBuffer p_where.
     * If this select requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_propDefID is the property definition id that is being compared on.
     *
     * @param p_sqlCounter is the sequential SQL counter.
     * It is provided here if this type requires a unique SQL variable
     */
    public void deadPropertyIsNotDefinedSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, int p_propDefID, int p_sqlCounter) 
        throws ParseException {
        // Alias for the subquery table
        String l_xfp = new StringBuffer().append("XFP").append(p_sqlCounter).toString();

        // Unlike the defined test, this subquery has no VERSION_NUMBER condition, so a property
        // row for any version excludes the file. Nothing is joined, and p_from is left unchanged.
        p_where.append(" XF.FILE_ID NOT IN (SELECT ");
        p_where.append(l_xfp);
        p_where.append(".FILE_ID FROM XYF_FILE_PROPERTIES ");
        p_where.append(l_xfp);
        p_where.append(" WHERE ");
        p_where.append(l_xfp);
        p_where.append(".PROPERTY_DEFINITION_ID = ?) ");
        p_whereBinds.addElement(new Integer(p_propDefID));
    }

    /**
     * Appends a ORDER BY to the StringBuffer.
     * for proeprites that are stored in the XYF_FILE_PROPERTIES table.
     * The join to XYF_FILE_PROPERTIES is appended to <code>p_from</code>.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the p_where SQL statement requires
     * special joins in the FROM clause.
     *
     * @param p_where is a StringBuffer containing the where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the StringBuffer p_where.
     * If this select requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_propDefID is the property definition id that is being compared on.
     *
     * @param p_sqlCounter is the sequential SQL counter.
     * It is provided here if this type requires a unique SQL variable
     *
     * @param p_column is the type of data being compared on.
     * Valid status include:
     * <ul>
     * <li> DEAD_PROP_STRING_COLUMN
     * <li> DEAD_PROP_LONG_COLUMN
     * <li> DEAD_PROP_TIMESTAMP_COLUMN
     * </ul>
     */
    public void deadPropertyOrderBySql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, StringBuffer p_orderBy, boolean p_isCaseSensitive, int p_propDefID, int p_sqlCounter, int p_column)
        throws ParseException {
        
        // This is the same join as in deadPropertyIsDefinedSql. A sort and a filter on dead
        // properties in one statement therefore need different counters, or the XFPn alias
        // repeats.
        String l_xfp = new StringBuffer().append("XFP").append(p_sqlCounter).toString();

        p_from.append(" JOIN XYF_FILE_PROPERTIES ");
        p_from.append(l_xfp);
        p_from.append(" ON (");
        p_from.append(l_xfp);
        p_from.append(".FILE_ID = XF.FILE_ID AND (");
        p_from.append(l_xfp);
        p_from.append(".VERSION_NUMBER = -1 OR ");
        p_from.append(l_xfp);
        p_from.append(".VERSION_NUMBER = XF.LATEST_VERSION ) ) ");

        // VALUE_POSITION = 1 keeps only the first-position row. If the property has rows at
        // several positions, dropping this test would join each file once per row and give it
        // several sort keys. The definition-id bind is added right after its placeholder to keep
        // p_whereBinds in order.
        p_where.append(" (");
        p_where.append(l_xfp);
        p_where.append(".PROPERTY_DEFINITION_ID = ? AND ");
        p_whereBinds.addElement(new Integer(p_propDefID));
        p_where.append(l_xfp);
        p_where.append(".VALUE_POSITION = 1 ) ");

        // Create actual "order by" clause
        if ( !p_isCaseSensitive ) {
            // UPPER wraps whichever value column p_column selects.
            p_orderBy.append(" UPPER(");
        }
        p_orderBy.append(l_xfp);
        // getColumnName returns the column with a leading dot. For example, counter 4 and
        // DEAD_PROP_LONG_COLUMN give "XFP4.NUMBER_VALUE".
        p_orderBy.append(getColumnName(p_column));

        if ( !p_isCaseSensitive ) {
            p_orderBy.append(") ");
        }
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer.<br>
     * The <code>p_where</code> is meant to be the entire where clause of the full
     * DASL SQL statement.  The property table is checked with an EXISTS subquery.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the p_where SQL statement requires
     * special joins in the FROM clause.
     *
     * @param p_where is a StringBuffer containing the where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the StringBuffer p_where.
     * If this select requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_value is the value being searched on.
     *
     * @param p_operator is the type of search being done.
     *
     * @param p_isCaseSensitive is a flag used to determine if the query should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_propDefID is the property definition id that is being compared on.
     *
     * @param p_sqlCounter is the sequential SQL counter.
     * It is provided here if this type requires a unique SQL variable
     *
     * @param p_column is the type of data being compared on.
     * Valid status include:
     * <ul>
     * <li> DEAD_PROP_STRING_COLUMN
     * <li> DEAD_PROP_LONG_COLUMN
     * <li> DEAD_PROP_TIMESTAMP_COLUMN
     * </ul>
     * @param p_isNot is a boolean indicating that a "NOT" is applied to this where statement.
     */
    public void deadPropertyWhereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_propDefID, int p_sqlCounter, int p_column, boolean p_isNot)
        throws ParseException, BadRequestException {

        String l_xfp = new StringBuffer().append("XFP").append(p_sqlCounter).toString();

        // Correlated subquery on the property table, tied to the file below
        p_where.append("EXISTS (");
        p_where.append("SELECT 1 FROM XYF_FILE_PROPERTIES ");
        p_where.append(l_xfp);
        p_where.append(" WHERE ");
        p_where.append(l_xfp);
        p_where.append(".PROPERTY_DEFINITION_ID = ? AND ");

        // Wrap the compared column for NOT and case insensitive comparison
        StringBuffer l_prefix = new StringBuffer();
        // l_suffix starts with a space so the column is separated from the operator whether or not
        // UPPER was added.
        StringBuffer l_suffix = new StringBuffer(" ");
        // NOT is placed inside the subquery, in front of the value column. It negates the
        // comparison on each property row, not the EXISTS, so a file still matches when some row
        // of the property holds a value that differs.
        if ( p_isNot ) {
            l_prefix.append("NOT ");
        }
        if ( !p_isCaseSensitive ) {
            l_prefix.append("UPPER(");
            l_suffix.append(") ");
        }
        // The definition id is bound before the compared value because its placeholder comes first
        // in the subquery text. p_whereBinds must stay in placeholder order, or the two values are
        // bound to the wrong parameters.
        p_whereBinds.addElement(new Integer(p_propDefID));
        p_where.append(getWhereColumnName(l_xfp, p_column, l_prefix.toString(), l_suffix.toString()));
        p_where.append(operatorLookup(p_operator));

        if ( !p_isCaseSensitive ) {
            // The bind is upper-cased in SQL to match the UPPER on the column. The closing
            // parenthesis has no trailing space; the " AND " appended below supplies it.
            p_where.append(" UPPER(");
        }

        p_where.append(" ? ");
        if ( !p_isCaseSensitive ) {
            p_where.append(")");
        }

        // Add bind value type appropriate for column type.
        if (p_column == DaslSql.DEAD_PROP_STRING_COLUMN ||
            p_column == DaslSql.DEAD_PROP_SHORT_STRING_COLUMN ) {
            // The string value is not trimmed here, unlike the date branch below, so surrounding
            // blanks take part in the comparison.
            String l_value = p_value;
            if ( p_operator == DaslResultSetImpl.LIKE ) {
                l_value = JDBCUtil.escapeDavLikeString(p_value);
            }
            // String values are bound as one-element String arrays, as in the principal and
            // indexed string binds, while other methods bind a plain String. Whatever consumes
            // p_whereBinds receives both shapes, so keep the shape used at each call site.
            p_whereBinds.addElement(new String[]{l_value});
        } else if (p_column == DaslSql.DEAD_PROP_LONG_COLUMN) {
            // Long.valueOf throws NumberFormatException for blanks or non-digits, and nothing here
            // catches it, so it propagates as is.
            p_whereBinds.addElement( Long.valueOf(p_value) );
        } else {
            // Rest of the column types will be dates.
            p_whereBinds.addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
        }


        // This correlates the subquery with the outer file and keeps only property rows whose
        // VERSION_NUMBER is -1 or equals the file's latest version. The final ')' closes the
        // EXISTS opened above.
        p_where.append(" AND ");
        p_where.append(l_xfp);
        p_where.append(".FILE_ID = XF.FILE_ID AND (");
        p_where.append(l_xfp);
        p_where.append(".VERSION_NUMBER = XF.LATEST_VERSION OR ");
        p_where.append(l_xfp);
        p_where.append(".VERSION_NUMBER = -1) )");
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer
     * corresponding to whether or not this Index Property is defined.
     * The <code>p_where</code> is meant to be the where clause of the full
     * DASL SQL statement.
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that deadIndexedPropertyWhereSql requires
     * special joins in the FROM clause.
     *
     * @param p_where is a StringBuffer containing the where clause.
     * It is provided here in the case that deadIndexedPropertyWhereSql requires
     * additional where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the StringBuffer p_where.
     * If this select requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_datatype is the type of column data being requested.
     *
     * @param p_columnNumber is the column number out of the maximum number in that category.
     *
     */
    public void deadIndexedPropertyIsDefinedSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, int p_datatype, int p_columnNumber) 
        throws ParseException {
        // This relies on the XFIP alias already being in the FROM clause; the method adds nothing
        // to p_from. Data type 3 and column 2 give "XFIP.LONG2 IS NOT NULL ".
        p_where.append("XFIP");
        p_where.append(getColumnName(p_datatype, p_columnNumber)); 
        p_where.append(" IS NOT NULL ");
    }

    /**
     * Appends a ORDER BY to the StringBuffer
     * for proeprites that are stored in the indexed properties table (alias XFIP).
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the p_where SQL statement requires
     * special joins in the FROM clause.
     *
     * @param p_where is a StringBuffer containing the where clause.
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_whereBinds is a Vector of bind variables for the StringBuffer p_where.
     * If this select requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_orderBy is a StringBuffer containing the where clause.
     * It is provided here if this type requires a where clause.
     *
     * @param p_datatype is the type of column data being requested.
     *
     * @param p_columnNumber is the column number out of the maximum number in that category.
     */
    public void deadIndexedPropertyOrderBySql(StringBuffer p_from, StringBuffer p_where, boolean p_isCaseSensitive, Vector p_whereBinds, StringBuffer p_orderBy, int p_datatype, int p_columnNumber)
        throws ParseException {

        if ( !p_isCaseSensitive ) {
            p_orderBy.append(" UPPER(");
        }
        // Like the defined test, this assumes XFIP is already joined. The column text comes from
        // getColumnName(int, int) with its leading dot.
        p_orderBy.append(" XFIP");
        p_orderBy.append(getColumnName(p_datatype, p_columnNumber)); 
        if ( !p_isCaseSensitive ) {
            p_orderBy.append(") ");
        }
    }

    /**
     * Appends a Where SQL statement to the <code>p_where</code> StringBuffer.<br>
     * The <code>p_where</code> is meant to be the entire where clause of the full
     * DASL SQL statement, comparing a column of the indexed properties table (alias XFIP).
     *
     * @param p_from is a StringBuffer containing the from clause and joins.
     * It is provided here in the case that the p_where SQL statement requires
     * special joins in the FROM clause.
     *
     * @param p_where is a StringBuffer containing the where clause.
     *
     * @param p_whereBinds is a Vector of bind variables for the StringBuffer p_where.
     * If this select requires additional bind variables for the where statement,
     * The values of those variables should be added to this Vector (in the order they
     * would appear in the where statement).
     *
     * @param p_value is the value being searched on.
     *
     * @param p_operator is the operator being used.
     *
     * @param p_isCaseSensitive is a flag used to determine if the order by should
     * be made on a case sensitive query.  True = case sensitive
     *
     * @param p_datatype is the type of column data being requested.
     *
     * @param p_columnNumber is the column number out of the maximum number in that category.
     *
     * @param p_isNot is a boolean to determine if a NOT is applied to this where statement.
     */
    public void deadIndexedPropertyWhereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_datatype, int p_columnNumber, boolean p_isNot)
        throws ParseException, BadRequestException {

        // NOT precedes the bare comparison, so it negates only this comparison. Case-insensitive,
        // data type 9, column 1 and operator 3 give " NOT UPPER( XFIP.STRING1)  >  UPPER( ? )".
        if ( p_isNot ) {
            p_where.append(" NOT ");
        }

        if ( !p_isCaseSensitive ) {
            p_where.append("UPPER(");
        }
        p_where.append(" XFIP");
        p_where.append(getColumnName(p_datatype, p_columnNumber)); 
        if ( !p_isCaseSensitive ) {
            p_where.append(") ");
        } else {
            p_where.append(" ");
        }

        p_where.append(operatorLookup(p_operator));

        if ( !p_isCaseSensitive ) {
            p_where.append(" UPPER(");
        }

        p_where.append(" ? ");
        if ( !p_isCaseSensitive ) {
            p_where.append(")");
        }

        // Add bind value type appropriate for column type (9: string, 3: long).
        if (p_datatype == PropertyDefinition.DATATYPE_SHORT_STRING ) {
            String l_value = p_value;
            if ( p_operator == DaslResultSetImpl.LIKE ) {
                l_value = JDBCUtil.escapeDavLikeString(p_value);
            }
            p_whereBinds.addElement(new String[]{l_value});
        } else if (p_datatype == PropertyDefinition.DATATYPE_LONG) {
            p_whereBinds.addElement( Long.valueOf(p_value) );
        } else {
            // Rest of the column types will be dates.
            p_whereBinds.addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
        }
    }

    /**
     * This appends an always-false test so the search matches nothing. The parentheses let it be
     * combined with AND, OR or NOT as a unit.
     */
    public void isNeverDefinedSql(StringBuffer p_where) {
        p_where.append("(1 = 0) ");
    }

    /**
     * Helper method used to help create SQL Queries.  Given a value it will do
     * a look up on a matching SQL operator.
     */
    protected static String operatorLookup(int p_operator) {
        // Codes 0 to 5 and 7 to 13 are mapped. Code 6, negative values and anything above 13 fall
        // back to " = " rather than failing. Each result is padded with spaces so it can follow a
        // column directly; code 9 gives " <= ". The two groups map identically at an offset of 7,
        // and 13 alone yields " != ".
        String l_return = "";

        // Begin String Search Operator lookups
        if ( p_operator == DaslResultSetImpl.EQUAL ) {
            l_return = " = ";
        } else if ( p_operator == DaslResultSetImpl.LESS_THAN ) {
            l_return = " < ";
        } else if ( p_operator == DaslResultSetImpl.LESS_THAN_OR_EQUAL ) {
            l_return = " <= ";
        } else if ( p_operator == DaslResultSetImpl.GREATER_THAN ) {
            l_return = " > ";
        } else if ( p_operator == DaslResultSetImpl.GREATER_THAN_OR_EQUAL ) {
            l_return = " >= ";
        } else if ( p_operator == DaslResultSetImpl.LIKE ) {
            l_return = " LIKE ";

            // Begin Principal String Search Operator lookups
        } else if ( p_operator == DaslResultSetImpl.SOME_EQUAL ) {
            l_return = " = ";
        } else if ( p_operator == DaslResultSetImpl.SOME_LESS_THAN ) {
            l_return = " < ";
        } else if ( p_operator == DaslResultSetImpl.SOME_LESS_THAN_OR_EQUAL ) {
            l_return = " <= ";
        } else if ( p_operator == DaslResultSetImpl.SOME_GREATER_THAN ) {
            l_return = " > ";
        } else if ( p_operator == DaslResultSetImpl.SOME_GREATER_THAN_OR_EQUAL ) {
            l_return = " >= ";
        } else if ( p_operator == DaslResultSetImpl.SOME_LIKE ) {
            l_return = " LIKE ";
        } else if ( p_operator == DaslResultSetImpl.SOME_NOT_EQUAL ) {
            l_return = " != ";

            // If an unknown value is passed in, please
            // do note that we will default to equals
        } else {
            l_return = " = ";
        }
        return l_return;
    }

    /**
     * Maps a webdav property to the single column used for it in ORDER BY and
     * WHERE clauses.  Dead properties are not supported; an InternalException
     * is thrown for a null or unmapped property.
     */
    protected static String columnLookupByPropertyID(PropertyID p_propId) 
        throws InternalException {

        String l_columnName = "";

        // This check comes first because every branch below calls p_propId.equals. The exception
        // is logged before it is thrown.
        if ( p_propId == null ) {
            InternalException l_ie = new InternalException("DaslSql: 290");
            XSSLog.logException(XSSLog.ERROR, "DaslSql:290","PropID is null", l_ie);
            throw l_ie;
        }

        // Begin Webdav Property lookups
        if ( p_propId.equals( CreatedByProperty.CREATED_BY.getPropertyID()) ) {
            l_columnName = "XF.CREATED_BY";
        } else if ( p_propId.equals( DisplayNameProperty.DISPLAY_NAME.getPropertyID()) ) {
            // The display name is read from the XU alias while every other property uses XF, so
            // the caller's FROM clause must provide both.
            l_columnName = "XU.FILE_NAME";
        } else if ( p_propId.equals( GetContentTypeProperty.GET_CONTENT_TYPE.getPropertyID()) ) {
            l_columnName = "XF.MIME_TYPE";
        } else if ( p_propId.equals( GetContentLanguageProperty.GET_CONTENT_LANGUAGE.getPropertyID()) ) {
            l_columnName = "XF.CONTENT_LANGUAGE";
        } else if ( p_propId.equals( LastModifiedByProperty.LAST_MODIFIED_BY.getPropertyID()) ) {
            l_columnName = "XF.LAST_UPDATED_BY";
        } else if ( p_propId.equals( OwnerProperty.OWNER.getPropertyID()) ) {
            l_columnName = "XF.OWNER_PRINCIPAL_ID";
        } else if ( p_propId.equals( ContentLengthProperty.CONTENT_LENGTH.getPropertyID()) ) {
            l_columnName = "XF.FILE_SIZE";
        } else if ( p_propId.equals( CreationDateProperty.CREATION_DATE.getPropertyID()) ) {
            l_columnName = "XF.CREATION_DATE";
        } else if ( p_propId.equals( LastModifiedProperty.LAST_MODIFIED.getPropertyID()) ) {
            l_columnName = "XF.LAST_UPDATE_DATE";
        } else if ( p_propId.equals( LatestVersionProperty.LATEST_VERSION.getPropertyID()) ) {
            // LATEST_VERSION and VERSION both map to XF.LATEST_VERSION. Likewise, QUOTA and
            // QUOTA_AVAILABLE_BYTES share XF.QUOTA, and CONTENT_LENGTH, QUOTA_USED_BYTES and SIZE
            // share XF.FILE_SIZE.
            l_columnName = "XF.LATEST_VERSION";
        } else if ( p_propId.equals( VersionProperty.VERSION.getPropertyID()) ) {
            l_columnName = "XF.LATEST_VERSION";
        } else if ( p_propId.equals( QuotaProperty.QUOTA.getPropertyID()) ) {
            l_columnName = "XF.QUOTA";
        } else if ( p_propId.equals( QuotaAvailableBytesProperty.QUOTA_AVAILABLE_BYTES.getPropertyID()) ) {
            l_columnName = "XF.QUOTA";
        } else if ( p_propId.equals( QuotaUsedBytesProperty.QUOTA_USED_BYTES.getPropertyID()) ) {
            l_columnName = "XF.FILE_SIZE";
        } else if ( p_propId.equals( ResourceTypeProperty.RESOURCE_TYPE.getPropertyID()) ) {
            l_columnName = "XF.FILE_TYPE_CODE";
        } else if ( p_propId.equals( SizeProperty.SIZE.getPropertyID()) ) {
            l_columnName = "XF.FILE_SIZE";
        } else if ( p_propId.equals( AccessLoggingProperty.ACCESS_LOGGING.getPropertyID()) ) {
            l_columnName = "XF.LOGGING_FLAG";
        } else if ( p_propId.equals( VersioningProperty.VERSIONING.getPropertyID()) ) {
            l_columnName = "XF.REVISIONABLE_FLAG";
        } else if ( p_propId.equals( ChildInheritOnCreateProperty.CHILD_INHERIT_ON_CREATE.getPropertyID()) ) {
            l_columnName = "XF.CHILD_INHERIT_ON_CREATE";

        } else {
            // No corresponding column.  Throw an exception
            InternalException l_ie = new InternalException("DaslSql: 300");
            // An unmapped property is logged and thrown as InternalException, so every property
            // routed to this lookup needs a branch above.
            XSSLog.logException(XSSLog.ERROR, "DaslSql:300","PropID has no coresponding column", l_ie);
            throw l_ie;
        }
        return l_columnName;
    }

    /************************************************************************
     *               Begin Section: "Helper functions"
     ***********************************************************************/
    protected String getColumnName(int p_columnType) {
        // Codes other than string, short string and long all fall through to DATE_VALUE. The
        // leading dot lets callers append the result directly to an alias.
        if ( p_columnType == DaslSql.DEAD_PROP_STRING_COLUMN ) {
            return ".STRING_VALUE";
        } else if ( p_columnType == DaslSql.DEAD_PROP_SHORT_STRING_COLUMN ) {
            return ".SHORT_STRING_VALUE";
        } else if ( p_columnType == DaslSql.DEAD_PROP_LONG_COLUMN ) {
            return ".NUMBER_VALUE";
        } else {
            return ".DATE_VALUE";
        }
    }

    /**
     * For the number and date columns the null tests come before p_prefix, so a NOT or UPPER( in
     * the prefix wraps only the value column. NOT binds tighter than AND in SQL. A number
     * comparison also requires SHORT_STRING_VALUE to be null, and a date comparison requires both
     * SHORT_STRING_VALUE and NUMBER_VALUE to be null. Alias XFP2, the number column and prefix
     * "NOT " give "XFP2.SHORT_STRING_VALUE IS NULL AND NOT XFP2.NUMBER_VALUE ".
     */
    protected String getWhereColumnName(String p_tablePrefix, int p_columnType, String p_prefix, String p_suffix) {
        StringBuffer l_return = new StringBuffer();
        if ( p_columnType == DaslSql.DEAD_PROP_STRING_COLUMN ) {
           l_return.append(p_prefix);
           l_return.append(p_tablePrefix);
           l_return.append(".STRING_VALUE");
           l_return.append(p_suffix);
        } else if ( p_columnType == DaslSql.DEAD_PROP_SHORT_STRING_COLUMN ) { 
           l_return.append(p_prefix);
           l_return.append(p_tablePrefix);
           l_return.append(".SHORT_STRING_VALUE");
           l_return.append(p_suffix);
        } else if ( p_columnType == DaslSql.DEAD_PROP_LONG_COLUMN ) { 
           l_return.append(p_tablePrefix);
           l_return.append(".SHORT_STRING_VALUE IS NULL AND ");
           l_return.append(p_prefix);
           l_return.append(p_tablePrefix);
           l_return.append(".NUMBER_VALUE");
           l_return.append(p_suffix);
        } else {
           l_return.append(p_tablePrefix);
           l_return.append(".SHORT_STRING_VALUE IS NULL AND ");
           l_return.append(p_tablePrefix);
           l_return.append(".NUMBER_VALUE IS NULL AND ");
           l_return.append(p_prefix);
           l_return.append(p_tablePrefix);
           l_return.append(".DATE_VALUE");
           l_return.append(p_suffix);
        }

        return(l_return.toString());
    }

    // Data type 9 maps to string columns, 3 to long columns, anything else to timestamps
    protected String getColumnName(int p_dataType, int p_columnNumber) {
        // For example, (9, 4) gives ".STRING4", (3, 2) gives ".LONG2", and any other data type
        // with 1 gives ".TIMESTAMP1". p_columnNumber is not range-checked here.
        if ( p_dataType == PropertyDefinition.DATATYPE_SHORT_STRING ) {
            return new StringBuffer().append(".STRING").append(p_columnNumber).toString();
        } else if (p_dataType == PropertyDefinition.DATATYPE_LONG) {
            return new StringBuffer().append(".LONG").append(p_columnNumber).toString();
        } else {
            return new StringBuffer().append(".TIMESTAMP").append(p_columnNumber).toString();
        }
    }
    /************************************************************************
     *               End Section: "Helper functions"
     ***********************************************************************/

    /**
     * RCS Version string, registered with ClassVersionCache.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/DaslSql.java,v 42.23 2004/11/01 04:42:17 devuser Exp $");
}
