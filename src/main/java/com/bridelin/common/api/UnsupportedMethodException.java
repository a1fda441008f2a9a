package com.bridelin.common.api;

/**
 * <p> Thrown when an unsupported method is called on a plug in.
 * </p>
 */


public class UnsupportedMethodException extends PlugInException
    {
    /**
     * Constructor for this exception with the detailed error message.
     */
    public UnsupportedMethodException( String p_desc )
        {
        // Only a message is passed up. Unlike the PlugInException thrown in VirusScanFile, no
        // cause is attached.
        super( p_desc );
        }


    /*
     * Constants
     */

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/UnsupportedMethodException.java,v 42.0 2003/12/05 01:58:14 jdoe Exp $");
    }
