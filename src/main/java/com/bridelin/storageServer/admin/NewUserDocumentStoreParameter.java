/*
 * Parameter, always registered at index NEW_USER_DOCUMENT_STORE, naming the document store for new
 * users. Setting it checks the name against the existing store names before handing the value to
 * ParameterImpl.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Parameters;

import java.util.Arrays;

public class NewUserDocumentStoreParameter extends ParameterImpl 
{
	public NewUserDocumentStoreParameter(String p_name, String p_defaultValue, boolean p_isGlobal)
	{
		super(Parameters.NEW_USER_DOCUMENT_STORE, p_name, p_defaultValue, p_isGlobal);
	}

	public void setParameterValue(String p_value, Context p_context) throws NumberFormatException, BridelinException {
	    String l_docStores[] = DocumentStore.getAllDocumentStoreNames(p_context);
	    // Arrays.binarySearch gives a reliable answer only if the names array is sorted. A
	    // negative result means not found, which raises AdminInputException carrying this
	    // parameter's name, and nothing is stored.
	    int l_match = Arrays.binarySearch(l_docStores, p_value);
	    if(l_match < 0)
		throw new AdminInputException("NewUserDocumentStoreParameter:45", "PARAM_MUST_BE_VALID_DOC_STORE_FORMAT", new String[] {getName() }, p_context);
	    super.setParameterValue(p_value, p_context);
	}

	protected String checkValid(String p_value)
	{
		// Any value passes here; the check against existing stores is done only in
		// setParameterValue.
		return null; //assume there is no error
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/NewUserDocumentStoreParameter.java,v 42.0 2003/12/05 01:58:26 devuser2 Exp $");
}
