/*
 * Queues property changes, each a set or a delete named by namespace and property name, and
 * applies them to each file-system entry given to performAction. Calls to setProperty and
 * deleteProperty fill one shared queue, which is replayed in full, in queue order, for every
 * entry. A set updates the property if the entry already has it, and otherwise adds it. A delete
 * removes the property only when it is present.
 */
package com.bridelin.util.api;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

public class ChangePropertiesEntryAction implements RecursiveDirectoryTraversal.EntryAction {

	public void setProperty(String p_propNamespace,String p_propName,String p_propValue){

		// Each call queues one entry. No file-system entry changes until performAction runs.
		PropertyActionEntry l_pe = new PropertyActionEntry();
		l_pe.m_isDelete = false;
		l_pe.m_propNamespace = p_propNamespace;
		l_pe.m_propName = p_propName;
		l_pe.m_propValue = p_propValue;

		m_actions = (PropertyActionEntry[])ArrayUtil.add(m_actions,l_pe);
	}

	public void deleteProperty(String p_propNamespace,String p_propName){

		PropertyActionEntry l_pe = new PropertyActionEntry();
		l_pe.m_isDelete = true;
		l_pe.m_propNamespace = p_propNamespace;
		l_pe.m_propName = p_propName;

		m_actions = (PropertyActionEntry[])ArrayUtil.add(m_actions,l_pe);
	}

	public void performAction(FileSystemEntry p_entry) throws BridelinException {

		// Actions run in queue order. The first BridelinException stops the rest of the queue for
		// this entry.
		for(int i=0;i<m_actions.length;i++){
			// Order matters. For example, queueing set ns/a=1 and then delete ns/a leaves an entry
			// without a, while the reverse order leaves a=1.
			PropertyActionEntry l_pe = m_actions[i];
			if(l_pe.m_isDelete) performDelete(p_entry,l_pe);
			else performSet(p_entry,l_pe);
		}
	}

	private void performDelete(FileSystemEntry p_entry,PropertyActionEntry p_pe) throws BridelinException {

			PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(p_pe.m_propNamespace,p_pe.m_propName,p_entry.getContext());
			Property l_prop = p_entry.getProperty(l_propDef,true);
			
			// An absent property is skipped rather than treated as an error, so deleting one twice
			// is harmless.
			if(l_prop != null) p_entry.deleteProperty(l_prop,true);
	}

	private void performSet(FileSystemEntry p_entry,PropertyActionEntry p_pe) throws BridelinException {

			PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(p_pe.m_propNamespace,p_pe.m_propName,p_entry.getContext());
			Property l_prop = p_entry.getProperty(l_propDef,true);

			// The add path takes the raw namespace and name rather than the resolved definition.
			if(l_prop != null) l_prop.setPropertyValue(p_pe.m_propValue,true);
			else p_entry.addNewProperty(p_pe.m_propNamespace,p_pe.m_propName,p_pe.m_propValue);
	}

	private class PropertyActionEntry {

		boolean m_isDelete;
		String m_propNamespace;
		String m_propName;
		String m_propValue;

		
	}

	/**
	 * Starts empty, so performAction does nothing until an action is queued.
	 */
	private PropertyActionEntry[] m_actions = new PropertyActionEntry[0];

	/**
	* Set us as part of the whole framework rcs stuff
	*/

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/api/ChangePropertiesEntryAction.java,v 1.5 2004/07/06 21:50:24 devuser1 Exp $");

}
