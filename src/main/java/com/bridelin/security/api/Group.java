package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
* Group is an access control group whose members are other Bridelin principals.
* If there are no members, that is fine.
**/
public interface Group extends Principal
{
	/**
	 * Returns direct members only. May return null when there are none, as GlobalGroup does, so
	 * callers must check.
	 */
	Principal[] getMembers() throws BridelinException ;
}
