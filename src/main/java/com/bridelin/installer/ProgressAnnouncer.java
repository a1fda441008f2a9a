/*
 * Callback interface that install and upgrade steps use to report progress: tables and indexes
 * installed, tables dropped, stored functions dropped, rows filled in, changes made, and the
 * percent done. Messages and warnings are passed as keys with optional extra parts rather than as
 * finished text.
 */
package com.bridelin.installer;

public interface ProgressAnnouncer
{
  public void announceTableInstalled(final String p_schema, final String p_tableName);
  public void announceIndexInstalled(final String p_schema,
                                     final String p_tableName,
                                     final String p_indexName);
  public void announcePercentDone(final int p_percent);
  public void announceUpdate(final String p_tableName, final String p_changeDescription);
  public void announceTableDropped(final String p_schema, final String p_tableName);
  public void announceRowFilledIn(final String p_schema,
                                  final String p_tableName,
                                  final String p_columnName);
  /**
   * Same report as the overload above, but without a schema name.
   */
  public void announceRowFilledIn(final String p_tableName, final String p_columnName);
  public void announceShowMessage(final String p_messageKey, final String p_extraPart);
  /**
   * Variant taking several extra parts and a separate detail string for one message key.
   */
  public void announceShowMessage(final String p_messageKey,
                                  final String[] p_extraParts,
                                  final String p_detail);
  public void announceShowWarning(final String p_messageKey, final String p_extraPart);
  public void announceShowWarning(final String p_messageKey,
                                  final String[] p_extraParts,
                                  final String p_detail);

  public void announceStoredFunctionHeaderDropped(final String p_schema,
                                                  final String p_storedFunction);
  public void announceStoredFunctionDropped(final String p_schema,
                                            final String p_storedFunction);
}
