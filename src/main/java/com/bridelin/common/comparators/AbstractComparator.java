package com.bridelin.common.comparators;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Base Comparator that checks nulls and argument types, then calls the subclass's typed compare(T,
 * T) by reflection. That method may return int, which invoke boxes to the Integer cast below.
 */
public abstract class AbstractComparator implements Comparator{

	private Class m_classToCompare;
	private Method m_methodToCall;

	private final static String m_className = "com.bridelin.common.AbstractComparator";

	/**
	 * Constructor
	 *
	 * creates the AbstractComparator for the given type.  The subclasses
	 * only need to implemented a 2 object method with the method signature
	 * being compare(T, T) (where T is the type given in the constructor) that
	 * returns an Integer.  Other than that, all of the conversion is handled
	 * by AbstractComparator
	 *
	 * @param p_classToCompare			The Class being compared.
	 */
	public AbstractComparator( Class p_classToCompare ){

		//take the class for use with reflection later
		m_classToCompare = p_classToCompare;

		//determine which method to call
		try
		{
			// getMethod finds only public methods, and matches parameter types exactly. Both
			// parameters must be exactly the constructor's class; a supertype or subtype parameter
			// is not found.
			m_methodToCall = this.getClass().getMethod("compare", new Class[]{m_classToCompare, m_classToCompare});
		}
		catch ( NoSuchMethodException l_nsme )
		{
			XSSLog.logException( XSSLog.ERROR,
						 "AbstractComparator:59 - The method: 'compare(" +
						 p_classToCompare.toString() + ", " + m_classToCompare.toString() +
						 ")' doesn't exist.  This comparator is not usable.", l_nsme);

			//there is an error, the Comparator is not usable.
			throw new IllegalStateException( "AbstractComparator" +
						 ":60 - The method: 'compare(" +
						 p_classToCompare.toString() + ", " + m_classToCompare.toString() +
						 ")' doesn't exist.  This comparator is not usable.");
		}
	}

	/**
	 * compare
	 *
	 * compares 2 objects using using the type and method given.
	 *
	 * @param p_o1 					The first object to compare
	 * @param p_o2 					The second object to compare.
	 *
	 * @return 						The result of the method called by reflection
	 */
	public final int compare(java.lang.Object p_o1, java.lang.Object p_o2) {


		//throw a NPE if either argument is null
		if(p_o1 == null || p_o2 == null){
			// Null elements fail here, before the typed compare is reached.
			throw new NullPointerException( "AbstractComparator:46" );
		}
		//throw a CCE if the arguments are of the wrong type
		else if( !m_classToCompare.isAssignableFrom( p_o1.getClass()) ||
			 !m_classToCompare.isAssignableFrom( p_o2.getClass()) ){

			throw new ClassCastException( "AbstractComparator" +
				":48 - " + p_o1.getClass().getName() + " or " + p_o2.getClass().getName() +
				" is not the same class as "+ m_classToCompare.getName());
		}
		//optimize the case where the two objects are the same.
		else if( p_o1 == p_o2){
			return 0;
		}
		{

			try
			{
				//specifically calls based on class
				Integer l_returnValue =
					(Integer) m_methodToCall.invoke( this, new Object[]{ p_o1, p_o2} );
				return l_returnValue.intValue();
			}
			catch (InvocationTargetException l_ite )
			{
				XSSLog.logException( XSSLog.ERROR, "AbstractComparator" +
					 ":88" + " Compare Method generated exception ", l_ite.getTargetException());
				// Exceptions from the typed compare are logged with their underlying cause and
				// rethrown unchecked, so sorts see an IllegalStateException.
				throw new IllegalStateException( "AbstractComparator" +
					 ":89" + " - the compare method generated an error.  See the log for " +
					 "details.");
			}
			catch (IllegalAccessException l_iae )
			{
				XSSLog.logException( XSSLog.ERROR, "AbstractComparator" +
					 ":91", l_iae);
				throw new IllegalStateException( "AbstractComparator" +
					 ":92" + " - the compare method generated an error.  See the log for " +
					 "details." );
			}
		
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/comparators/AbstractComparator.java,v 1.2 2004/10/29 00:22:27 maintainer Exp $");
}
