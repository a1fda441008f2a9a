/*
 * Maps a versioning error code to a fixed message, a DAV precondition name and an HTTP status. The
 * constructor stores the code and picks the precondition name; the text handed to the superclass
 * and the text from getMessage both come from getMessageInternal, so the two match.
 * getPrecondition wraps the stored name with Xml.DavElement, and getStatusCode picks 403 or 409
 * from the same code.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ContextException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;

/**
 * This class is used to handle exceptions resulting from versioning issues, such as modifying a checked out resource.  The
 * getStatusCode function returns the HTTP status code (403 Forbidden or 409 Conflict); the error messages can be found in the
 * messages associated with each error code in this class.
 */
public class VersionException extends ContextException implements PreconditionException
{
	/**
	 * Codes 0 to 8 run in sequence and VERSION_NOT_FOUND is set apart at 100; the constructor
	 * takes any int, and a code outside these falls to the default branch of every switch.
	 */
	public static final int MUST_BE_CHECKED_IN = 0;
    public static final int MUST_BE_CHECKED_OUT = 1;
    public static final int CANNOT_MODIFY_VERSION = 2;
	public static final int CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE = 3;
	public static final int CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT = 4;
	public static final int MUST_BE_CHECKED_OUT_VERSION_CONTROLLED_RESOURCE = 5;
	public static final int CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN = 6;
	public static final int METHOD_NOT_SUPPORTED = 7;
	public static final int CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN = 8;
    public static final int VERSION_NOT_FOUND = 100;

    /**
     * m_code is set once in the constructor and drives getStatusCode and getMessage;
     * m_precondition is derived from it there and not changed afterwards.
     */
    private int m_code;
    private String m_precondition;

	public VersionException(int p_code, Context p_context)
	{
        // The message must be built before any field is set because the superclass call comes
        // first, which is why getMessageInternal is static and takes the code as a parameter.
        super(getMessageInternal(p_code), p_context);

        m_code = p_code;
        switch (m_code)
        {
            case MUST_BE_CHECKED_IN:
                m_precondition = "must-be-checked-in";
                break;
            case MUST_BE_CHECKED_OUT:
                m_precondition = "must-be-checked-out";
                break;
            case CANNOT_MODIFY_VERSION:
                m_precondition = "cannot-modify-version";
                break;
            case CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE:
                m_precondition = "cannot-modify-version-controlled-resource";
                break;
            case CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT:
                m_precondition = "cannot-modify-version-controlled-content";
                break;
            case MUST_BE_CHECKED_OUT_VERSION_CONTROLLED_RESOURCE:
                m_precondition = "must-be-checked-out-version-controlled-resource";
                break;
            case CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN:
                m_precondition = "checkout-of-checked-out-version-is-forbidden";
                break;
            case METHOD_NOT_SUPPORTED:
                m_precondition = "method-not-supported";
                break;
            case CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN:
                m_precondition = "checkout-of-version-with-descendent-is-forbidden";
                break;
            case VERSION_NOT_FOUND:
                m_precondition = "version-not-found";
                break;
            // An unknown code leaves an empty precondition name, which getPrecondition still
            // passes to Xml.DavElement.
            default:
                m_precondition = "";
                break;
        }
    }

    //** Precondition Exception Methods **

    public String getPrecondition()
    {
        return Xml.DavElement(m_precondition);
    }

    /**
     * Example: CANNOT_MODIFY_VERSION (2) returns 403, MUST_BE_CHECKED_OUT (1) returns 409, and an
     * unlisted code such as 42 also returns 409 through the default branch.
     */
    public int getStatusCode()
    {
        switch (m_code)
        {
            case CANNOT_MODIFY_VERSION:
            case CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE:
            case CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT:
            case CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN:
            case CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN:
                return 403; // Forbidden
            default:
                return 409; // Conflict
        }
    }

    //** Overriding Methods **

	public String getMessage()
	{
		// Recomputes the text from m_code, giving the same string that was handed to the
		// superclass constructor.
		return getMessageInternal(m_code);
	}

    private static String getMessageInternal(int p_code)
    {
        switch (p_code)
        {
            case MUST_BE_CHECKED_IN:
                return "Must be checked in";
            case MUST_BE_CHECKED_OUT:
                return "Must be checked out";
            case CANNOT_MODIFY_VERSION:
                return "Cannot modify this version";
            case CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE:
                return "Cannot modify this version controlled resource";
            case CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT:
                return "Cannot modify this version controlled content";
            case MUST_BE_CHECKED_OUT_VERSION_CONTROLLED_RESOURCE:
                return "This version controlled resource must be checked out";
            case CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN:
                return "Cannot check out this version because it is already checked out";
            case METHOD_NOT_SUPPORTED:
                return "Method not supported";
            case CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN:
                return "Cannot check out this version because it has a descendent";
            case VERSION_NOT_FOUND:
                return "Version not found";
            // Unlisted codes get a generic message instead of an error, so building the exception
            // never fails on a bad code.
            default:
                return "Unknown versioning error";
        }
    }

	/**
	 * Version Control
	 */
	private static final String RCSVersion =
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/VersionException.java,v 42.1 2004/09/22 20:00:23 devuser2 Exp $");
}
