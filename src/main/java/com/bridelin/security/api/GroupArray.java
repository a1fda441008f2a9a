/*
 * Holds an array of groups and a flag telling whether the query that produced them stopped early.
 * mergeGroups folds another GroupArray into this one in place.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Arrays;
import java.util.HashSet;

/**
* Simple array of Groups
**/
public class GroupArray extends PrincipalArray{

	public GroupArray()
	{
		// Starts with an empty array rather than null, so mergeGroups and getGroups work at once.
		m_principals=new Group[0];
		m_wasQueryStopped=false;
	}

	public GroupArray(Group[] p_groups,boolean p_wasQueryStopped)
	{
		m_principals=p_groups;
		m_wasQueryStopped=p_wasQueryStopped;
	}

	public Group[] getGroups()
	{
		return (Group[]) m_principals;
	}
	
	/** merge groups, filtering out dups **/
	public void mergeGroups(GroupArray p_array)
	{
		if(p_array!=null)
			m_wasQueryStopped |= p_array.wasQueryStopped();
		if(p_array!=null && p_array.getGroups().length>0)
		{
			Group[] l_groups=p_array.getGroups();

			//merge the two arrays, filtering out dups
			HashSet l_groupSet=new HashSet(Arrays.asList(m_principals));
			l_groupSet.addAll(Arrays.asList(l_groups));
			Group[] l_all = new Group[l_groupSet.size()];
			l_groupSet.toArray(l_all);

			//set to the merged array
			m_principals = l_all;
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/GroupArray.java,v 42.0 2003/12/05 01:58:24 author2 Exp $");
	
}
