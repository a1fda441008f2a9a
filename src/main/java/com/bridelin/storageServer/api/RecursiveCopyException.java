/*
 * Concrete RecursiveException with no state of its own; it is built empty, and the inherited
 * addNewException files each entry failure under virtual server name plus parent path.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RecursiveCopyException extends RecursiveException
{

    /**
     * Create an empty RecursiveCopyException
     */

    public RecursiveCopyException(Context p_context)
    {
        super(p_context);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RecursiveCopyException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
