package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.properties.DeadProperty;
import com.bridelin.fileSystem.properties.PropertyCache;
import com.bridelin.fileSystem.properties.PropertyInheritor;
import com.bridelin.fileSystem.sql.DirectorySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.properties.ChildInheritOnCreateProperty;
import com.bridelin.webdav.properties.QuotaProperty;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Objects of this class represent the meta-information for a Directory in the
 * filestore. A <code>Directory</code> can be created, deleted and may
 * contain any number of child file system entries.
 */

public class Directory extends DirectoryEntry implements FileSystemDirectory {

  protected PropertyCache m_versionedProperties;
  private Vector m_directoryEntries;

  /**
   * Sets child inherit property.
   *
   * @param p_childInheritOnCreate h_docs_c_dc_
   * @throws BridelinException h_docs_g_throws_
   * @see #getChildInheritOnCreate
   */

  public void setChildInheritOnCreate(String p_childInheritOnCreate)
    throws com.bridelin.storageServer.api.StorageServerException,
    com.bridelin.storageServer.api.EntryPermissionDeniedException,
    com.bridelin.storageServer.api.InvalidRequestException {
    // Write permission is checked before anything is logged or changed.
    checkAllForWrite();
    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Directory:85", "Setting the child inherit value to" + p_childInheritOnCreate);
    changeChildInheritOnCreate(p_childInheritOnCreate);
  }

  /**
   * Returns child inherit property.
   *
   * @return h_docs_gcu_dc
   * @see #setChildInheritOnCreate
   */

  public String getChildInheritOnCreate() {
    return m_childInheritOnCreate;
  }

  /**
   * Returns the quota set on this <code>Directory</code>.
   *
   * @return h_docs_gqd_dc
   */

  public long getDirectoryQuota() {
    return m_quota;
  }

  /**
   * Sets the number of bytes by which this <code>Directory</code> is allowed to
   * grow. Fails when the quota is protected.
   *
   * @param p_quota h_docs_sq_dc
   * @throws BridelinException h_docs_g_throws_
   */

  public void setQuota(long p_quota)
    throws com.bridelin.storageServer.api.EntryPermissionDeniedException,
    com.bridelin.storageServer.api.StorageServerException,
    com.bridelin.storageServer.api.EntryLockedException,
    com.bridelin.storageServer.api.EntryConditionsException,
    com.bridelin.storageServer.api.InvalidRequestException {
    checkAllForOwnerOperation();
    // A protected quota cannot be changed, even to the value it already has.
    if (m_quotaProtected)
      throw new EntryConditionsException(m_virtualServer, m_direntName, m_context);
    // An unchanged value marks nothing for change.
    if (m_quota != p_quota) {
      lockAndMarkForChange(true);
      m_quota = p_quota;
    }
  }

  /**
   * Checks if this <code>Directory</code> is limited by any quota-setting.
   * Returns true if the <code>Directory</code>'s quota or any of its
   * superior <code>Directory</code>'s quota are set so as they will
   * restrict the size of the object, otherwise false.
   *
   * @return h_docs_iql_dc
   * @throws BridelinException h_docs_g_throws_
   */

  public boolean isQuotaLimited()
    throws StorageServerException, InvalidRequestException {
    // Long.MAX_VALUE is what getAvailableDirectoryQuota returns when no quota applies.
    return (getAvailableDirectoryQuota() != Long.MAX_VALUE);
  }

  /**
   * Returns the quota which affects this <code>Directory</code>. This is the
   * smallest remaining quota that can be found from this <code>Directory</code> up to
   * and including the top-level <code>Directory</code>.
   *
   * @return h_docs_gaq_dc
   */

  public long getAvailableDirectoryQuota()
    throws StorageServerException, InvalidRequestException {
    // Pending changes are posted first, so the query sees sizes and quotas not yet written.
    m_context.postChanges();
    long l_availableQuota = Long.MAX_VALUE;
    long l_total = 0;
    long l_quota = 0;
    long l_size = 0;
    long l_sum = 0;
    JDBCConnection l_dbcon = getConnection();
    JDBCResultSet l_rset = null;
    try {
      try {
        DirectorySql l_dirSql = getDirectorySql(l_dbcon);
        l_rset = l_dirSql.getAvailableQuota(l_dbcon, m_ID, m_direntName, ((VirtualServerImpl)m_virtualServer).getID());
        while (l_rset.next()) {
          l_quota = l_rset.getLong(1);
          l_size = l_rset.getLong(2);
          l_sum = l_rset.getLong(3);
          l_total = l_quota - (l_size + l_sum);
          // Rows with a negative quota have no quota and are skipped. Each remaining value is the
          // quota minus both amounts and may be negative when over quota. Example: quota 1000,
          // size 300, sum 200 gives 500. A second row with quota 2000 and size 1800 gives 200, so
          // 200 is returned. With no quota anywhere the result stays Long.MAX_VALUE.
          if (l_quota >= 0 && l_total < l_availableQuota)
            l_availableQuota = l_total;
        }
        return (l_availableQuota);
      }
      finally {
        if (l_rset != null)
          l_rset.close();
      }
    }
    catch (InternalException l_ie) {
      // Database failures reach the caller as StorageServerException.
      throw new StorageServerException("Directory:160 GetAvailableQuota", l_ie, m_context);
    }
  }


  /**
   * Checks if this <code>Directory</code>'s quota is protected.
   * If the quota is protected, it is impossible to change it.
   *
   * @return h_docs_idq_dc
   */

  public boolean isDirectoryQuotaProtected() {
    return m_quotaProtected;
  }

  /**
   * Sets whether this <code>Directory</code>'s quota is protected against changes.
   *
   * @throws BridelinException h_docs_g_throws_
   */

  public void changeQuotaProtectedFlag(boolean p_quotaProtected)
    throws StorageServerException, InvalidRequestException {
    // Only a real change locks the entry and marks it for writing.
    if (m_quotaProtected != p_quotaProtected) {
      lockAndMarkForChange(true);
      m_quotaProtected = p_quotaProtected;
    }
  }

  /**
   * Return the absolute path to the trash can for this directory.
   *
   * @return h_docs_gtp_dc
   */

  public String getTrashcanPath() {
    return m_trashcanPath;
  }

  /**
   * Modifies the directory row in the database so that it has the
   * supplied trash can directory.
   *
   * @param p_trashcanPath h_docs_ct_dc
   * @throws BridelinException h_docs_g_throws_
   */

  public void changeTrashcan(String p_trashcanPath)
    throws StorageServerException, InvalidRequestException {
    if (! m_trashcanPath.equals(p_trashcanPath)) {
      // A non-empty trash can must be in the same top-level directory as this directory.
      if (!p_trashcanPath.equals("")
          && p_trashcanPath != null
          && !FileSystemUtil.getTopLevelDirectory(p_trashcanPath).equals(FileSystemUtil.getTopLevelDirectory(m_direntName)))
        throw new StorageServerException("Directory:134 TrashCan must be in same toplevel directory", m_context);
      // The trash can's parent must already exist; the trash can directory itself need not. An
      // empty path clears the trash can, and later deletes are then permanent.
      if (! p_trashcanPath.equals("")) {
        DirectoryEntry l_parent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(p_trashcanPath), false, m_context);
        if (l_parent == null)
          throw new StorageServerException("Directory:191 TrashCan Parent Must Exist", m_context);
      }
      lockAndMarkForChange(true);
      m_trashcanPath = p_trashcanPath;
    }
  }

  /**
   * Returns child objects that can be read by the requesting user in the
   * current context. Any exceptions resulting from failure to read child objects due
   * to insufficient privileges will cause the contained child object to not be returned
   * instead of throwing a {@link EntryReadException EntryReadException}.
   * <p>
   * Directory entries which are included in the returned object
   * correspond to the access control entries
   * for the current context.</p>
   * @return h_docs_grd_dc
   * @exception com.bridelin.storageServer.api.InvalidRequestException h_docs_ire_dc
   * @exception com.bridelin.storageServer.api.StorageServerException h_docs_sse_dc
   */

  public FileSystemEntry[] getReadableDirectoryContents()
    throws StorageServerException, InvalidRequestException {
    return getReadableDirectoryContents(false);
  }

  /**
   * Returns child objects that can be read by the requesting user in the
   * current context. Any exceptions resulting from failure to read child objects due
   * to insufficient privileges will cause the contained child object to not be returned
   * instead of throwing a {@link EntryReadException EntryReadException}.<p>
   * Directory entries which are included in the returned object
   * correspond to the access control entries
   * for the current context.</p>
   * @param p_bRecurse h_docs_br_dc
   * @return h_docs_grd_dc
   * @exception com.bridelin.storageServer.api.StorageServerException h_docs_se_dc
   * @exception com.bridelin.storageServer.api.InvalidRequestException h_docs_ire_dc
   * @see #getReadableDirectoryContents
   */

  public FileSystemEntry[] getReadableDirectoryContents(boolean p_bRecurse)
    throws StorageServerException, InvalidRequestException {
    if (p_bRecurse)
      return getReadableArray(internalGetFileSystemEntryTree(false), false);
    else
      return getReadableArray(internalGetFileSystemEntries(false), false);
  }


  /**
   * Returns the readable entries of the whole tree below this directory
   * whose parent folders, up to this directory, are readable as well.
   */
  public FileSystemEntry[] getFindableEntries()
    throws StorageServerException, InvalidRequestException {


    return getReadableArray(internalGetFileSystemEntryTree(false), true);

  }


  /**
   * Returns all contained file system entries.
   * @return Returns all child file system entries that are contained in this <code>Directory</code>.
   */

  public FileSystemEntry[] getDirectoryContents()
    throws StorageServerException, InvalidRequestException {
    return getDirectoryContents(false);
  }

  /**
   * Returns all contained file system entries.
   * @param p_bRecurse h_docs_ir_dc
   * @return Returns all child file system entries that are contained in this <code>Directory</code>.
   * @exception com.bridelin.storageServer.api.StorageServerException en_doc_post_throw
   * @exception com.bridelin.storageServer.api.InvalidRequestException h_docs_ire_dc
   * @see #getDirectoryContents
   */

  public FileSystemEntry[] getDirectoryContents(boolean p_bRecurse)
    throws StorageServerException, InvalidRequestException {
    // No read checks are made here, unlike getReadableDirectoryContents.
    Vector l_dirents;
    if (p_bRecurse)
      l_dirents = internalGetFileSystemEntryTree(false);
    else
      l_dirents = internalGetFileSystemEntries(false);
    Enumeration l_enum = l_dirents.elements();
    FileSystemEntry[] l_return = new FileSystemEntry[l_dirents.size()];
    l_dirents.copyInto(l_return);
    return (l_return);
  }

  /**
   * Use this method to recursively change the access control entries
   * of all children of this Directory to match those of this
   * Directory.  Any children for which you do
   * not have permissions to perform this operation will be returned.
   * @return h_docs_np_dc
   */
  public FileSystemEntry[] recursivePermissionsOverwrite()
    throws BridelinException {
    Vector l_problems = new Vector(0);
    recursivePermissionsChangeInternal(l_problems, findAllPrincipalAccessControlEntry());
    return ((FileSystemEntry[]) l_problems.toArray(new FileSystemEntry[l_problems.size()]));
  }

  /**
   * Creates a <code>Directory</code> named <code>p_name</code> under
   * <code>p_parentEntryName</code>, or turns an existing null resource of that
   * name into one. The meta-info is then found by
   * using {@link DirectoryEntry#find DirectoryEntry.find()}.
   *
   * @param p_virtualServer       h_docs_vs
   * @param p_parentEntryName     h_docs_peni_dc
   * @param p_name                h_docs_dc_pename_dc
   * @param p_context             h_docs_ci_dc
   * @param p_quota               h_docs_inq_dc
   * @param p_quotaProtected      h_docs_iqp_dc
   * @param p_overWrite           h_docs_i_doc_dc_oi_dc
   * @param p_accessControlEntryFrom
   * @param p_trashcan            h_docs_ip_dc_tc_dc
   * @param p_trash               h_docs_itbu_dc
   * @param p_topLevel            h_docs_i_doc_dc_itl_dc
   * @param p_move h_docs_op_dc
   * @param p_ownerPrincipalID h_docs_ipi_dc
   * @param p_childInherit h_docs_ich_dc
   * @param p_moveSize h_docs_imb_dc
   * @return                             h_docs_dtd_ret_dc
   * @exception InvalidEntryNameException thrown if <code>p_name</code> is illegal
   *                                      or the parent is the root directory
   * @exception NoSuchParentDirectoryException thrown when the parent entry does not exist
   * or is not a directory
   * @exception com.bridelin.storageServer.api.QuotaExceededException h_docs_qe_dc
   * @exception EntryLockedException h_docs_ele_dc
   * @exception com.bridelin.storageServer.api.RecursiveDeleteException
   * @exception com.bridelin.storageServer.api.InvalidEntryNameException
   * @exception com.bridelin.storageServer.api.EntryConditionsException
   * @exception com.bridelin.storageServer.api.StorageServerException h_docs_sse_dc
   * @exception com.bridelin.storageServer.api.EntryPermissionDeniedException
   * @exception DuplicateEntryException h_docs_de_dc
   * @exception com.bridelin.storageServer.api.InvalidRequestException h_docs_ire_dc
   * @exception com.bridelin.storageServer.api.VersionException
   */


  public static Directory create(VirtualServer p_virtualServer,
                                 String p_parentEntryName,
                                 String p_name,
                                 ContextImpl p_context,
                                 Long p_quota,
                                 boolean p_quotaProtected,
                                 boolean p_overWrite,
                                 DirectoryEntry p_accessControlEntryFrom,
                                 String p_trashcan,
                                 boolean p_trash,
                                 boolean p_topLevel,
                                 boolean p_move,
                                 String p_ownerPrincipalID,
                                 String p_childInherit,
                                 long p_moveSize)
    throws DuplicateEntryException, StorageServerException, EntryPermissionDeniedException,
           NoSuchParentDirectoryException, EntryLockedException, RecursiveDeleteException,
           QuotaExceededException, EntryConditionsException, InvalidEntryNameException,
           InvalidRequestException, VersionException, InvalidTrashCanException {
    //----- before all else, make sure the name is legal

    if (!isValidDirectoryName(p_name))
      throw new InvalidEntryNameException(p_name, p_context);

    //----- we need a real directory entry to begin

    DirectoryEntry l_parent = find(p_virtualServer, p_parentEntryName, true, p_context);
    // A missing parent and a parent that is not a Directory both give
    // NoSuchParentDirectoryException.
    if (l_parent == null || !(l_parent instanceof Directory)) {
      throw new NoSuchParentDirectoryException(p_context);
    }
    else if (l_parent.getName().equals("/")) {
      // Entries directly under the root "/" are refused here.
      throw new InvalidEntryNameException("Directory:313", p_context);
    }
    // The parent lock is checked before the target is looked up, so a locked parent fails even
    // when the name exists.
    if (!p_context.isEntryUnlocked(l_parent))
      throw new EntryLockedException(p_virtualServer, p_name, p_context);
    String l_dirEntName = p_parentEntryName + "/" + p_name;
    DirectoryEntry l_dirEnt = DirectoryEntry.find(p_virtualServer, l_dirEntName, true, p_context);

    //----- if it exists, have to fix it up

    if (l_dirEnt != null) {
      // An existing null resource is turned into the directory in place. Its entry ID, parent ID,
      // path ID, creation date, creator, permission flags and subscription flag are kept.
      if (l_dirEnt instanceof NullResource) {
        // On this path, write permission is checked on the null resource itself, not on the
        // parent.
        l_dirEnt.checkAllForWrite();
        int l_ownerPrincipalID;
        try {
          l_ownerPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_dirEnt.getDocstoreName(), p_ownerPrincipalID, p_context);
        }
        catch (InternalException l_ie) {
          throw new StorageServerException("Directory:320", l_ie, p_context);
        }
        String l_trashcanPath = p_trashcan;
        if (l_trashcanPath == null)
          l_trashcanPath = l_dirEnt.m_trashcanPath;
        // A directory never uses itself as its trash can. When the chosen path equals the new
        // name, it is cleared to "".
        if (l_dirEntName.equals(l_trashcanPath))
          l_trashcanPath = "";
        // When the owner determination method is 0, the owner comes from the existing entry and
        // not from p_ownerPrincipalID.
        if (Parameters.getOwnerDeterminationMethod() == 0)
          l_ownerPrincipalID = l_dirEnt.m_ownerPrincipalID;
        // The null resource is dropped from the cache before its replacement is built, so lookups
        // by this name do not return the old object.
        p_context.removeDirectoryEntryFromCache(l_dirEnt);

        //----- time to prepare the variables we need to get things done

        Timestamp l_rightNow = ServletUtil.getGMT();
        String l_docStore = l_dirEnt.getDocstoreName();
        int l_user;
        try {
          l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore, p_context.getContextUser().getPrincipalID(), p_context);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
          throw new StorageServerException("Directory:344", l_xe, p_context);
        }

        //----- get inherited properties for keeping quota, and childInheritOnCreate

        PropertyInheritor l_inheritor = new PropertyInheritor(p_virtualServer, (Directory) l_parent, p_context);
        HashMap l_inheritedProperties = l_inheritor.getInheritedProperties();

        //----- if the caller specified a quota, then it's already in a format we can use
        //      otherwise, we have to get it from the inherited properties

        long l_quota;
        // An explicit quota wins. Otherwise the inherited value is parsed: "5000" gives 5000, and
        // a missing value gives -1 (no quota). A non-numeric value fails.
        if (p_quota != null) {
          l_quota = p_quota.longValue();
        }
        else {
          String l_quotaString = (String) l_inheritedProperties.get (QuotaProperty.QUOTA.getPropertyID());
          if (l_quotaString == null)
            l_quota = -1;
          else {
            try {
              l_quota = Long.parseLong(l_quotaString);
            }
            catch (NumberFormatException p_nfe) {
              throw new StorageServerException("Directory:381", p_nfe, p_context);
            }
          }
        }

        //----- we take a similar approach for the childInherit value

        String l_childInherit;
        // An explicit child-inherit value wins over the inherited one. If neither exists, "" is
        // used.
        if (p_childInherit != null)
          l_childInherit = p_childInherit;
        else {
          l_childInherit = (String)l_inheritedProperties.get(ChildInheritOnCreateProperty.CHILD_INHERIT_ON_CREATE.getPropertyID());
          if (l_childInherit == null)
            l_childInherit = "";
        }

        //----- initialize the Directory object from the null resource's settings

        Directory l_dir = (Directory) populateDirectoryEntry(
            p_virtualServer,
            l_dirEntName,
            l_ownerPrincipalID,
            p_context,
            "D",
            l_dirEnt.m_ID,
            l_dirEnt.m_parentID,
            "",
            "",
            false,
            l_dirEnt.m_ownerDeleteable,
            l_dirEnt.m_ownerWriteable,
            l_dirEnt.m_ownerChildInheritDeleteable,
            l_dirEnt.m_ownerChildInheritWriteable,
            l_childInherit,
            l_dirEnt.m_creationDate,
            l_dirEnt.m_createdBy,
            l_rightNow,
            l_user,
            l_dirEnt.m_userChildInheritReadable,
            l_dirEnt.m_userChildInheritWriteable,
            l_dirEnt.m_userChildInheritDeleteable,
            l_dirEnt.m_userChildInheritPermissionable,
            l_dirEnt.m_userChildInheritReadable,
            l_dirEnt.m_userChildInheritWriteable,
            l_dirEnt.m_userChildInheritDeleteable,
            l_dirEnt.m_userChildInheritPermissionable,
            p_moveSize,
            l_quota,
            p_quotaProtected,
            false,
            true,// hasdeadproperties
            false,
            1,
            l_trashcanPath,
            null,
            1,
            l_dirEnt.m_hasSubscriptions,
            1,
            l_docStore,
            0,
            l_dirEnt.m_pathID
            );
        // If population yields null, control leaves this branch and continues below, where a new
        // directory is built with fresh IDs.
        if (l_dir != null) {

          // ---- these remaining methods are to convert the dead directory entry into
          //      the created (and database-populated) Directory entry

          l_dir.replaceNullResource();
          // A move reports no creation event. The same rule applies at the end of the method.
          if (!p_move) {
            p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_dir), true);
          }
          try {
            l_dir.inheritDeadProperties(l_inheritedProperties);
          }
          catch (PropertyValueFormatException l_pvfe) {
            throw new StorageServerException("Directory:450", p_context);
          }
          return (l_dir);
        }
      }

      //----- if it exists and isn't a Directory, throw

      else if (!(l_dirEnt instanceof Directory))
        throw new DuplicateEntryException("You may not overwrite a File with a Directory.", p_context);

      else if (!p_overWrite) {
        // A File is never replaced by a Directory, even with overwrite. An existing Directory is
        // replaced only when p_overWrite is set.
        throw new DuplicateEntryException(p_context);
      }
      else {
        // The replaced directory is deleted unforced and with size management, so it may go to its
        // trash can. It is still held in l_dirEnt, and its subscriptions are carried over below.
        l_dirEnt.deleteNode(false, true);
      }
    }
    // Moves into the trash skip the write check on the parent. The lock is checked again, after
    // any overwrite delete.
    if (!p_trash)
      l_parent.checkAllForWrite();
    if (!p_context.isEntryUnlocked(l_parent))
      throw new EntryLockedException(l_parent.getVirtualServer(), 
                                     l_parent.getName(),
                                     p_context);

    //----- initialize all the data we'll need to populate the object

    Timestamp l_rightNow = ServletUtil.getGMT();
    String l_docStore = l_parent.getDocstoreName();
    int l_ownerPrincipalID;
    try {
      l_ownerPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), p_ownerPrincipalID, p_context);
    }
    catch (InternalException l_ie) {
      throw new StorageServerException("Directory:444", l_ie, p_context);
    }

    // ---- in the trash, or when owners come from the parent, the parent's owner is used
    if (p_trash || Parameters.getOwnerDeterminationMethod() == 0)
      l_ownerPrincipalID = l_parent.m_ownerPrincipalID;
    // With no permission source given, permissions come from the parent.
    if (p_accessControlEntryFrom == null)
      p_accessControlEntryFrom = l_parent;
    int l_user;
    int l_fileID;
    int l_pathID;
    try {
      l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore, p_context.getContextUser().getPrincipalID(), p_context);
      // Fresh file and path IDs are drawn before anything is stored. A failure is reported as
      // StorageServerException.
      l_fileID = SequenceGenerator.getNextval("xyf_files");
      l_pathID = SequenceGenerator.getNextval("xyf_urls");
    }
    catch (com.bridelin.common.api.BridelinException l_xe) {
      throw new StorageServerException("Directory:467", l_xe, p_context);
    }
    // A null trash can means the parent's. The new directory's own path is cleared as above.
    String l_trashcanPath = p_trashcan;
    if (l_trashcanPath == null)
      l_trashcanPath = l_parent.m_trashcanPath;
    if (l_dirEntName.equals(l_trashcanPath))
      l_trashcanPath = "";

    //----- set up the inherited quota and childInherit property

    PropertyInheritor l_propInherit = new PropertyInheritor(p_virtualServer, (Directory) l_parent, p_context);
    HashMap l_inheritedProperties = l_propInherit.getInheritedProperties();
    long l_quota;
    if (p_quota != null) {
      l_quota = p_quota.longValue();
    }
    else {
      String l_quotaString = (String) l_inheritedProperties.get(QuotaProperty.QUOTA.getPropertyID());
      if (l_quotaString == null)
        l_quota = -1;
      else {
        try {
          l_quota = Long.parseLong(l_quotaString);
        }
        catch (NumberFormatException p_nfe) {
          throw new StorageServerException("Directory:499", p_nfe, p_context);
        }
      }
    }
    String l_childInherit;
    if (p_childInherit != null)
      l_childInherit = p_childInherit;
    else {
      l_childInherit = (String) l_inheritedProperties.get(ChildInheritOnCreateProperty.CHILD_INHERIT_ON_CREATE.getPropertyID());
      if (l_childInherit == null)
        l_childInherit = "";
    }

    //----- populate the newly created directory

    Directory l_dir = (Directory) populateDirectoryEntry
      (p_virtualServer,
       l_dirEntName,
       l_ownerPrincipalID,
       p_context,
       "D",
       l_fileID,
       l_parent.m_ID,
       "",
       "",
       false,
       p_accessControlEntryFrom.m_ownerChildInheritDeleteable,
       p_accessControlEntryFrom.m_ownerChildInheritWriteable,
       p_accessControlEntryFrom.m_ownerChildInheritDeleteable,
       p_accessControlEntryFrom.m_ownerChildInheritWriteable,
       l_childInherit,
       l_rightNow,
       l_user,
       l_rightNow,
       l_user,
       p_accessControlEntryFrom.m_userChildInheritReadable,
       p_accessControlEntryFrom.m_userChildInheritWriteable,
       p_accessControlEntryFrom.m_userChildInheritDeleteable,
       p_accessControlEntryFrom.m_userChildInheritPermissionable,
       p_accessControlEntryFrom.m_userChildInheritReadable,
       p_accessControlEntryFrom.m_userChildInheritWriteable,
       p_accessControlEntryFrom.m_userChildInheritDeleteable,
       p_accessControlEntryFrom.m_userChildInheritPermissionable,
       p_moveSize,
       l_quota,
       p_quotaProtected,
       false,
       false,// hasdeadproperties
       false,
       1,
       l_trashcanPath,
       null,
       1,
       false,
       1,
       l_docStore,
       0,
       l_pathID);

    //----- store the new directory and register it with its parent

    l_dir.commonInsertLogic(p_accessControlEntryFrom, p_move);
    // After the row is stored, locks are copied from the parent and the parent's update time is
    // set to the creation time.
    l_dir.copyLocks(l_parent, false);
    l_parent.changeLastUpdateTimestamp(l_rightNow);
    // l_dirEnt is non-null here only when an existing directory was replaced with overwrite.
    if (l_dirEnt != null)
      l_dir.moveSubscriptions(l_dirEnt);
    if (!p_move) {
      p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_dir), true);
    }
    try {
      // Inherited dead properties are applied last, to the stored directory. A format error is
      // reported without its cause.
      l_dir.inheritDeadProperties(l_inheritedProperties);
    }
    catch (PropertyValueFormatException l_pvfe) {
      throw new StorageServerException("Directory:601", p_context);
    }
    return (l_dir);
  }


  /**
 * Use this method to retrieve all file system entries which appear to
 * be children of the Directory.  This data is returned without
 * any name resolution checks.  BEWARE: any illegal read access checks
 * should be made by the caller prior to delivering this data to a client
 * application.
 * @param p_lockDBRows h_docs_d2rl_dc
 * @exception com.bridelin.storageServer.api.StorageServerException h_docs_sse_dc
 * @exception com.bridelin.storageServer.api.InvalidRequestException h_docs_ire_dc
   * @see #getReadableDirectoryContents
   */

  public Vector internalGetFileSystemEntryTree(boolean p_lockDBRows)
    throws StorageServerException, InvalidRequestException {
    // 0 = unlocked, 2 = locked to infinite depth
    int l_dbLocked = DB_ROW_LOCK_NO;
    // The tree is queried on every call and is not cached. Locking asks for the whole subtree
    // (level 2).
    if (p_lockDBRows)
      l_dbLocked = DB_ROW_LOCK_DEPTH_INFINITY;
    return (DirectoryEntry.getDirectoryEntriesFromParent(this, l_dbLocked, true, m_context));
  }

  /**
   * Use this method to retrieve all file system entries which appear to
   * be children of the Directory.  This data is returned without
   * any name resolution checks.  BEWARE: any illegal read access checks
   * should be made by the caller prior to delivering this data to a client
   * application.
   * @param p_lockDBRows h_docs_d2rl_dc
   * @exception com.bridelin.storageServer.api.InvalidRequestException h_docs_ire_dc
   * @exception com.bridelin.storageServer.api.StorageServerException h_docs_se_dc
     * @see #getReadableDirectoryContents
   */

  public Vector internalGetFileSystemEntries(boolean p_lockDBRows)
    throws StorageServerException, InvalidRequestException {
    // The child list is loaded once and cached in m_directoryEntries. Later calls return the same
    // Vector instance whatever p_lockDBRows says, so the lock level only affects the call that
    // loads it. Code that changes the children must call clearDirectoryEntryChildrenCache.
    if (m_directoryEntries == null) {
      // 0 = unlocked, 1 = locked at depth zero, 2 = locked to infinite depth
      int l_dbLocked = DB_ROW_LOCK_NO;
      if (p_lockDBRows) {
        // A row already locked to infinite depth keeps level 2, so fetching children never weakens
        // a subtree lock to depth 1.
        if (m_dbRowLocked == DB_ROW_LOCK_DEPTH_INFINITY)
          l_dbLocked = DB_ROW_LOCK_DEPTH_INFINITY;
        else
          l_dbLocked = DB_ROW_LOCK_DEPTH_0;
      }
      m_directoryEntries = getDirectoryEntriesFromParent(this, l_dbLocked, false, m_context);
    }
    return (m_directoryEntries);
  }

  /**
   * Returns size of all children (if any).
   * @return h_docs_gts_dc
   */

  public long getTotalSize()
    throws StorageServerException {
    return (getEntrySize());
  }


  /**
 * Deletes this <code>Directory</code> and its contents - or if the trashcan flag is on places this object in
 * the trashcan directory.
    *
    * @exception RecursiveDeleteException
 * @exception EntryLockedException h_docs_ele_dc
 * @exception EntryConditionsException
 * @exception EntryDeleteException
 * @exception StorageServerException
 * @exception QuotaExceededException h_docs_qe_dc
 * @exception InvalidRequestException
 * @exception VersionException en_doc_del_throw_dc
 * @exception InvalidTrashCanException h_docs_itce_dc
 * @exception InvalidEntryNameException
 * @exception EntryOwnerException h_docs_any_doc_tc_dc_eoe
   */

  public void deleteNode(boolean p_force, boolean p_manageSize)
    throws RecursiveDeleteException, EntryLockedException, EntryConditionsException,
           EntryDeleteException, StorageServerException, QuotaExceededException,
           InvalidRequestException, VersionException, InvalidTrashCanException,
           InvalidEntryNameException, EntryOwnerException {

    /* a forced delete, or one where the trash can lies inside this directory,
     * skips the trash can; otherwise our own trash can is used.
    */
    String l_trashcanPath = m_trashcanPath;
    if (p_force) {
      l_trashcanPath = "";
    }
    else {
      // A trash can inside this directory cannot take it, so the delete becomes permanent. For
      // /a/b with trash can /a/b/trash the path becomes ""; a trash can /a/bc/trash does not match
      // the prefix "/a/b/" and is still used.
      if ((m_trashcanPath != null) && (m_trashcanPath.startsWith(m_direntName + "/")))
        l_trashcanPath = "";
    }
    deleteNodeRecurse(p_manageSize, l_trashcanPath);
  }

  /**
    * Copy this directory to the <code>VirtualServer</code>,
    * <code>p_toVirtualServer</code>, at <code>String</code>
    * location <code>p_toParent</code> with the new filename
    * <p_toName>.  The depth, p_depth, is used to
   * determine whether or not to continue copying all of the children
   * of this collection to the new Directory corresponding to
   * copying this collection.  The overwrite boolean is used
   * to determine whether p_toParent/p_toName will be overwritten
   * if it exists -- if p_overwrite is false and the explicit
   * location already exists a DuplicateEntryException will occur.
   * The toOwnerPrincipalID is used to reset the owner of the
   * target copy of the file.<p>
    * All permissions of the directory being copied are kept in the
   * copy of the file.
   * @param p_fromVersion en_doc_copy_dc_fv_dc
   * @param p_toVirtualServer The <code>VirtualServer</code> to which this <code>Directory</code> is to be copied.
   * @param p_toParent en_doc_copy_dc_tp_dc
   * @param p_toName en_doc_copy_dc_tn_dc
   * @param p_toOwnerPrincipalID en_doc_copy_dc_tpi_dc
   * @param p_depth en_doc_copy_dc_d_dc
   * @param p_overwrite en_doc_copy_dc_o_fc_dc
   * @param p_trash en_doc_copy_dc_tb_dc
   * @exception QuotaExceededException
   * @exception EntryLockedException
   * @exception DuplicateEntryException
   * @exception InvalidRequestException
   * @exception StorageServerException sse_doc_throws_dc
   * @exception EntryPermissionDeniedException epde_doc_throws_dc
   * @exception NoSuchParentDirectoryException epne_doc_throws_dc
   * @exception InvalidEntryNameException iene_doc_throws_dc
   * @exception EntryOwnerException eoe_doc_throws_dc
   */

  public DirectoryEntry copyNode (int p_fromVersion, VirtualServer p_toVirtualServer,
                                  String p_toParent, String p_toName,
                                  String p_toOwnerPrincipalID, int p_depth, boolean p_overwrite, boolean p_trash)
    throws StorageServerException, DuplicateEntryException, EntryLockedException,
           EntryPermissionDeniedException, MoveCopyToSubdirectoryException,
           RecursiveDeleteException, QuotaExceededException, NoSuchParentDirectoryException,
           EntryConditionsException, InvalidEntryNameException, InvalidRequestException,
           VersionException, InvalidTrashCanException, EntryOwnerException {
    return (copyNode(p_fromVersion, p_toVirtualServer, p_toParent, p_toName, p_toOwnerPrincipalID, p_depth, p_overwrite, false, null, p_trash));
  }

  /**
 * The internal method that copies or moves the file with lots of caveats.
 * The source is either copied (leaving the source file in place)
 * or is moved from the old location to its new location (as when the
 * source is moved to the trashcan during a delete). The move param
 * specifies whether this is a copy or a move operation.
 *
 * @param p_fromVersion                    h_docs_fv_dc
 * @param p_toVirtualServer                h_docs_pdn_vs
 * @param p_toParent                       h_docs_intp_dc
 * @param p_toName                         h_docs_intn_dc
 * @param p_toOwnerPrincipalID             h_docs_ip_dc
 * @param p_depth                          h_docs_id_doc_dc
 * @param p_overwrite                      h_docs_i_dc
 * @param p_move                           h_docs_op_dc
 * @param p_accessControlEntryFrom         h_docs_inara_dc
 * @param p_trash                          h_docs_ti_dc_bs_dc
 * @exception QuotaExceededException       h_docs_qewce_dc
 * @exception EntryLockedException         h_docs_ella_dc
 * @exception DuplicateEntryException      h_docs_pdn_thrown_h_docs_ida_dc_os_dc
 * @exception InvalidRequestException      h_docs_razm_dc
 * @exception NoSuchParentDirectoryException h_docs_pdn_thrown_h_docs_did_by_dc_pqb_dc
 * @exception EntryConditionsException     h_docs_te_od_dc_cnl_dc
 * @exception StorageServerException       h_docs_pdn_throws_h_docs_sse_dc
 * @exception InvalidTrashCanException     h_docs_pdn_throws_h_docs_tce_dc
 * @exception InvalidEntryNameException    h_docs_pdn_throws_h_docs_iene_dc
 * @exception VersionException
 * @exception RecursiveDeleteException
 * @exception EntryPermissionDeniedException h_docs_pdn_throws_h_docs_epde_dc PermissionDeniedException
 * @exception MoveCopyToSubdirectoryException
 */


  public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer,
                                 String p_toParent, String p_toName,
                                 String p_toOwnerPrincipalID, int p_depth, boolean p_overwrite,
                                 boolean p_move, DirectoryEntry p_accessControlEntryFrom,
                                 boolean p_trash)
    throws StorageServerException, DuplicateEntryException, EntryLockedException,
           EntryPermissionDeniedException, MoveCopyToSubdirectoryException,
           RecursiveDeleteException, QuotaExceededException, NoSuchParentDirectoryException,
           EntryConditionsException, InvalidEntryNameException, InvalidRequestException,
           VersionException, InvalidTrashCanException {
    // Copying or moving into this directory or anything below it on the same virtual server is
    // refused. For /a/b, the targets /a/b and /a/b/c fail and /a/bc is allowed. The same names on
    // another virtual server are allowed.
    if ((p_toParent.startsWith(m_direntName + "/") || p_toParent.equals(m_direntName))
        && (p_toVirtualServer.equals(m_virtualServer)))
      throw new MoveCopyToSubdirectoryException(m_context);
    // Copying onto this directory's own path on the same virtual server is refused as well.
    if (m_direntName.equals(p_toParent + "/" + p_toName) && p_toVirtualServer.equals(m_virtualServer))
      throw new MoveCopyToSubdirectoryException(m_context);
    // Moves into the trash skip the read check on the source.
    if (!p_trash && !m_context.isEntryReadable(this))
      throw new EntryReadException(getVirtualServer(), getName(), m_context);

    //----- this is the place we'll test the permissions on the target, so if we get this
    //      exception it most likely means that a recursive copy is failing because of
    //      access rights

    DirectoryEntry l_parent = find(p_toVirtualServer, p_toParent, true, m_context);
    if (l_parent == null)
      throw new NoSuchParentDirectoryException(m_context);
    // Likewise, the target parent needs write permission except for trash moves.
    if (!p_trash)
      l_parent.checkAllForWrite();

    PropertyInheritor l_propInherit = new PropertyInheritor(p_toVirtualServer, (Directory) l_parent, m_context);
    HashMap l_inheritedProperties = l_propInherit.getInheritedProperties();

    long l_quota = m_quota;
    String l_childInheritOnCreate = m_childInheritOnCreate;
    // A move keeps this directory's quota and child-inherit value. A copy takes the target's
    // inherited values where present and otherwise keeps its own.
    if (!p_move) {
      String l_quotaString = (String) l_inheritedProperties.get(QuotaProperty.QUOTA.getPropertyID());
      if (l_quotaString != null) {
        try {
          l_quota = Long.parseLong(l_quotaString);
        }
        catch (NumberFormatException l_nfe) {
          throw new StorageServerException("Directory:773", l_nfe, m_context);
        }
      }

      String l_childInherit = (String) l_inheritedProperties.get(ChildInheritOnCreateProperty.CHILD_INHERIT_ON_CREATE.getPropertyID());
      if (l_childInherit != null)
        l_childInheritOnCreate = l_childInherit;
    }

    long l_copiedDirectorySize = 0;
    // Only a move carries the tree size to the new directory. A copy starts at 0.
    if (p_move)
      l_copiedDirectorySize = getTotalSize();
    // A null trash can makes the copy use the target parent's. Quota protection is taken from the
    // target parent, not from the source.
    DirectoryEntry l_to = create (p_toVirtualServer, p_toParent, p_toName, m_context, new Long(l_quota), l_parent.m_quotaProtected, p_overwrite, p_accessControlEntryFrom, null, p_trash, false, p_move, p_toOwnerPrincipalID, l_childInheritOnCreate, l_copiedDirectorySize);

    try {
      l_to.copyProperties(this, p_fromVersion, true);
      // Dead properties are inherited only for a copy. A move keeps just the source's properties.
      if (!p_move)
        l_to.inheritDeadProperties(l_inheritedProperties);
    }
    catch (PropertyInvalidException l_pie) {
      throw new StorageServerException("Directory:836 - invalid property name existed at source", l_pie, getContext());
    }
    catch (PropertyValueFormatException l_pvfe) {
      throw new StorageServerException("Directory:846", getContext());
    }

    //----- with infinite depth (2), copy the children as well

    if (p_depth == 2) {
      // Children are copied with the same depth, so depth 2 copies the whole tree. An unreadable
      // child is skipped and its exception popped; other child failures propagate.
      Enumeration l_kids = internalGetFileSystemEntries(false).elements();
      String l_top = new StringBuffer(p_toParent).append("/").append(p_toName).toString();
      while (l_kids.hasMoreElements()) {
        DirectoryEntry l_kid = (DirectoryEntry) l_kids.nextElement();
        try  {
          // -1 means get the actual version
          l_kid.copyNode(-1, p_toVirtualServer, l_top, FileSystemUtil.getBaseName(l_kid.getName()), p_toOwnerPrincipalID, p_depth, p_overwrite, p_trash);
        }
        catch (EntryReadException l_opde) {
          m_context.popException();
        }
      }
      return (l_to);
    }
    return (l_to);
  }


  /**
 * Moves or renames this Directory (and its contents) to the
 * target location and target name.
 *
 * @param p_toParent                         h_docs_ptmoved_dc
 * @param p_toName                           h_docs_ntbxh_dc
 * @param p_overwrite                        h_docs_hetbo_dc
 * @param p_trash                            h_docs_smpd_dc
 * @param p_manageSize                       h_docs_ip_dc_mm_dc
 * @exception DuplicateEntryException        h_docs_det_dc
 * @exception InvalidRequestException        h_docs_ire_dc
 * @exception StorageServerException         h_docs_sse_dc
 * @exception QuotaExceededException         h_docs_qe_dc
 * @exception RecursiveDeleteException
 * @exception EntryPermissionDeniedException
 * @exception EntryConditionsException
 * @exception RecursiveMoveException
 * @exception NoSuchParentDirectoryException
 * @exception EntryLockedException
 * @exception MoveCopyToSubdirectoryException
 * @exception VersionException
 * @exception InvalidTrashCanException
 * @exception InvalidEntryNameException
 */

  public void moveNode(String p_toParent, String p_toName, boolean p_overwrite, boolean p_trash, boolean p_manageSize)
    throws StorageServerException, DuplicateEntryException, EntryLockedException,
           EntryPermissionDeniedException, MoveCopyToSubdirectoryException,
           RecursiveDeleteException, QuotaExceededException, RecursiveMoveException,
           NoSuchParentDirectoryException, EntryConditionsException,
           InvalidRequestException, VersionException, InvalidTrashCanException,
           InvalidEntryNameException {
    //----- need a "from" parent so we can adjust the quotas

    String l_oldName = getName();
    Directory l_newParent = (Directory) find(m_virtualServer, p_toParent, true, m_context);
    Directory l_oldParent = (Directory) find(m_virtualServer, ServletUtil.getParentFullName(l_oldName), true, m_context);
    boolean l_crossMove = false; // are we moving across docstores

    // For trash moves the new parent is not checked here, and the move never counts as crossing
    // docstores.
    if (!p_trash) {
      if (l_newParent == null)
        throw new NoSuchParentDirectoryException(m_context);
      else
        l_crossMove = (!getDocstoreName().equals(l_newParent.getDocstoreName()));
    }
    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Directory:953", "Move of " + getName() + " (" + getEntryID() + ") to " + p_toParent + "/" + p_toName);
    // commonMoveLogic runs before any locking or quota work.
    commonMoveLogic(p_toParent, p_toName, p_overwrite, p_trash, l_crossMove);

    //----- put a write lock on the entire tree of objects for both the transient and database
    //      structures of the directory entries below this Directory

    lockDBRow(DB_ROW_LOCK_DEPTH_INFINITY);
    // After the subtree lock, this object is evicted from the cache.
    m_context.removeDirectoryEntryFromCache(this);

    //----- whether we're doing a cross-move or simple rename-style move, we need the
    //      amount of free space in the target of the move

    long l_totalSize = getTotalSize();
    if (p_manageSize) {
      long l_availableQuota = l_newParent.getAvailableDirectoryQuota();
      // The tree does not fit the quota left at the new parent. Across top-level directories that
      // ends the move. Within one top-level directory, the quotas above the common folder already
      // count this tree, so only the quotas below it are checked. Example: moving 300 bytes from
      // /t/a to /t/b, where /t has 100 left and /t/b has no quota. getQuotaTreeDifference returns
      // -1 and the move goes ahead.
      if (l_totalSize > l_availableQuota) {
        boolean l_sameTLD = ServletUtil.getTopLevelDirectory(l_oldName).equals(ServletUtil.getTopLevelDirectory(p_toParent));
        if (!l_sameTLD)
          throw new QuotaExceededException(m_context);
        else {
          long l_DiffritSpaceInBetweenQuotaEnabledDirs = l_newParent.getQuotaTreeDifference(l_oldParent);
          if (l_DiffritSpaceInBetweenQuotaEnabledDirs != -1 && l_DiffritSpaceInBetweenQuotaEnabledDirs < l_totalSize)
            throw new QuotaExceededException(m_context);
        }
      }
      // The size is released from the old parent with the nearest common parent path as the limit.
      // standardMove allocates it to the new parent with the same kind of limit, so the two
      // changes mirror each other. The in-memory size of the old parent is lowered to match.
      l_oldParent.allocateQuota(l_totalSize * -1, getNearestCommonParentPath(l_newParent));
      l_oldParent.m_fileSize -= l_totalSize;
    }
    if (l_crossMove)
      crossDocstoreMove(p_toParent, p_toName, p_overwrite, p_trash, p_manageSize, l_totalSize);
    else {
      standardMove(p_toParent, p_toName, p_overwrite, p_trash, p_manageSize, l_totalSize);
    }
    // The old parent reloads its children the next time they are asked for.
    l_oldParent.clearDirectoryEntryChildrenCache();
  }



  /**
   * This will lock the file system entry row for writes.
   * @param p_depth en_doc_depth_dc_doc_dc
   * @exception StorageServerException
   */

  public void lockDBRow(int p_depth) throws StorageServerException {
    // Locks only ever rise: a request at or below the current level does nothing. Depth 1 is
    // handled by the superclass. Any other higher depth locks this row and every row below it in
    // one query and records level 2.
    if (m_dbRowLocked < p_depth) {
      if (p_depth != DB_ROW_LOCK_DEPTH_0) {
        JDBCConnection l_dbcon;
        try {
          l_dbcon = getConnection();
          DirectorySql l_sql = getDirectorySql(l_dbcon);
          l_sql.lockDBDepthInfinity(l_dbcon, ((VirtualServerImpl)m_virtualServer).getID(), m_direntName);
        }
        catch (InternalException l_ie) {
          throw new StorageServerException("Directory:44", l_ie, m_context);
        }
        m_dbRowLocked = DB_ROW_LOCK_DEPTH_INFINITY;
        Enumeration l_e = m_context.getDirectoryEntryEnumerationFromCache();
        StringBuffer l_st = new StringBuffer(m_direntName);
        l_st.append("/");
        String l_compareMe = l_st.toString();
        while (l_e.hasMoreElements()) {
          DirectoryEntry l_dirEnt = (DirectoryEntry) l_e.nextElement();
          // Cached entries below this directory that are not row-locked are evicted, so later
          // lookups read them again under the new lock. The trailing "/" keeps a sibling such as
          // /a/bc from matching /a/b.
          if (l_dirEnt.m_direntName.startsWith(l_compareMe))
            if (l_dirEnt.m_dbRowLocked == DB_ROW_LOCK_NO)
              m_context.removeDirectoryEntryFromCache(l_dirEnt);
        }
        return;
      }
      else
        super.lockDBRow(p_depth);
    }
  }

  /**
   * Delete all ACE's matching the supplied Principal ID.  The
   * context is used to determine whether or not the caller has
   * permission to perform this option.
   * @param p_principalID en_doc_dip_dc
   * @exception StorageServerException h_docs_sse_d_dc
   * @exception EntryOwnerException h_docs_pdn_throws_h_docs_eoe_dc
   * @exception InvalidEntryNameException
   * @exception InvalidRequestException
   */

  public void deleteAccessControlEntryRecursive(String p_principalID)
    throws BridelinException {

    //----- the everyone group (internal ID 4) is left untouched

    switch (PrincipalIDCache.getInternalPrincipalID(getDocstoreName(), p_principalID, m_context)) {
      // The everyone group (internal ID 4) is left untouched.
      case 4:
        return;
      default:
        // The subtree is locked before the entries are removed. Only readable descendants are
        // processed, then this directory.
        lockDBRow(DB_ROW_LOCK_DEPTH_INFINITY);
        FileSystemEntry[] l_entries = getReadableDirectoryContents(true);
        for (int ii = 0; ii < l_entries.length; ii++)
            l_entries[ii].deleteAccessControlEntry(p_principalID);
        deleteAccessControlEntry(p_principalID);
        break;
    }
  }



  public static Vector getFindableEntriesOnly(String p_rootOfQuery, 
                                              boolean p_rootIncluded, 
                                              Vector p_entries) 
  throws StorageServerException {

    // All names start in the set and are removed as entries prove unreadable or unfindable.
    TreeSet l_readableEntryNames = new TreeSet();
    for (int i = 0; i < p_entries.size(); i++) {
      l_readableEntryNames.add(((DirectoryEntry) p_entries.get(i)).getName());
    }

    ArrayList l_readableOnly = new ArrayList(p_entries.size());
    for (int i = 0; i < p_entries.size(); i++) {
      DirectoryEntry l_thisEntry = (DirectoryEntry) p_entries.get(i);
      boolean l_readable = false;
      try {
        l_readable = l_thisEntry.getContext().isEntryReadable(l_thisEntry);
      }
      catch (com.bridelin.common.api.BridelinException p_xe) {
        if (p_xe instanceof StorageServerException)
          throw (StorageServerException) p_xe;
        else
          throw new StorageServerException("DaslResultSetImpl:161", p_xe, l_thisEntry.getContext());
      }
      if (!l_readable) {
        l_readableEntryNames.remove(l_thisEntry.getName());
      }
      else {
        // The root "/" has no parent to check and is accepted whenever it is readable.
        if (l_thisEntry.getName().equals("/")) {
          l_readableOnly.add(l_thisEntry);
        }
        else {
          // ---- an entry is findable only if all its parents down from the query root are readable
          String l_parent = FileSystemUtil.getParentFullName(l_thisEntry.getName());
          boolean l_parentsReadable = true;
          // An entry is findable only if every parent up to the query root is still in the
          // readable-name set. The walk stops once the parent name is shorter than the root. When
          // p_rootIncluded is false the root itself is not checked. Example: root /a, entry
          // /a/b/c. /a/b must be readable, and /a is skipped.
          while (l_parentsReadable && (l_parent.length() >= p_rootOfQuery.length())) {
            if (((p_rootIncluded) || (!l_parent.equals(p_rootOfQuery))) &&
                (!l_readableEntryNames.contains(l_parent))) {
              l_parentsReadable = false;
            }
            l_parent = FileSystemUtil.getParentFullName(l_parent);
          }
          // An unfindable entry's name is dropped from the set, so entries below it that come
          // later in p_entries fail too. Results depend on order: an entry listed before one of
          // its parents is checked while that parent is still in the set.
          if (!l_parentsReadable) {
            l_readableEntryNames.remove(l_thisEntry.getName());
          }
          else {
            l_readableOnly.add(l_thisEntry);
          }
        }
      }
    }
    return (new Vector(l_readableOnly));
  }

  /**
   * Creates an unpopulated Directory object.
   */

  protected Directory(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context) {
      // The type "D" marks this entry as a directory.
      commonConstructorLogic(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
      m_type = "D";
      m_versionedProperties = new PropertyCache(this, 1);
  }


  /**
   * This method deletes this Directory and all its children, or moves it
   * to the trash can.  If the entry is not successfully deleted, a
   * RecursiveDeleteException will be thrown.
    *
    * @param p_manageSize whether the parent's quota usage is reduced
    * @param p_trashcanPath the trash can to move this directory to, or empty to delete it
    * @exception EntryConditionsException
    * @exception RecursiveDeleteException
    * @exception StorageServerException
    * @exception EntryLockedException
    * @exception QuotaExceededException
    * @exception InvalidRequestException
    * @exception InvalidTrashCanException h_docs_itce_dc_modt_dc
    * @exception InvalidEntryNameException
    * @exception EntryOwnerException h_docs_any_doc_tc_dc_eoe_dc
   */

  protected void deleteNodeRecurse(boolean p_manageSize,
                                String p_trashcanPath)
    throws RecursiveDeleteException, EntryLockedException, EntryConditionsException,
           EntryDeleteException, StorageServerException, QuotaExceededException,
           InvalidRequestException, VersionException, InvalidTrashCanException,
           InvalidEntryNameException, EntryOwnerException {
    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Directory:540", "Deleting " + getName() + " (" + getEntryID() + ")");
    getContext();
    //----- so our first check is to ensure that we can delete the object we're
    //      requesting a delete on
    checkAllForDelete();

    boolean l_tlDir = false;
    if (m_direntName.equals(FileSystemUtil.getTopLevelDirectory(m_direntName))) {
      l_tlDir = true;
    }
    // A missing parent is allowed only for a top-level directory. A locked parent blocks the
    // delete.
    DirectoryEntry l_parent = find(m_virtualServer, FileSystemUtil.getParentFullName(m_direntName), true, m_context);
    if (l_parent != null) {
    if (!m_context.isEntryUnlocked(l_parent))
        throw new EntryLockedException(l_parent.getVirtualServer(), l_parent.getName(), 
                                getContext());
    }
    else if (!l_tlDir)
      throw new StorageServerException("Directory:659  Parent is null, yet this is not a top level directory", m_context);
    // A trash can whose parent directory does not exist is ignored, and the directory is deleted
    // for good.
    DirectoryEntry l_trashParent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(p_trashcanPath), false, m_context);
    String l_trashcanPath = (l_trashParent == null)?"":p_trashcanPath;

    // Only this row is locked here. The children are locked when deleteNodeChildrenRecurse fetches
    // them.
    lockDBRow(DB_ROW_LOCK_DEPTH_0);
    if (l_trashcanPath == null || l_trashcanPath.equals("")) {
      // A top-level directory has no parent quota to release.
      if (p_manageSize && !l_tlDir) {
        l_parent.allocateQuota(getTotalSize() * -1, null);
        l_parent.m_fileSize -= getTotalSize();
      }
      deleteNodeChildrenRecurse(l_trashcanPath);
    }
    else {
      try {
        moveToTrashCan(l_trashcanPath);
      }
      catch(MoveCopyToSubdirectoryException l_mctde) {
        // ---- the trash can cannot take this directory, so delete it for good
        m_context.popException();
        // When the trash can refuses the move, the delete is repeated forced and with size
        // management, so the directory is removed permanently.
        deleteNode(true, true);
      }
    }

    // The top-level record is removed only after the children have been deleted or the tree has
    // been moved to the trash.
    if (l_tlDir)
      TopLevelDirectory.delete(m_virtualServer, m_direntName, getConnection(), m_context);
    if (l_parent != null)
      l_parent.changeLastUpdateTimestamp(ServletUtil.getGMT());
  }

  /**
   * Retrieves the versioned properties for the collection.
   * @return the versioned properties for the collection
   */
  protected PropertyCache getVersionedProperties() {
    return m_versionedProperties;
  }


  /**
   * Returns the least remaining quota of this directory and of the
   * directories on its path below the deepest folder it shares with
   * <code>p_oldParent</code>, or -1 if none of them has a quota or
   * both are the same directory.
   */
  protected long getQuotaTreeDifference(Directory p_oldParent)
    throws StorageServerException, InvalidRequestException {
    String l_thisName = getName();
    String l_oldName = p_oldParent.getName();
    // Moving within one directory crosses no quota boundary, so -1 ("none") is returned.
    if ((l_thisName.equals(l_oldName))) {
      return (-1);
    }

    String[] l_thisDirs = ServletUtil.parseName(l_thisName);
    String[] l_oldDirs = ServletUtil.parseName(l_oldName);

    boolean l_samePath = true;
    int l_count = 0;
    String l_greatestCommonParent = "";
    // find the greatest common folder between these two paths
    while (l_samePath && (l_count < l_thisDirs.length)
           && (l_count < l_oldDirs.length))
      if (l_thisDirs[l_count].equals(l_oldDirs[l_count])) {
        l_greatestCommonParent += "/" + l_thisDirs[l_count];
        l_count++;
      }
      else {
        l_samePath = false;
      }

    //----- walk from below the common folder down to this directory and keep the
    //      least remaining quota (the common folder itself is not counted)

    long l_dirQuota = -1;
    // The walk starts with no quota (-1). It then covers each directory from just below the
    // common folder down to this one, so the common folder itself is never counted, even when it
    // is this directory. Example: this is /t/x/y and the old parent is /t/z, so the
    // common folder is /t. /t/x has quota 1000 and size 900, and /t/x/y has no quota. The result
    // is 100.
    long l_leastQuota = l_dirQuota;
    Directory l_dir = null;
    String l_parentPath = l_greatestCommonParent;
    while (l_count < l_thisDirs.length) {
      l_parentPath += "/" + l_thisDirs[l_count];
      l_dir = (Directory) find(m_virtualServer, l_parentPath, false, m_context);
      if (l_dir.m_quota != -1) {
        l_dirQuota = l_dir.m_quota - l_dir.getTotalSize();
        if (l_dirQuota < l_leastQuota || l_leastQuota == -1) {
          l_leastQuota = l_dirQuota;
        }
      }
      l_count++;
    }
    return l_leastQuota;
  }

  /**
   * <p>Moves the children of this directory into <code>p_toDir</code>.
   * Failures for individual children are collected and thrown together
   * as a RecursiveMoveException once all children have been tried.
   * </p>
    * @param p_toDir h_docs_intpn_dc_ncd_dc
   * @param p_overwrite h_docs_i_dc
   * @param p_trash h_docs_ti_docs_dc
   * @exception DuplicateEntryException h_docs_det_dc
   * @exception InvalidRequestException h_docs_ire_dc
   * @exception StorageServerException h_docs_sse_dc
   * @exception RecursiveDeleteException
   * @exception EntryPermissionDeniedException
   * @exception EntryConditionsException
   * @exception RecursiveMoveException
   * @exception NoSuchParentDirectoryException
   * @exception MoveCopyToSubdirectoryException
   * @exception EntryLockedException
   * @exception VersionException
   * @exception InvalidTrashCanException
   * @exception InvalidEntryNameException
   */
  protected void moveKids(Directory p_toDir, boolean p_overwrite, boolean p_trash)
    throws StorageServerException, DuplicateEntryException, EntryLockedException,
           MoveCopyToSubdirectoryException, EntryPermissionDeniedException,
           RecursiveDeleteException, QuotaExceededException, RecursiveMoveException,
           NoSuchParentDirectoryException, EntryConditionsException,
           InvalidEntryNameException, InvalidRequestException, VersionException,
           InvalidTrashCanException {
    // The children are fetched with their rows locked.
    Enumeration l_kids = internalGetFileSystemEntries(true).elements();
    RecursiveMoveException l_rme = null;
    String l_top = p_toDir.getName();
    while (l_kids.hasMoreElements()) {
      DirectoryEntry l_kid = (DirectoryEntry) l_kids.nextElement();
      try  {
        l_kid.moveNode(l_top, FileSystemUtil.getBaseName(l_kid.getName()), p_overwrite, p_trash, false); // only the top
        // item in this object hierarchy should do space management.
      }
      catch (RecursiveMoveException l_rrme) {
        // The first RecursiveMoveException from a child becomes the collector and stays recorded
        // in the context. Later ones are merged into it and popped.
        if (l_rme == null)
          l_rme = l_rrme;
        else {
          m_context.popException();
          try {
            l_rme.addNewException(l_rrme);
          }
          catch (com.bridelin.common.api.BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
              throw (StorageServerException) l_xe;
            else
              throw new StorageServerException("Directory:885", l_xe, getContext());
          }
        }
      }
      catch (EntryReadException l_opde) {
        // Read, lock, condition and delete failures of a child are collected rather than ending
        // the loop. Other exceptions, such as a quota failure, propagate at once.
        if (l_rme == null)
          l_rme = new RecursiveMoveException(m_context);
        m_context.popException();
        try {
          l_rme.addNewException(l_opde);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
          if (l_xe instanceof StorageServerException)
            throw (StorageServerException) l_xe;
          else
            throw new StorageServerException("Directory:897", l_xe, getContext());
        }
      }
      catch (EntryLockedException l_ole) {
        if (l_rme == null)
          l_rme = new RecursiveMoveException(m_context);
        m_context.popException();
        try {
          l_rme.addNewException(l_ole);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
          if (l_xe instanceof StorageServerException)
            throw (StorageServerException) l_xe;
          else
            throw new StorageServerException("Directory:908", l_xe, getContext());
        }
      }
      catch (EntryConditionsException l_ece) {
        if (l_rme == null)
          l_rme = new RecursiveMoveException(m_context);
        m_context.popException();
        try {
          l_rme.addNewException(l_ece);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
          if (l_xe instanceof StorageServerException)
            throw (StorageServerException) l_xe;
          else
            throw new StorageServerException("Directory:919", l_xe, getContext());
        }
      }
      catch (EntryDeleteException l_ede) {
        if (l_rme == null)
          l_rme = new RecursiveMoveException(m_context);
        m_context.popException();
        try {
          l_rme.addNewException(l_ede);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
            throw new StorageServerException("Directory:930", l_xe, getContext());
        }
      }
    }

    // ---- the children are separated from the parent at this point
    clearDirectoryEntryChildrenCache();

    // The child cache was cleared above even when some moves failed, because the children that did
    // move no longer belong here.
    if (l_rme != null)
      throw l_rme;
  }

  /**
 * Modifies the directory row in the database so that it has the
 * supplied child inherit on create setting.
 *
 * @param p_childInheritOnCreate h_docs_intp_ici_dc
 */

  protected void changeChildInheritOnCreate(String p_childInheritOnCreate)
    throws StorageServerException {
    // A null current value always counts as a change.
    if (m_childInheritOnCreate == null
        || !m_childInheritOnCreate.equals(p_childInheritOnCreate)) {
      lockAndMarkForChange(true);
      m_childInheritOnCreate = p_childInheritOnCreate;
    }
  }

  /**
   * This is only to be called by methods which alter the directory
   */

  protected void clearDirectoryEntryChildrenCache() {
    m_directoryEntries = null;
  }


  /**
   * Checks that <code>p_name</code> is a legal directory name.
   * The method does not check for duplication of p_name.
   * @param p_name
   * @return whether the collection name is valid.
   */

  private static boolean isValidDirectoryName(String p_name) {
    // Names containing either of these two character sequences are refused in addition to the
    // general entry-name rules.
    if (p_name.indexOf("& %") != -1)
      return (false);
    if (p_name.indexOf("&%$") != -1)
      return (false);
    return (DirectoryEntry.isValidDirectoryEntryName(p_name));
  }


  private void crossDocstoreMove(String p_toParent,
                                 String p_toName,
                                 boolean p_overwrite,
                                 boolean p_trash,
                                 boolean p_manageSize,
                                 long l_totalSize)
    throws StorageServerException, EntryWriteException, EntryConditionsException, QuotaExceededException,
           NoSuchParentDirectoryException, RecursiveDeleteException, EntryDeleteException, EntryLockedException,
            InvalidRequestException, VersionException, InvalidEntryNameException, InvalidTrashCanException,
           EntryOwnerException {
    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Directory:1199", "Cross-docstore move of " + getName() + " (" + getEntryID() + ") to " + p_toParent + "/" + p_toName);


    DirectoryEntry l_parent = find(getVirtualServer(), p_toParent, true, m_context);
    if(l_parent == null) {
      throw new NoSuchParentDirectoryException(m_context);
    }

    String l_destOwnerStringID = null;
    try {
      l_destOwnerStringID = PrincipalIDCache.getPrincipalID(getDocstoreName(), m_ownerPrincipalID, getContext());
      // Internal principal IDs belong to one docstore. The owner, the acting user and the creator
      // are therefore resolved to string IDs and mapped into the target docstore before the clone
      // is built.
      int l_destInternalOwnerID = PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), l_destOwnerStringID, getContext());
      int l_destUser = PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), getContext().getContextUser().getPrincipalID(), m_context);
      int l_destCreatedBy = PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), getCreatedBy(), l_parent.getContext());
      // The clone keeps this directory's entry ID, takes the target parent's ID and trash can, and
      // gets a fresh path ID.
      int l_pathID = SequenceGenerator.getNextval("xyf_urls");

      // ---- now, make a toName clone
      Directory l_target = (Directory)populateDirectoryEntry(
                           l_parent.getVirtualServer(),
                           p_toParent+"/"+p_toName,
                           l_destInternalOwnerID,
                           l_parent.getContext(),
                           m_type,
                           m_ID,
                           l_parent.getID(),
                           m_contentType,
                           m_contentLanguage,
                           isRevisionable(),
                           m_ownerDeleteable,
                           m_ownerWriteable,
                           m_ownerChildInheritDeleteable,
                           m_ownerChildInheritWriteable,
                           m_childInheritOnCreate,
                           m_creationDate,
                           l_destCreatedBy,
                           m_lastUpdateDate,
                           l_destUser,
                           m_userReadable,
                           m_userWriteable,
                           m_userDeleteable,
                           m_userPermissionable,
                           m_userChildInheritReadable,
                           m_userChildInheritWriteable,
                           m_userChildInheritDeleteable,
                           m_userChildInheritPermissionable,
                           l_totalSize,
                           -1,
                           m_quotaProtected,
                           m_logging,
                           m_hasLocks,
                           m_hasDeadProperties,
                           m_latestVersion,
                           l_parent.m_trashcanPath,
                           m_direntName,
                           m_highestVersion,
                           m_hasSubscriptions,
                           1,
                           l_parent.getDocstoreName(),
                           calculateCheckoutFlags(),
                           l_pathID);
      l_target.commonInsertLogic(null, true);

      JDBCConnection l_dbconfrom = l_parent.getConnection();
      // Each access control entry is rebuilt for the target, with its principal mapped into the
      // target docstore. The everyone group is not written as a record.
      AccessControlEntry[] l_aclList = findAllPrincipalAccessControlEntry();
      l_target.m_accessControlEntry = new Hashtable();

      for(int i = 0; i < l_aclList.length; i++) {
        DirectoryAccessControlEntryImpl l_fromAcl = (DirectoryAccessControlEntryImpl)l_aclList[i];
        DirectoryAccessControlEntryImpl l_toAcl = new DirectoryAccessControlEntryImpl(l_target,
                                    PrincipalIDCache.getInternalPrincipalID(l_parent.getDocstoreName(), l_fromAcl.getPrincipalID(), m_context),
                                                           l_fromAcl.isReadable(),
                                                           l_fromAcl.isWriteable(),
                                                           l_fromAcl.isDeleteable(),
                                                           l_fromAcl.isPermissionable(),
                                                           l_fromAcl.isChildInheritReadable(),
                                                           l_fromAcl.isChildInheritWriteable(),
                                                           l_fromAcl.isChildInheritDeleteable(),
                                                           l_fromAcl.isChildInheritPermissionable());
        // ---- no record is written for the everyone group (internal ID 4)
        if (PrincipalIDCache.getInternalPrincipalID(l_target.getDocstoreName(), l_toAcl.getPrincipalID(), m_context) != 4)
          l_toAcl.doUpdate();
      }


      l_target.copyProperties(this, 1, true);
      l_target.copyLocks(this, true);
      l_target.moveSubscriptions(this);
      l_target.copyComments(this);
      // The target is put into the context cache so that lookups during moveKids find it.
      l_target.m_context.putDirectoryEntryIntoCache(l_target.m_virtualServer, l_target.m_direntName, l_target);

      // The target parent is charged for the whole tree here. Children are then moved without size
      // management.
      if (p_manageSize) {
        l_parent.allocateQuota(l_totalSize, null);
        l_parent.m_fileSize += l_totalSize;
      }
      moveKids(l_target, p_overwrite, p_trash);
      // The target holds quota -1 while the children are moved in, and gets this directory's quota
      // only afterwards.
      l_target.m_quota = m_quota;

    }
    catch (BridelinException l_xe) {
      // Every failure, including a RecursiveMoveException from the children, reaches the caller
      // wrapped in a StorageServerException.
      throw new StorageServerException("File:1596", l_xe, m_context);
    }

    // The source is deleted forced and without size management, after the children have left it.
    deleteNode(true, false);
  }

  private void standardMove(String p_toParent,
                            String p_toName,
                            boolean p_overwrite,
                            boolean p_trash,
                            boolean p_manageSize,
                            long l_totalSize)
    throws StorageServerException, DuplicateEntryException, EntryLockedException,
           EntryPermissionDeniedException, MoveCopyToSubdirectoryException, RecursiveDeleteException,
           QuotaExceededException, RecursiveMoveException, NoSuchParentDirectoryException, EntryConditionsException,
            InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException {
    DirectoryEntry l_toDirent = null;
    String l_ownerPrincipalID;
    try {
      l_ownerPrincipalID = PrincipalIDCache.getPrincipalID(getDocstoreName(), m_ownerPrincipalID, m_context);
    }
    catch (InternalException l_ie) {
      throw new StorageServerException("Directory:45", l_ie, m_context);
    }
    // A move into the trash takes its permissions from the trash parent. Any other move passes
    // this directory as the permission source, so its own entries are kept.
    if(p_trash) {
      // Depth 0 copies only this directory; the children are moved afterwards by moveKids.
      l_toDirent = copyNode(-1, m_virtualServer, p_toParent, p_toName, l_ownerPrincipalID, 0, p_overwrite, true, null, p_trash);
    }
    else{
      l_toDirent = copyNode(-1, m_virtualServer, p_toParent, p_toName, l_ownerPrincipalID, 0, p_overwrite, true, this, p_trash);
      // The owner is restored, because the copy may have set it from the parent.
      l_toDirent.m_ownerPrincipalID = m_ownerPrincipalID;
      String l_fromParent = FileSystemUtil.getParentFullName(getName());
      // For a rename within the same parent, a trash can below this directory is renamed with it.
      // For /a/b with trash can /a/b/t renamed to /a/c, the trash can becomes /a/c/t.
      if (l_fromParent != null && l_fromParent.equals(p_toParent) && getTrashcanPath().startsWith(getName() + "/")) {
        l_toDirent.m_trashcanPath = l_toDirent.getName() + getTrashcanPath().substring(getName().length());
      }
    }
    DirectoryEntry l_parent = find(getVirtualServer(), p_toParent, true, m_context);
    if (p_manageSize) {
      // This is the counterpart of the release in moveNode, limited by the nearest common parent
      // path.
      l_parent.allocateQuota(l_totalSize, getNearestCommonParentPath(l_parent));
      l_parent.m_fileSize += l_totalSize;
    }
    String l_childInherit = getChildInheritOnCreate();
    try {
      // With a non-empty child-inherit value, the dead properties that create inherited from the
      // new parent are thrown away. The property caches are rebuilt and the source's properties
      // are copied in their place.
      if (l_childInherit != null && !l_childInherit.equals("")) {
        DeadProperty.deleteAllDeadPropertiesFromDirectory((Directory)l_toDirent);
        l_toDirent.m_nonVersionedProperties = new PropertyCache(l_toDirent, -1);
        ((Directory)l_toDirent).m_versionedProperties = new PropertyCache(l_toDirent, 1);
        l_toDirent.copyProperties(this, -1, true);
      }
    }
    catch (PropertyInvalidException l_pie) {
      throw new StorageServerException("Directory:1278 - invalid property name existed at source", l_pie, getContext());
    }
    catch (PropertyValueFormatException l_pvfe) {
      throw new StorageServerException("Directory:1524", getContext());
    }
    moveKids((Directory)l_toDirent, p_overwrite, p_trash);
    l_toDirent.moveSubscriptions(this);
    l_toDirent.copyComments(this);
    m_directoryEntries = null;

    // The old row is removed only after moveKids has moved every child into the new directory;
    // deleting it earlier would take the children with it. The delete is forced, so it never goes
    // to a trash can. It does no size management, because moveNode has already moved the size
    // between the parents.
    deleteNode(true, false);

    // ---- fix up details for this object to be correct....
    m_direntName = l_toDirent.m_direntName;
    // This object takes on the new entry's name, owner and IDs, so callers holding it see the
    // moved directory. The new entry gets back the original creation and update details.
    m_fileName = l_toDirent.m_fileName;
    m_ownerPrincipalID = l_toDirent.m_ownerPrincipalID;
    m_ID = l_toDirent.m_ID;
    m_parentID = l_toDirent.m_parentID;
    l_toDirent.changeCreationTimestamp(m_creationDate);
    l_toDirent.changeLastUpdateTimestamp(m_lastUpdateDate);
    l_toDirent.changeLastUpdatedBy(m_lastUpdatedBy);
    m_createdBy = l_toDirent.m_createdBy;
    m_trashcanPath = l_toDirent.m_trashcanPath;
  }






  private void recursivePermissionsChangeInternal(Vector l_problems, 
                                                  AccessControlEntry[] p_newACEs) 
         throws InvalidRequestException, StorageServerException {

    // Only children the caller can read are changed.
    FileSystemEntry[] l_children = getReadableDirectoryContents(false);
    for (int i = 0; i < l_children.length; i++)
        recursivePermissionsChangePerChild(l_problems, l_children[i], p_newACEs);
    // This runs after all children are done.
    resetCachedPermissions();
  }

  private void recursivePermissionsChangePerChild(Vector l_problems, 
                                                  FileSystemEntry p_child, 
                                                  AccessControlEntry[] p_newACEs) {

    AccessControlEntry[] l_childsControlEntries = null;
    try {
        l_childsControlEntries = p_child.getPrincipalAccessControlEntries();
        Vector l_childsACEs = new Vector(Arrays.asList(l_childsControlEntries));
        for (int i = 0; i < p_newACEs.length; i++) {
            AccessControlEntry l_newACE = p_newACEs[i];
            AccessControlEntry l_childACE = p_child.getAccessControlEntry(l_newACE.getPrincipalID());
            // The child's entry for each principal is reset to the new values. Directory entries
            // also get the child-inherit flags.
            if (l_childACE instanceof DirectoryAccessControlEntryImpl)
                ((DirectoryAccessControlEntryImpl) l_childACE).resetAccessControlEntry(l_newACE.isReadable(), l_newACE.isWriteable(), l_newACE.isDeleteable(), l_newACE.isPermissionable(), ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritReadable(), ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritWriteable(), ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritDeleteable(), ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritPermissionable());
            else 
                ((AccessControlEntryImpl) l_childACE).resetAccessControlEntry(l_newACE.isReadable(), l_newACE.isWriteable(), l_newACE.isDeleteable(), l_newACE.isPermissionable());
            l_childsACEs.remove(l_childACE);
        }
        // ---- now, kill any child entries that we did not just overwrite
        while (l_childsACEs.size() > 0) {
            // Entries the child had beyond the new set are deleted, so the child ends with exactly
            // this directory's principals.
            AccessControlEntry l_accessControlEntry = (AccessControlEntry) l_childsACEs.remove(0);
            p_child.deleteAccessControlEntry(l_accessControlEntry.getPrincipalID());
        }
        // A directory child is handled the same way, recursively.
        if (p_child instanceof com.bridelin.storageServer.api.FileSystemDirectory)
            ((Directory) p_child).recursivePermissionsChangeInternal(l_problems, p_newACEs);
    }
    catch (BridelinException l_xe) {
        // A child that fails is recorded as a problem, and its subtree is not visited.
        l_problems.add(p_child);
    }
  }


  /****************************************************************************************
   * Private methods                                                                      *
   ****************************************************************************************/
  private FileSystemEntry[] getReadableArray(Vector p_dirents, boolean p_findableOnly)
    throws StorageServerException {
    Enumeration l_enum = p_dirents.elements();
    Vector l_readable = new Vector();
    int i = 0;

    while (l_enum.hasMoreElements()) {
      try {
        FileSystemEntry l_entry = (FileSystemEntry) l_enum.nextElement();
        // A null entry is logged and skipped, never returned.
        if (l_entry == null) {
          XSSLog.log(XSSLog.FILE_SYS_ENTRY_ERROR, "Directory:1472", "Null entry in p_dirents");
          if (XSSLog.m_bFileSysEntryTrace) {
            Exception l_exception = new Exception();
            XSSLog.logException(XSSLog.FILE_SYS_ENTRY_TRACE, "Directory:1490 printing stack trace for null entry", l_exception);
          }
        }
        else {
          if (m_context.isEntryReadable(l_entry))
          {
            l_readable.add(l_entry);
            i++;
          }
          else {
            // An unreadable entry raises an exception that is caught and popped at once. The entry
            // is left out, and no error stays in the context.
            throw new EntryReadException(l_entry.getVirtualServer(), l_entry.getName(), m_context);
          }
        }
      }
      catch (EntryReadException l_ere) {
        m_context.popException();
      }
    }
    if (p_findableOnly) {
        // Findable mode also requires readable parents up to, but not including, this directory.
        p_dirents = getFindableEntriesOnly(getName(), false, l_readable);
    }
    else {
        p_dirents = l_readable;
    }
    FileSystemEntry[] l_return = new FileSystemEntry[p_dirents.size()];
    p_dirents.copyInto(l_return);
    return (l_return);
  }

  private DirectorySql getDirectorySql(JDBCConnection p_dbcon) throws com.bridelin.common.InternalException {
    // The SQL class is looked up once per instance by m_className and then reused.
    if (m_directorySql == null)
      m_directorySql = (DirectorySql) p_dbcon.sqlClassLookup(m_className);
    return (m_directorySql);
  }

  private void deleteNodeChildrenRecurse(String p_trashcanPath)
    throws InvalidRequestException, InvalidEntryNameException, RecursiveDeleteException,
           EntryLockedException, EntryConditionsException, StorageServerException,
           InvalidTrashCanException, VersionException, QuotaExceededException, EntryDeleteException,
           EntryOwnerException {
    if (XSSLog.m_bFileSysEntryTrace)
      XSSLog.log(XSSLog.FILE_SYS_ENTRY_TRACE, "Directory:1520", "Deleting (permanent) " + getName());
    Vector l_kids = internalGetFileSystemEntries(true);
    Enumeration l_enum = l_kids.elements();
    RecursiveDeleteException l_internalRde = null;
    while (l_enum.hasMoreElements()) {
      DirectoryEntry l_kid = (DirectoryEntry) l_enum.nextElement();
      try {
        // Children are deleted with size management off. The parent of the top directory was
        // already charged for the whole tree in one step by the first call.
        l_kid.deleteNodeRecurse(false, p_trashcanPath);
      }
      catch (RecursiveDeleteException l_rde) {
        if (l_internalRde == null)
          l_internalRde = l_rde;
        else {
          m_context.popException();
          try {
            l_internalRde.addNewException(l_rde);
          }
          catch (com.bridelin.common.api.BridelinException l_xe) {
            if (l_xe instanceof StorageServerException)
              throw (StorageServerException) l_xe;
            else
              throw new StorageServerException("Directory:1529", l_xe, getContext());
          }
        }
      }
      catch (EntryDeleteException l_ode) {
        if (l_internalRde == null)
          l_internalRde = new RecursiveDeleteException(m_context);
        m_context.popException();
        try {
          l_internalRde.addNewException(l_ode);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
          if (l_xe instanceof StorageServerException)
            throw (StorageServerException) l_xe;
          else
            throw new StorageServerException("Directory:1541", l_xe, getContext());
        }
      }
      catch (EntryLockedException l_ole) {
        if (l_internalRde == null)
          l_internalRde = new RecursiveDeleteException(m_context);
        m_context.popException();
        try {
          l_internalRde.addNewException(l_ole);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
          if (l_xe instanceof StorageServerException)
            throw (StorageServerException) l_xe;
          else
                    throw new StorageServerException("Directory:1552", l_xe, getContext());
        }
      }
      catch (EntryConditionsException l_ece) {
        if (l_internalRde == null)
          l_internalRde = new RecursiveDeleteException(m_context);
        m_context.popException();
        try {
          l_internalRde.addNewException(l_ece);
        }
        catch (com.bridelin.common.api.BridelinException l_xe) {
          if (l_xe instanceof StorageServerException)
            throw (StorageServerException) l_xe;
          else
            throw new StorageServerException("Directory:1563", l_xe, getContext());
        }
      }
    }
    clearDirectoryEntryChildrenCache();

    // ---- if there is an exception, throw it.
    if (l_internalRde != null) {
    	// Collected child failures are thrown before the bandwidth quota and this directory's own
    	// row are removed. A directory that still holds a child that could not be deleted is
    	// therefore never deleted itself.
    	throw l_internalRde;
    }

    // ---- remove the bandwidth quota of this directory
    try {
      BandwidthAdministrator.removeBandwidthQuota(this, m_context);
    }
    catch (BridelinException l_xe) {
      if (l_xe instanceof StorageServerException)
        throw (StorageServerException) l_xe;
      else
        throw new StorageServerException("Directory:1763", l_xe, getContext());
    }

      commonDeleteLogic();
    }

  private static String m_className = "com.bridelin.fileSystem.Directory";
  private DirectorySql m_directorySql;
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/Directory.java,v 42.41 2005/03/10 16:32:51 builder Exp $");
}
