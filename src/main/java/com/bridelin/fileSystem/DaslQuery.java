package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.dasl.DaslResultSetImpl;

import java.util.Vector;

/**
   The purpose of this class is to execute a DASL query
*/

public class DaslQuery {

//	 p_resource may be null
public static DaslResultSetImpl executeQuery(VirtualServer p_server, String p_href, int p_depth, Vector p_whereBinds,
                                             Context p_context,boolean p_readableOnly, int p_limit, String p_mode,
											 Vector p_selectProperties, boolean p_stopQuery, WebdavResource p_resource)
        throws StorageServerException, BridelinException{

    //we will look through all docstores if href is empty or '/'
    boolean l_rootDirectoryQuery=false;
    // An empty href or "/" searches every docstore; any other href searches only the docstore
    // holding that entry. An href that resolves to nothing, with no resource to fall back on,
    // searches no docstore and gives an empty result.
    if(p_href.equals("") || p_href.equals("/")) l_rootDirectoryQuery=true;

    String [] l_docStores;
    if(l_rootDirectoryQuery) l_docStores=DocumentStore.getAllDocumentStoreNames(p_context);
    else{
	    DirectoryEntry l_de = (DirectoryEntry)FileSystem.findEntry(p_server, p_href, false, p_context);
		//	fall back to the entry held by the incoming WebdavResource
		if( l_de == null && p_resource != null ){
			l_de = (DirectoryEntry)p_resource.getEntry();
		}
        if(l_de == null) l_docStores=new String[0];
        else{
            l_docStores=new String[1];
            l_docStores[0]=l_de.getDocstoreName();
        }
    }

    //execute over each docstore
    try {
        Vector l_dirents = new Vector();
        boolean l_queryStopped = false;

        // if we are depth 0 and the href is '' or '/', we only want to return the Root Directory info,
        // which is added after all this docstore digging

        if (!(l_rootDirectoryQuery && p_depth == 0)){

            // With p_stopQuery the client limit is capped by the server maximum. With a maximum of
            // 200, a limit of 500 or -1 becomes 200 and 50 stays 50. Without p_stopQuery, -1 means
            // no limit.
            int l_limit;
            l_limit = p_limit; // Limit as specified by the client
            if (p_stopQuery) {
                int l_param = Parameters.getMaxDaslQuerySize(); // Max rows we can return
                if (l_limit == -1) {
                    l_limit = l_param;
                } else if (l_limit > l_param) {
                    l_limit = l_param;
                }
            }

            for (int i=0; i<l_docStores.length; i++){
                l_queryStopped = dispatchDaslQuery(l_docStores[i], p_href, p_server, "", p_depth,
                                "", "", null, new Vector(), p_whereBinds, (ContextImpl)p_context,
                l_limit, p_readableOnly, l_dirents, p_resource);
                // Rows from earlier docstores count toward the limit. Once the running total
                // reaches it, the remaining docstores are skipped and the result is marked
                // stopped.
                if (l_limit != -1) {// If there is a limit involved
                    if (l_dirents.size() >= l_limit) { // If we are at the limit
                        l_queryStopped = true; // We have stopped the query
                        break; // And we are finished
                    }
                }
            }
        }
        else { // Query was not stopped by us -- we are depth 0 from the root directory
            l_queryStopped = false;
        }

        // Finally, if this was a Root Directory query, add the Root Directory info to the vector
        if (l_rootDirectoryQuery){
            RootDirectory l_root = RootDirectory.getRootDirectory(p_server, p_context);
            if( l_root != null ){
                // Index 0 puts the root directory ahead of all docstore rows. For a depth 0 root
                // query it is the only row.
                l_dirents.add(0, l_root);
            }
        }

				Vector v = new Vector(0); // scopes

        return new DaslResultSetImpl(l_dirents, p_href, p_mode, p_selectProperties, v, p_context, l_queryStopped);
    } catch (InternalException l_ie){
        throw new StorageServerException("DaslQuery:125", l_ie, p_context);
    }
}

/**
 * Runs the caller's own from, where and order-by clauses against one named docstore. The limit is
 * passed through unchanged.
 */
public static DaslResultSetImpl executeQuery(String p_docStore, VirtualServer p_server, String p_href, int p_depth,
		Vector p_inlineViews, String p_from, String p_where, String p_orderBy, 
		Vector p_inlineViewsBinds, Vector p_whereBinds,Context p_context,boolean p_readableOnly, int p_limit,
		String p_mode, Vector p_selectProperties, boolean p_stopQuery, WebdavResource p_resource)
		throws StorageServerException, BridelinException {

	//Runs a DASL query against a single docstore
	try {

		Vector l_dirents = new Vector();
		boolean l_queryStopped = false;

		l_queryStopped = dispatchDaslQuery(p_docStore, p_href, p_server, p_from, p_depth, p_where,
											p_orderBy, p_inlineViews, p_inlineViewsBinds, p_whereBinds,
											(ContextImpl)p_context, p_limit, p_readableOnly, l_dirents, p_resource);

		Vector v = new Vector(0); // scopes (currently they are not included at all in the result)

		return new DaslResultSetImpl(l_dirents, p_href, p_mode, p_selectProperties, v, p_context, l_queryStopped);

	} catch (InternalException l_ie){
		throw new StorageServerException("DaslQuery:165", l_ie, p_context);
	}
}

/**
   This method executes a dasl query on the given docstore.
Returns whether the query could have returned more rows (due to size limit) or not.
*/
private static boolean dispatchDaslQuery(String p_docStore, String p_href, VirtualServer p_server,
                                         String p_from, int p_depth, String p_where, String p_orderBy,
                                         Vector p_inlineViews, Vector p_inlineViewsBinds, Vector p_whereBinds,
                                         ContextImpl p_context, int p_limit, boolean p_readableOnly,
                                         Vector p_direntsReturnVector, WebdavResource p_resource)
        throws StorageServerException, InternalException {

	// A constructed resource is returned as its own single row without querying the database, and
	// then never reports more rows.
	boolean l_canQueryReturnMoreRows=false;

    //if the entry is constructed, we just return it and we won't return more rows
	if( p_resource != null && p_resource.isConstructed() ){
        p_direntsReturnVector.addElement( p_resource.getEntry() );
		l_canQueryReturnMoreRows=false;
	}
	//entry is not constructed, proceed with query
	else{
		l_canQueryReturnMoreRows = DirectoryEntry.getDirectoryEntriesFromDepthAndFullPath(p_docStore, p_server,
		p_href, p_depth, p_from, p_where, p_orderBy, p_inlineViews, p_inlineViewsBinds,
		p_whereBinds, p_limit, DirectoryEntry.DB_ROW_LOCK_NO, p_readableOnly, p_context, p_direntsReturnVector);
	}
	return l_canQueryReturnMoreRows;
}

private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/DaslQuery.java,v 42.8 2004/10/06 23:48:53 devuser Exp $");
}
