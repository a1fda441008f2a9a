/*
 * Orders VirtualServer objects by name using the default locale's Collator. The superclass finds
 * the typed compare method by reflection and calls it from its generic compare after null, type
 * and identity checks.
 */
package com.bridelin.common.comparators;

import com.bridelin.common.api.VirtualServer;

import java.text.Collator;

public class VirtualServerComparator extends AbstractComparator {

	/**
	 * Constructor
	 *
	 * creates a comparator for VirtualServer objects
	 *
	 */
	public VirtualServerComparator(){
		// Passes the VirtualServer type, looked up by name once and cached in virtualServerClass,
		// so the superclass can locate the typed compare method.
		super( virtualServerClass == null ? (virtualServerClass = classForName("com.bridelin.common.api.VirtualServer")) : virtualServerClass  );
	}

	/**
	 * Must stay public with exactly this signature, because the superclass finds it with
	 * getMethod, which only sees public methods.
	 */
	public int compare( VirtualServer p_vs1, VirtualServer p_vs2 ){
		//use the collator
		Collator l_collator = Collator.getInstance();
		return l_collator.compare( p_vs1.getName(), p_vs2.getName() );
	}

	static Class virtualServerClass;
	static Class classForName(String className) {
		try {
		    return Class.forName(className);
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
