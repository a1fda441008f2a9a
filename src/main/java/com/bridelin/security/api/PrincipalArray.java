/*
 * Holds the principals found by a search together with a flag telling whether the query stopped
 * before every match was returned. Several results can be combined with merge, which joins the two
 * principal lists without duplicates and keeps the stopped flag set if either side had it. The
 * flag can also be set directly, and the list is read back through getPrincipals.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Arrays;
import java.util.HashSet;

public class PrincipalArray {

	/**
	 * The no-arg constructor starts this as an empty array; the other constructor keeps the
	 * caller's array reference itself, not a copy.
	 */
	protected Principal[] m_principals;
	protected boolean m_wasQueryStopped;

	public PrincipalArray() {
		m_principals=new Principal[0];
		m_wasQueryStopped=false;
	}

	public PrincipalArray(Principal[] p_principals,boolean p_wasQueryStopped) {
		m_principals=p_principals;
		m_wasQueryStopped=p_wasQueryStopped;
	}

	/**
	 * A null or empty input leaves the principals unchanged. A stopped query on either side
	 * marks the merged result stopped.
	 */
	public void merge(PrincipalArray p_array) {
		//update stopped flag
		if (p_array!=null)
			m_wasQueryStopped|=p_array.wasQueryStopped();
		if (p_array!=null && p_array.getPrincipals().length>0) {

			Principal[] l_morePrincipals=p_array.getPrincipals();

			// Duplicates are dropped by the principals' equals and hashCode, and the new order
			// follows HashSet iteration, so earlier ordering is lost; for example {a,b} merged
			// with {b,c} yields three principals in no fixed order.
			HashSet l_principalSet=new HashSet(Arrays.asList(m_principals));
			l_principalSet.addAll(Arrays.asList(l_morePrincipals));
			Principal[] l_all=new Principal[l_principalSet.size()];
			l_principalSet.toArray(l_all);
			// The field is replaced with a fresh array, so arrays handed out earlier by
			// getPrincipals keep their old contents.
			m_principals=l_all;
		}

	}

	public void setWasQueryStopped(boolean p_wasQueryStopped) {
		m_wasQueryStopped=p_wasQueryStopped;
	}

	public boolean wasQueryStopped() {	return m_wasQueryStopped;	}

	/**
	 * Returns the internal array itself, so a caller writing into it changes this object.
	 */
	public Principal[] getPrincipals() { return m_principals; }

	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/PrincipalArray.java,v 42.1 2004/06/23 22:33:31 cvsuser1 Exp $");

}
