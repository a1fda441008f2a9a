package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.storageServer.admin.ActionHandler;
import com.bridelin.storageServer.admin.GroupActionHandler;

/**
 * Loads global groups. Record: action,groupname,grouplocation,description,username,userlocation
 * (actions add, modify, delete, addmember, removemember).
 */
public class BulkGroupLoader extends BulkLoader
{
	protected ActionHandler createHandler(int p_action, String[] p_fields)
	{
		return new GroupActionHandler(p_action, field(p_fields, 0), field(p_fields, 1), field(p_fields, 2),
			field(p_fields, 3), field(p_fields, 4));
	}
}
