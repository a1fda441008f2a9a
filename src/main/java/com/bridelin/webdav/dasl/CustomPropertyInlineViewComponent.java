package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

/**
 * A class for storing one inline view component.  An inline view can consist of
 * multiple union selects; each component corresponds to one of them.
 * If the component contains multi-value properties, DISTINCT is specified.
 *
 */
public class CustomPropertyInlineViewComponent{
  /**
   * Works on a clean copy. Fragments appended here stay out of the caller's buffers, while the
   * DaslSql objects and the inline-view flag are shared.
   */
  public CustomPropertyInlineViewComponent(DaslSqlConstructor p_cons){
    m_cons = p_cons.cleanCopy();
  }
  public DaslSqlConstructor getDaslSqlConstructor(){return m_cons;}
  public void setContainsMultiValueProperties(boolean p_hasMultiValueProperties){
    m_hasMultiValueProperties = p_hasMultiValueProperties;
  }
  /**
   * Call after all fragments are appended and before getSql. The from buffer holds the select list
   * and FROM, because getSql only prefixes SELECT.
   */
  public void sqlAdditionsCompleted(){
    //a where clause without a from clause selects from the file properties table
    if(m_cons.getWhere().length() > 0 && m_cons.getFrom().length() == 0){
      m_cons.getFrom().append("FILE_ID, VERSION_NUMBER FROM XYF_FILE_PROPERTIES");
    }
  }
  public String getSql(){
    // DISTINCT removes the duplicate rows that multi-value properties would produce.
    return "SELECT " + (m_hasMultiValueProperties ? "DISTINCT " : "") +
      m_cons.getFrom() + " WHERE " + m_cons.getWhere();
  }
  public Vector getBinds(){ return m_cons.getWhereBinds();}

  //information related to the inline view
  private boolean m_hasMultiValueProperties = false;
  private DaslSqlConstructor m_cons;
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/CustomPropertyInlineViewComponent.java,v 42.2 2004/10/13 18:57:53 rwhite Exp $");
}
