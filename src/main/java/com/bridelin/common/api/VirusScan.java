package com.bridelin.common.api;

import java.io.File;

/**
 * <p>
 * This interface should be implemented to provide a virus scan plugin to the
 * Bridelin storage system.
 * </p>
 *
 */
public interface VirusScan
{
    /**
     * Scan a file.  If the file is infected then this plug in
     * can change the file prior to returning.
     *
     * @param p_file A java.io.File to be checked.
     * @return Result of the scan.
     */
    public VirusScanResult scan( File p_file ) throws PlugInException;

}
