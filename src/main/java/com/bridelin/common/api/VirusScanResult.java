package com.bridelin.common.api;

import com.bridelin.common.VirusScanResultImpl;

import java.io.File;

/**
 * <p>
 * This result represents the outcome of a virus scan interation. The file
 * can be clean, infected and fixed, or infected and unfixable.
 * </p>
 *
 */
public class VirusScanResult
{

    /**
     * No data was infected.
     *
     * @return Result of the scan.
     */
    public static VirusScanResult fileWasClean()
    {
        // Each factory passes its own code (0, 1 or 2) with the information and file. A clean
        // result carries neither.
        return new VirusScanResultImpl( 0, null, null );
    }


    /**
     * Return a result of the scan with an infection that was fixed.
     * @param p_information any text that should be logged for this result of the scan.
     * @param p_theFixed Non-null if the result of the scan returned a file which has been modified.
     * @return Result of the scan.
     */
    public static VirusScanResult fileWasFixed( String p_information, File p_theFixed )
    {
        // p_theFixed may be null when the file was fixed in place.
        return new VirusScanResultImpl( 1, p_information, p_theFixed );
    }


    /**
     * Return a result of the scan with infection that could not be fixed.
     * @param p_information any text that should be logged for this result of the scan.
     * @return Result of the scan.
     */
    public static VirusScanResult fileWasUnfixable( String p_information )
    {
        // An unfixable result never carries a file.
        return new VirusScanResultImpl( 2, p_information, null );
    }


    /**
     * Instances are created through the static factory methods.
     */
    protected VirusScanResult()
    {
    }


    private static final String RCSVersion =
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/VirusScanResult.java,v 42.0 2003/12/05 01:58:14 jdoe Exp $");
}
