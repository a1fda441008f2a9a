/*
 * Concrete RecursiveException subtype that adds nothing but its type; it starts empty and collects
 * entry failures through the inherited addNewException, keyed by virtual server plus parent path.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RecursiveDeleteException extends RecursiveException
{

    /**
     * Create an empty RecursiveDeleteException
     */

    public RecursiveDeleteException(Context p_context)
    {
        super(p_context);
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/api/RecursiveDeleteException.java,v 42.0 2003/12/05 01:58:28 bkorver Exp $");
}
