package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.PlugInException;
import com.bridelin.storageServer.admin.ActionHandler;
import com.bridelin.storageServer.admin.PermissionActionHandler;

/**
 * Loads permissions. Record: action,path,virtualserver,principal,principallocation,cascade,
 * read,write,delete,permissions,inheritread,inheritwrite,inheritdelete,inheritpermissions
 * (actions add and modify set the permissions, delete removes the principal's entry). The
 * principals ALL_PRINCIPALS@PUBLIC, AUTHENTICATED@PUBLIC and OWNER@PUBLIC take no location.
 */
public class BulkPermissionLoader extends BulkLoader
{
	protected ActionHandler createHandler(int p_action, String[] p_fields) throws PlugInException
	{
		Boolean l_cascade = booleanField(p_fields, 4);
		return new PermissionActionHandler(p_action, field(p_fields, 0), field(p_fields, 1), field(p_fields, 2),
			field(p_fields, 3), l_cascade != null && l_cascade.booleanValue(), booleanField(p_fields, 5),
			booleanField(p_fields, 6), booleanField(p_fields, 7), booleanField(p_fields, 8), booleanField(p_fields, 9),
			booleanField(p_fields, 10), booleanField(p_fields, 11), booleanField(p_fields, 12));
	}
}
