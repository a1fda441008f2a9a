package com.bridelin.webdav.dasl;

import com.bridelin.fileSystem.properties.sql.DaslSql;
import com.bridelin.webdav.dasl.operator.PropertyOperator;

import java.util.Vector;

/**
 * A class to hold the information needed to build partial and entire dasl
 * sql subexpressions.  Data includes the DaslSql used when inline views
 * are enabled and the DaslSql used otherwise, along with the from, where
 * and order by string fragments and binds used while building dasl sql
 * subexpressions.
 */


public class DaslSqlConstructor{
  /**
   * Shares the given list and buffers. Appends made through this object are seen by whoever else
   * holds them. Inline views stay disabled, and both bind lists start empty.
   */
  public DaslSqlConstructor(DaslSql p_daslSql, DaslSql p_inlineDaslSql,
    Vector p_inlineViews, StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy){
    m_daslSql = p_daslSql;
    m_inlineDaslSql = p_inlineDaslSql;
    m_inlineViews = p_inlineViews;
    m_from = p_from;
    m_where = p_where;
    m_orderBy = p_orderBy;
  }
  public DaslSqlConstructor(DaslSql p_daslSql, DaslSql p_inlineDaslSql,
    boolean p_inlineViewsEnabled){
    m_daslSql = p_daslSql;
    m_inlineDaslSql = p_inlineDaslSql;
    m_inlineViewsEnabled = p_inlineViewsEnabled;
    m_inlineViews = new Vector();
    m_from = new StringBuffer();
    m_where = new StringBuffer();
    m_orderBy = new StringBuffer();
  }
  /**
   * Keeps both DaslSql objects and the inline-view flag. Buffers, views and binds are new and
   * empty, and the name counter restarts at 1.
   */
  public DaslSqlConstructor cleanCopy(){
    return new DaslSqlConstructor(m_daslSql, m_inlineDaslSql, m_inlineViewsEnabled);
  }
  public void setInlineViewsEnabled(){m_inlineViewsEnabled = true;}
  public boolean areInlineViewsEnabled(){return m_inlineViewsEnabled;}
  /**
   * With inline views on, this always returns the inline DaslSql.
   */
  public DaslSql getDaslSql(){return m_inlineViewsEnabled ? m_inlineDaslSql : m_daslSql;}
  public DaslSql getDaslSql(PropertyOperator p_op){
    // The inline DaslSql is used only when inline views are on and the operator allows them;
    // otherwise the plain one is used.
    return (m_inlineViewsEnabled && p_op.allowedInInlineView()) ? m_inlineDaslSql : m_daslSql;
  }
  public Vector getInlineViews(){return m_inlineViews;}
  public Vector getInlineViewsBinds(){return m_inlineViewsBinds;}
  public StringBuffer getFrom(){return m_from;}
  public StringBuffer getWhere(){return m_where;}
  public StringBuffer getOrderBy(){return m_orderBy;}
  public Vector getWhereBinds(){return m_whereBinds;}

  //methods for creating unique inline view names
  public int getNextTempTableCounter(){return m_tempTableCounter++;}

  private boolean m_inlineViewsEnabled = false;
  private DaslSql m_inlineDaslSql; // properties in the inline views
  private DaslSql m_daslSql; // properties outside inline views
  private Vector m_inlineViews;
  private StringBuffer m_from;
  private StringBuffer m_where;
  private StringBuffer m_orderBy;
  private Vector m_whereBinds = new Vector();
  private Vector m_inlineViewsBinds = new Vector();//all the binds from the inline views
  private int m_tempTableCounter = 1;//for naming unique temp tables for inline views
}
