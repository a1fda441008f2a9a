package com.bridelin.storageServer.api;

import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;

import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * File system file interface.  See {@link FileSystemEntry} for details on general
 * file system entries.  Files can be checked in/out (both in place and working).
 */
public interface FileSystemFile extends FileSystemEntry
{

    /**
     * This is the default version number
     * <dl><dt><b>Value:</b></dt><dd>-1</dd></dl>
     */
    static final int DEFAULT_VERSION = -1;

    /**
     * Change and save the file's content type.
     */
    public void setFileContentType(String p_contentType) throws BridelinException;

    /**
     * Get the file's content type.
     */
    public String getFileContentType() throws BridelinException;

    /**
     * Get the file's mime type.
     */
    public String getFileMimeType() throws BridelinException;

    /**
     * Get the file's charset.
     */
    public String getFileCharset() throws BridelinException;

    /**
     * Get the file's content language.
     */
    public String getFileContentLanguage() throws BridelinException;

    /**
     * Check if logging is turned on for this file.
     * @see #setFileLogging
     */
    public boolean isLogging();

    /**
     * Enable or disable logging for this file.
     * @see #isLogging
     */
    public void setFileLogging(boolean p_enable) throws BridelinException;

    /**
     * Check if Revisions are turned on for this file.
     * @see #setFileRevisionable
     */
    public boolean isRevisionable();

    /**
     * Set whether this file keeps revisions.
     *
     * @param p_mode true to turn revisions on, false to turn them off.
     *
     * @see #isRevisionable
     */
    public void setFileRevisionable(boolean p_mode) throws BridelinException;


    /* Versioning */


    /**
    * Change which version of the binary content of the File is returned when getFileContent()
    * is called.
    * <br>
    * Use the getFileVersionIDs() method to obtain a list of valid IDs.
    * @param p_versionTarget The ID of the version to set as the target
    *
    * @see #getFileVersionIDs
    */
    public void setFileVersionTarget(int p_versionTarget) throws BridelinException;

    /**
     * Set the FileVersionTarget to working.
     */
    public void setFileVersionTargetToWorking() throws BridelinException;

    /**
     * Get an array of version numbers that exist for the File.
     *
     * @see #getFileVersion
     * @see #setFileVersionTarget
     */
    public int[] getFileVersionIDs() throws BridelinException;

    /**
     * Get the version ID of the file snapshot that is currently targeted.
     *
     * @see #setFileVersionTarget
     */
    public int getFileVersion() throws BridelinException;

    /**
     * Delete the current target version of the file.
     *
     * @see #getFileVersion
     * @see #getFileVersionIDs
     * @see #setFileVersionTarget
     */
    public void deleteFileVersion() throws BridelinException;

    /**
     * Revision ID of the file as a String. It is separate from the int version numbers that
     * getFileVersionIDs returns and setFileVersionTarget accepts, so do not pass one where the
     * other is expected.
     */
    public String getFileRevisionID() throws BridelinException;

    /**
     * Get the timestamp of the file snapshot that is currently targeted.
     *
     * @see #setFileVersionTarget
     */
    public Timestamp getFileVersionCreationTimestamp() throws BridelinException;

    /**
     * Get the userid of the author of the file snapshot that is currently targeted.
     *
     * @see #setFileVersionTarget
     */
    public String getFileVersionCreatedBy() throws BridelinException;

    /**
     * Change the createdBy userid for the targeted version of this file.
     */
    public void changeFileVersionCreatedBy(String p_createdBy) throws BridelinException;

    /**
     * Change the creation timestamp for the targeted version of this file.
     */
    public void changeFileVersionCreationTimestamp(Timestamp p_creationTimestamp) throws BridelinException;

    /**
     * @see com.bridelin.common.api.StorageLocation
     */
    public StorageLocation getFileVersionStorageLocation() throws BridelinException;

    /**
     * Returns the filename used in the underlying Storage System.
     */
    public String getFileVersionStorageFileName() throws BridelinException;

    /**
     * Get the temporary storage location.
     *
     * @see #getFileVersionTemporaryStorageFileName
     * @see com.bridelin.common.api.StorageLocation
     */
    public StorageLocation getFileVersionTemporaryStorageLocation() throws BridelinException;

    /**
     * Returns the temporary filename used in the underlying Storage System.
     *
     * @see #getFileVersionTemporaryStorageLocation
     */
    public String getFileVersionTemporaryStorageFileName() throws BridelinException;

    /**
     * Digest of the targeted version's content, as a String. This interface does not fix the
     * algorithm or the encoding, so compare a digest only with other values returned by this
     * method.
     */
    public String getFileVersionDigest() throws BridelinException;

    /**
     * @return Current version comment
     */
    public String getFileVersionComment() throws StorageServerException;

    /**
     * Change the file comment for the current version
     */
    public void changeFileVersionComment(String p_versionComment) throws StorageServerException;

    /**
     * Get the size of the targeted file version.
     */
    public long getSizeOfFileVersion() throws BridelinException;

    /**
     * Get the latest version.
     *
     * @see #getFileVersionIDs
     */
    public int getLatestFileVersion() throws BridelinException;

    /**
     * Write the bytes of the targeted file version to the stream.
     *
     * @see #setFileVersionTarget
     */
    public void getFileContent(OutputStream out)throws BridelinException;

    /**
     * Ranged variant of getFileContent(OutputStream). It writes len bytes of the targeted version,
     * starting at offset. Both are long, so positions past the int range can be addressed. The
     * three flags are set per call and control change logging, bandwidth accounting and access
     * logging for this read only.
     */
    public void getFileContent(OutputStream out, long offset, long len, boolean logChange, boolean bandwidth, boolean logAccess)throws BridelinException;

    /* Logging */

    /**
     * Logging information.
     *
     * @see com.bridelin.storageServer.api.LogEntry
     */
    public LogEntry[] getAccessLogs() throws BridelinException;

    /**
     * Removes this file's access log entries, which are the records getAccessLogs reports. The
     * other versioning calls act on the targeted version; this one is not tied to it.
     */
    public void deleteFileAccessLogEntries() throws BridelinException;

    /* Low level direct check out/in and revisions */

    /**
     * Check out the file in place.
     *
     * @see #doCheckInInPlace
     */
    public void doCheckOutInPlace() throws BridelinException;

    /**
     * Check out a working copy of the file.
     *
     * @see #doCheckInWorking
     */
    public void doCheckOutWorking() throws BridelinException;

    /**
     * Check in a working copy of the file.
     *
     * @see #doCheckOutWorking
     */
    public void doCheckInWorking() throws BridelinException;

    /**
     * Check in a file that has been checked out in place.
     *
     * @see #doCheckOutInPlace
     */
    public void doCheckInInPlace() throws BridelinException;

    /* Convenience methods */

    /**
     * Check if this File is checked out.
     */
    public boolean isCheckedOut() throws BridelinException;

    /**
     * Check if this File is checked out in place.
     */
    public boolean isCheckedOutInPlace() throws BridelinException;

    /**
     * Check if this File is checked out working.
     */
    public boolean isCheckedOutWorking() throws BridelinException;

    /**
    * Discard check out.
    */
    public void unCheckOut() throws BridelinException;
    
}
