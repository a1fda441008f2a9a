package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A class for storing inline view data for custom properties.
 * The data includes a unique name for the inline view, potentially
 * multiple inline view components for the unique name,
 * the SQL for the from portion of the query including the where
 * clause of the inline view(s), and the binds to go along with
 * the SQL for the from portion of the query including the where
 * clause of the inline view(s).
 *
 */

public class CustomPropertyInlineView{
  /**
   * The name takes the constructor's counter, so views built from one DaslSqlConstructor get
   * distinct names. Its counter starts at 1, giving INLINE_VIEW1, then INLINE_VIEW2.
   */
  public CustomPropertyInlineView(DaslSqlConstructor p_cons){
    m_name = "INLINE_VIEW" + p_cons.getNextTempTableCounter();
    m_cons = p_cons;
  }
  public CustomPropertyInlineView(DaslSqlConstructor p_cons,
    CustomPropertyInlineViewComponent p_dptt){
    this(p_cons);
    add(p_dptt);
  }
  public void add(CustomPropertyInlineViewComponent p_sql){
    m_tables.add(p_sql);
  }
  public int size(){
    return m_tables.size();
  }
  /**
   * Produces "(c1 UNION c2) INLINE_VIEWn", with the component SELECTs in insertion order.
   */
  public String getInlineViewsSql(){
    CustomPropertyInlineViewComponent[] l_tables =
      (CustomPropertyInlineViewComponent[])
      m_tables.toArray(new CustomPropertyInlineViewComponent[]{});
    String l_sql = "(";
    for(int i = 0; i < l_tables.length; i++){
      if(i > 0){
        l_sql += " UNION ";
      }
      l_sql += l_tables[i].getSql();
    }
    return l_sql + ") " + getName();
  }

  /**
   * Joins the view to XF by file id. Only rows for XF's latest version, or rows with version
   * number -1, pass.
   */
  public String getWhereSql(){
    return " (" +  getName() + ".FILE_ID = XF.FILE_ID AND (" +  getName() + ".VERSION_NUMBER = "
      + "XF.LATEST_VERSION OR " +  getName() + ".VERSION_NUMBER = -1)) ";
  }

  /**
   * Binds are gathered in component order. This matches the order of the placeholders in
   * getInlineViewsSql, so both must iterate m_tables the same way.
   */
  public Vector getInlineViewsBinds(){
    CustomPropertyInlineViewComponent[] l_tables =
      (CustomPropertyInlineViewComponent[])
      m_tables.toArray(new CustomPropertyInlineViewComponent[]{});
    Vector l_binds = new Vector();
    for(int i = 0; i < l_tables.length; i++){
      l_binds.addAll(l_tables[i].getBinds());
    }
    return l_binds;
  }
  public String getName(){return m_name;}

  //variables needed for the table
  private ArrayList m_tables = new ArrayList();
  private DaslSqlConstructor m_cons; //constructor that supplied the unique inline view name
  private String m_name;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/CustomPropertyInlineView.java,v 42.4 2004/10/06 23:48:53 tbrown Exp $");
}
