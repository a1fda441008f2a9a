package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;

import java.sql.Timestamp;

/**
 * The top level storage area of a virtual web space, associated with a
 * DocumentStore.
 *
 * @see com.bridelin.storageServer.admin.api.DocumentStore
 * @see FileSystemTopLevelDirectory#getName
 * @see FileSystemTopLevelDirectory#getTopLevelDocumentStore
 *
 */
public interface FileSystemTopLevelDirectory
{

  /**
   * Get the FileSystemDirectory corresponding to a FileSystemTopLevelDirectory.
   *
   * @param p_create If TRUE, the FileSystemDirectory is created if necessary.
   * @param p_context Context for the user performing the operation.
   * @see #getName
   */
  public FileSystemDirectory getFileSystemDirectory(boolean p_create,
      Context p_context) throws BridelinException;

  /**
   * Get the name of a FileSystemTopLevelDirectory.
   *
   * @see #getFileSystemDirectory
   */
  public String getName();

  /**
   * Get the document store containing the file system resources for this
   * top level storage area.
   *
   * @see #getDocumentStoreName
   */
  public DocumentStore getTopLevelDocumentStore(Context p_context)
    throws BridelinException;

  /**
   * Get the name of the document store containing the file system resources
   * for the top level storage area.
   * This is similar to getTopLevelDocumentStore() except it does not return the
   * DocumentStore object.
   *
   * @see #getTopLevelDocumentStore
   */
  public String getDocumentStoreName();

  /**
    *
    * Get the current bandwidth quota limit.
    * @see #changeBandwidthQuotaLimit
    */

  public long getBandwidthQuota();

  /**
    *
    * Change the current bandwidth quota limit.
    * @param p_newLimit The new bandwidth limit.
    * @exception BridelinException If an error occurs.
    * @see #getBandwidthQuota
    */

  public void changeBandwidthQuotaLimit(long p_newLimit, Context p_context)
    throws BridelinException;

  /**
    *
    * Get the bandwidth used during the current period.
    */

  public long getPeriodBandwidthUsed(Context p_context)
    throws BridelinException;

  /**
    *
    * Get the start of the current bandwidth period.
    */

  public Timestamp getStartOfBandwidthPeriod(Context p_context)
    throws BridelinException;

  /**
    *
    * Get the bandwidth used for the lifetime of the top level directory.
    */

  public long getTotalBandwidthUsed(Context p_context)
    throws BridelinException;

  /**
    *
    * Rename a top level directory.
    *
    * @param p_topLevelDirectoryName The new name of the top level directory.
    * @exception BridelinException If an error occurs.
    */

  public void rename(VirtualServer p_virtualServer,String p_topLevelDirectoryName, Context p_context)
    throws BridelinException;

  /**
    *
    * Change the docstore associated with a top level directory.
    *
    * @param p_docStoreName The new name of the docstore to map the top level directory to.
    */

  public void changeDocstore(VirtualServer p_virtualServer,String p_docStoreName, Context p_context)
    throws BridelinException;
}
