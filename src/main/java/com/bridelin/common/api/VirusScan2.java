package com.bridelin.common.api;

/**
 * <p>
 * A virus scanner interface that is a superset of the VirusScan interface;
 * the older "scan(File)" method is inherited from VirusScan.  The newer
 * (VirusScanFile) version should be used unless the older version is
 * specifically required.
 * </p>
 *
 */
public interface VirusScan2 extends VirusScan
{
    /**
     * Scan a VirusScanFile.  If the file is infected then this plug in
     * can change the file prior to returning.
     *
     * WARNING: 
     * This method takes an input source that should be modified in one of the following
     * ways only:
     * 
     * 1. VirusScanFile doesn't have to be changed
     * 2. VirusScanFile can be modified in-place (corruption of the original file can occur)
     * 3. A new VirusScanFile copy can be returned if clean or fixed.  This copy should be a
     * complete file even if only the name has changed.
     *
     * It is implementors responsibility to make sure that the data is flushed to disk prior to returning
     * the file if it has been changed.
     *
     * @param p_file A VirusScanFile to be checked.
     * @return Result of the scan.
     */
    public VirusScanResult scan(VirusScanFile p_file) throws PlugInException;
}
