/*
 * Concrete RecursiveException subtype adding only its type. The inherited addNewException accepts
 * single FileSystemEntryExceptions or whole RecursiveExceptions, flattening the latter and
 * grouping entries by virtual server plus parent path.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RecursiveMoveException extends RecursiveException
{

    /**
     * Create an empty RecursiveMoveException.  Exceptions may be added
     * subsequently via addNewException.
     */

    public RecursiveMoveException(Context p_context)
    {
        super(p_context);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RecursiveMoveException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
