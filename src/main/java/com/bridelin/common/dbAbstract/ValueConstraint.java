package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Limits a column to a fixed list of string values. SqlTable names it after its static field.
 */
public class ValueConstraint
{
	private String m_name;
	private String [] m_constraintValues;
	private Column m_column;

	/**************************************************************************
	 * ValueConstraint constructor
	 * @param p_column Column to be constrained
	 * @param p_values Collection of values that constrain the Column
	 */
	public ValueConstraint(Column p_column, String [] p_values)
	{
		m_column = p_column;
		// Both references are stored as given, so later changes to the array show through.
		m_constraintValues = p_values;
	}

	/**************************************************************************
	 * Returns the constrained Column
	 * @return The constrained Column
	 */
	public Column getColumn()
	{
		return m_column;
	}

	/**************************************************************************
	 * Returns the constraint name.
	 * @return The constraint name
	 */
	public String getName()
	{
		// This is null until SqlTable sets it from the field name.
		return m_name;
	}

	/**************************************************************************
	 * Sets the constraint name.
	 * @param p_name The constraint name
	 */
	public void setName(String p_name)
	{
		m_name = p_name;
	}

    /**************************************************************************
	 * Returns an array of valid String values to constrain a Column
	 * @return An array of valid String values
	 */
	public String[] getConstraintValues()
	{
		// Returns the stored array itself, so a caller's edits change the constraint.
		return m_constraintValues;
	}

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/ValueConstraint.java,v 42.0 2003/12/05 01:58:15 devuser2 Exp $");
}
