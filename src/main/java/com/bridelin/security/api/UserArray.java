package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This class holds a list of users from a user query.
 *
 */
public class UserArray extends PrincipalArray {


	public UserArray() {
		super();
		m_principals = new UserBase[0];
		m_wasQueryStopped = false;
	}
	
	
	/**
	 * Constructor for UserArray.
	 * @param p_users
	 * @param p_wasQueryStopped
	 */
	public UserArray(UserBase[] p_users, boolean p_wasQueryStopped) {
		super();
		m_principals = p_users;
		m_wasQueryStopped = p_wasQueryStopped;
	}

	public UserBase[] getUsers() {
		return((UserBase[])m_principals);
	}


	/**
	 * Adds the users of the given array, dropping duplicates.
	 *
	 * @param: p_array
	 */
	public void mergeUsers(UserArray p_array) {
		// Null or empty input leaves the users unchanged. The result counts as stopped if either
		// source was.
		if (p_array != null)
			m_wasQueryStopped |= p_array.wasQueryStopped();
		if (p_array == null || p_array.getUsers().length <= 0) {
			return;
		}
		
		UserBase[] l_users = p_array.getUsers();
		// Duplicates are judged by UserBase equals and hashCode, and the merged order follows
		// HashSet iteration, not the original order.
		HashSet l_userSet = new HashSet(Arrays.asList(m_principals));
		l_userSet.addAll(Arrays.asList(l_users));

		UserBase[] l_all = new UserBase[l_userSet.size()];
		l_userSet.toArray(l_all);

		m_principals = l_all;

	}
	//---------------------------------------------------------------
	// Fields
	//---------------------------------------------------------------

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/UserArray.java,v 42.0 2003/12/05 01:58:24 devuser2 Exp $");

}
