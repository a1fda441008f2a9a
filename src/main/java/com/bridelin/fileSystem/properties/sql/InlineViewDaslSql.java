package com.bridelin.fileSystem.properties.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslResultSetImpl;

import java.text.ParseException;
import java.util.Vector;

public class InlineViewDaslSql extends DaslSql {

  /*
   | Each dead property gets its own alias of XYF_FILE_PROPERTIES (XFP0, XFP1, ...) in the FROM clause.
   | The first alias found at the start of the FROM clause is used to select FILE_ID and VERSION_NUMBER,
   | and every further alias is joined to it on FILE_ID and on VERSION_NUMBER (or the first alias'
   | VERSION_NUMBER being -1).
   */

  public void deadPropertyWhereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds,
      String p_value, int p_operator, boolean p_isCaseSensitive, int p_propDefID, int p_sqlCounter,
      int p_column, boolean p_isNot) throws ParseException, BadRequestException {

    String l_xfp = "XFP" + p_sqlCounter;

    //  p_from may already start with a prefix: "somePrefix.FILE_ID, somePrefix.VERSION_NUMBER FROM"
    String l_firstPrefix = null;
    // Only a prefix of at most nine characters is found, and if several dots fall within the first
    // ten characters the last one wins. With "XFP0.FILE_ID, XFP0.VERSION_NUMBER FROM
    // XYF_FILE_PROPERTIES XFP0" the dot at index 4 gives "XFP0".
    for (int i = 0; i < 10 && i < p_from.length(); i++) { //+ Check no more than first 10 characters in FROM clause
      if (p_from.charAt(i) == '.') {
        l_firstPrefix = p_from.substring(0, i);
      }
    }

    // The first call on an empty FROM buffer writes the select list; every later call only adds a
    // comma-separated table alias, so each p_sqlCounter must differ to keep the aliases unique.
    if (l_firstPrefix == null) {
      //+ If not found we have to put in the prefix
      p_from.append(l_xfp + ".FILE_ID, " + l_xfp + ".VERSION_NUMBER FROM ");
    }
    else {
      p_from.append(", ");
    }

    p_from.append("XYF_FILE_PROPERTIES ");
    p_from.append(l_xfp);

    // -- Some logic to build the where clause --
    p_where.append(l_xfp);
    p_where.append(".PROPERTY_DEFINITION_ID = ? AND ");

    StringBuffer l_prefix = new StringBuffer(); //  Prefix and suffix stored as StringBuffer's too.
    StringBuffer l_suffix = new StringBuffer(" ");

    if (p_isNot) {
      l_prefix.append("NOT ");
    }

    if (!p_isCaseSensitive) {
      l_prefix.append("UPPER(");
      l_suffix.append(") ");
    }

    // The property id is bound before the value, matching the order of the two placeholders this
    // fragment adds to the WHERE clause; adding the binds in another order would swap them.
    p_whereBinds.addElement(new Integer(p_propDefID));  //+ Use prepared statement value, not append
    p_where.append(getWhereColumnName(l_xfp, p_column, l_prefix.toString(), l_suffix.toString()));
    p_where.append(DaslSql.operatorLookup(p_operator));

    if (!p_isCaseSensitive) {
      p_where.append(" UPPER(");
    }

    p_where.append(" ? ");

    if (!p_isCaseSensitive) {
      p_where.append(")");
    }
    // -- End Where Clause Logic --
    
    if(l_firstPrefix != null){
      //  Join this alias to the first one on file id and version
      p_where.append(" AND ");
      // If the first alias has VERSION_NUMBER -1, it matches every version of this alias;
      // otherwise both rows must have the same version.
      p_where.append(l_firstPrefix + ".FILE_ID = " + l_xfp + ".FILE_ID AND (");
      p_where.append(l_firstPrefix + ".VERSION_NUMBER = " + l_xfp + ".VERSION_NUMBER OR ");
      p_where.append(l_firstPrefix + ".VERSION_NUMBER = -1)");
    }
    
    //+ The type of the bound value depends on the column; columns 0 and 3 are bound as strings
    if (p_column == 0 || p_column == 3) {
      String l_value = p_value;
      // Only this operator has its value escaped; every other operator binds it unchanged.
      if (p_operator == DaslResultSetImpl.LIKE) {
        l_value = JDBCUtil.escapeDavLikeString(p_value);
      }
      p_whereBinds.addElement(new String[] {l_value});
    }
    else if (p_column == 1) {
      // A non-numeric value fails here with NumberFormatException, not ParseException.
      p_whereBinds.addElement(Long.valueOf(p_value));
    }
    else {
      // Surrounding whitespace is trimmed before the value is parsed as an ISO 8601 date.
      p_whereBinds.addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
    }
  }

  /**
  *  Adds the FROM and WHERE fragments that require a dead property to be defined.
  */
  public void deadPropertyIsDefinedSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds,
      int p_propDefID, int p_sqlCounter) throws ParseException {

    String l_xfp = "XFP" + p_sqlCounter;

    //  p_from may already start with a prefix: "SomePrefix.FILE_ID, SomePrefix.VERSION_NUMBER FROM"
    String l_firstPrefix = null;
    for (int i = 0; i < 10 && i < p_from.length(); i++) { //+ Check no more than first 10 characters in FROM clause
      if (p_from.charAt(i) == '.') {
        l_firstPrefix = p_from.substring(0, i);
      }
    }

    if (l_firstPrefix == null) {
      //+ If not found we have to put in the prefix
      p_from.append(l_xfp + ".FILE_ID, " + l_xfp+".VERSION_NUMBER FROM ");
    }
    else {
      p_from.append(", ");
    }

    p_from.append("XYF_FILE_PROPERTIES ");
    p_from.append(l_xfp);

    // -- Some logic to build the where clause --
    p_where.append(l_xfp);
    // Only the property id is bound and no value is compared, so any row for this property
    // definition matches.
    p_where.append(".PROPERTY_DEFINITION_ID = ? ");
    p_whereBinds.addElement(new Integer(p_propDefID));  //+ Use prepared statement value, not append
    // -- End Where Clause Logic --

    if (l_firstPrefix != null) {  //  Join this alias to the first one on file id and version
      p_where.append(" AND ");
      p_where.append(l_firstPrefix + ".FILE_ID = " + l_xfp + ".FILE_ID AND (");
      p_where.append(l_firstPrefix + ".VERSION_NUMBER = " + l_xfp+".VERSION_NUMBER OR ");
      p_where.append(l_firstPrefix + ".VERSION_NUMBER = -1)");
    }
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/InlineViewDaslSql.java,v 42.6 2005/01/31 22:02:25 kwiggen Exp $");
}
