/*
 * Turns each directory record of a bulk load into a DirectoryActionHandler. The quota fields are
 * converted to numbers and the protect flag to a boolean, so a badly formed value fails only that
 * record.
 */
package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.PlugInException;
import com.bridelin.storageServer.admin.ActionHandler;
import com.bridelin.storageServer.admin.DirectoryActionHandler;

/**
 * Loads directories. Record: action,path,virtualserver,owner,ownerlocation,trashcan,quotaMB,
 * protectquota,bandwidthquotaMB,docstore,newpath (actions add, modify, delete, move).
 */
public class BulkDirectoryLoader extends BulkLoader
{
	protected ActionHandler createHandler(int p_action, String[] p_fields) throws PlugInException
	{
		// Indexes count from the path, which is the first field after the action.
		return new DirectoryActionHandler(p_action, field(p_fields, 0), field(p_fields, 1), field(p_fields, 2),
			field(p_fields, 3), field(p_fields, 4), longField(p_fields, 5), booleanField(p_fields, 6),
			longField(p_fields, 7), field(p_fields, 8), field(p_fields, 9));
	}
}
