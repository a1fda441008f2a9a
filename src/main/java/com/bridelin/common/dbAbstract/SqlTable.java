package com.bridelin.common.dbAbstract;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Subclasses declare their schema as static fields of type Column, Index, ValueConstraint and
 * DbVersion. The constructor finds them by reflection and names each object after its field.
 */
public abstract class SqlTable
{
	protected Column [] m_columns;
	protected Index [] m_indexes;
	protected ValueConstraint [] m_valueConstraints;
	protected DbVersion m_version;

	protected static final Nullable NOT_NULL = Column.NOT_NULL;

	private static final int MAX_ORACLE_TABLE_NAME_LENGTH = 30;


	/**************************************************************************
	 * Returns the table name.
	 * @throws Error if the table name is too long for Oracle
	 * @return The table name
	 */
	public String getName()
	{
		String l_fullName = this.getClass().getName();
		int l_indexPeriod = l_fullName.lastIndexOf(".");

		// The table name is the class name after the last period, so a.b.FooTable gives
		// "FooTable". Renaming the subclass renames the table.
		String l_tableName = l_fullName.substring(l_indexPeriod + 1);

		// An over-long name raises an Error, not an exception, so a catch of Exception will not
		// stop it.
		if(l_tableName.length() > MAX_ORACLE_TABLE_NAME_LENGTH)
			throw new Error("SqlTable:44  Table name " + l_tableName + "is too long for Oracle");

		return l_tableName;
	}

	/**************************************************************************
	 * Returns an array of Columns that contains each Column in this Table
	 * for the current builds Version information.
	 * @return A Column array containing all the table's Columns
	 */
	public Column [] getColumns()
	{
		return getColumns(Version.getV1(),
						  Version.getV2(),
						  Version.getV3());
	}

	/**************************************************************************
	 * Returns an array of Columns that contains each Column in this Table for the
	 * specified Version.
	 * @param p_major Major build number
	 * @param p_minor Minor build number
	 * @param p_build Build number
	 * @return A Column array containing all the table's Columns for the given Version.
	 */

	public Column [] getColumns(int p_major, int p_minor, int p_build)
	{

		Column l_col = null;
		// The result follows m_columns order, which is column position order. A new array is built
		// on every call.
		List l_columnList = Arrays.asList(m_columns);

		Vector l_versionCols = new Vector();

        ListIterator l_itr = l_columnList.listIterator();

		while(l_itr.hasNext())
		{
			l_col = (Column) l_itr.next();
			// Columns whose version does not exist in the given build are left out.
			if(l_col.getVersion().existsInVersion(p_major, p_minor, p_build))
				l_versionCols.add(l_col);
		}

        Column [] l_return = new Column[l_versionCols.size()];
		l_return = (Column []) l_versionCols.toArray( l_return );

		return l_return;
	}

	/**************************************************************************
	 * Returns an array of Indexes that contains each Index in this Table
	 * for the current builds Version information.
	 * @return A Index array containing all of the table's Indexes
	 */
	public Index [] getIndexes()
	{
		return getIndexes(Version.getV1(),
						  Version.getV2(),
						  Version.getV3());
	}

	/**************************************************************************
	 * Returns an array of Indexes that contains each Index in this Table
	 * for the specified Version.
	 * @param p_major Major build number
	 * @param p_minor Minor build number
	 * @param p_build Build number
	 * @return A Index array containing all the table's Indexes for the given Version
	 */
	public Index [] getIndexes(int p_major, int p_minor, int p_build)
	{
		Index l_index = null;
		List l_indexList = Arrays.asList(m_indexes);

		Vector l_versionInds = new Vector();

		ListIterator l_itr = l_indexList.listIterator();

		while(l_itr.hasNext())
		{
			l_index = (Index) l_itr.next();
			// Indexes are filtered the same way and keep the order reflection found them in.
			if(l_index.getVersion().existsInVersion(p_major, p_minor, p_build))
				l_versionInds.add(l_index);
		}

        Index [] l_return = new Index[l_versionInds.size()];
        l_return = (Index []) l_versionInds.toArray(l_return);

		return l_return;
	}


	/**************************************************************************
	 * Returns an array of ValueConstraints that contains every ValueConstraint in this Table.
	 * @return A ValueConstraint array containing all the table's ValueConstraints
	 */
	public ValueConstraint [] getValueConstraints()
	{
		// Not filtered by version, and the stored array itself is returned.
		return m_valueConstraints;
	}

	/**************************************************************************
	 * Returns the table's Version
	 * @return The table's Version
	 *
	 */
	public DbVersion getVersion()
	{
		return m_version;
	}

	/**************************************************************************
	 * SqlTable constructor.  Simply calls fillMemberInfo
	 */
	protected SqlTable()
	{
		// This runs before the subclass constructor body, so the schema must come from static
		// fields only.
		fillMemberInfo();
	}

	/**************************************************************************
	 * Populates the Columns, Indexes, and ValueConstraints information based on the
	 * static member fields in the inherited class.
	 * Throws either a NoClassDefFoundError or a RuntimeException if it fails.
	 */
	private void fillMemberInfo()
	{
		String l_name = null;
		// Only fields declared on the concrete class are seen, not inherited ones. Reflection
		// order is unspecified, which is why columns are placed by position below.
		Field [] l_classFields = getClass().getDeclaredFields();
		Vector l_columnVector = new Vector(l_classFields.length);
		Vector l_indexVector = new Vector();
		Vector l_valueConstraintVector = new Vector();
		Class l_class;
		int l_unused = 0;

		for(int i = 0; i < l_classFields.length; i++)
		{
			try
			{
				l_class = l_classFields[i].getType();
				l_name = l_classFields[i].getName();

				// Strip off anything after the $ character
				if(l_name.indexOf("$") > -1)
					l_name = l_name.substring(0, l_name.indexOf("$"));

				// The Class objects are cached lazily. A race only loads the same class twice.
				// isAssignableFrom also matches subclasses, and the first matching branch wins.
				if((m_columnClass == null ? m_columnClass = loadClass("com.bridelin.common.dbAbstract.Column") : m_columnClass).isAssignableFrom(l_class))
				{
					// get(null) reads a static field. The shared static object is then renamed in
					// place.
					Column l_column = (Column) l_classFields[i].get(null);

                    l_column.setName(l_name);
				    l_columnVector.add(l_column);
				}
				else if((m_indexClass == null ? m_indexClass = loadClass("com.bridelin.common.dbAbstract.Index") : m_indexClass).isAssignableFrom(l_class))
				{
					Index l_index = (Index) l_classFields[i].get(null);
					l_index.setName(l_name);

				    l_indexVector.add(l_index);
				}
				else if((m_valueConstraintClass == null ? m_valueConstraintClass = loadClass("com.bridelin.common.dbAbstract.ValueConstraint") : m_valueConstraintClass).isAssignableFrom(l_class))
				{
					ValueConstraint l_valueConstraint = (ValueConstraint) l_classFields[i].get(null);
					l_valueConstraint.setName(l_name);

				    l_valueConstraintVector.add(l_valueConstraint);
				}
				else if((m_dbVersionClass == null ? m_dbVersionClass = loadClass("com.bridelin.common.dbAbstract.DbVersion") : m_dbVersionClass).isAssignableFrom(l_class))
				{
					// If several DbVersion fields exist, the last one read is kept.
					m_version = (DbVersion) l_classFields[i].get(null);
				}
			}
			catch (IllegalAccessException l_iae)
			{
				// An inaccessible field, such as a private one, ends construction with this
				// exception.
				throw new RuntimeException("SqlTable:96  Variable (" + l_classFields[i].getName() +
										  ") does not have expected type or other characteristics.  " +
										  "Variable type = " + l_classFields[i].getType());
			}
		}

		// Now we stick the columns in the correct order...
		m_columns = new Column[l_columnVector.size()];
		for(int i = 0; i < l_columnVector.size(); i++)
		{
			Column l_column = (Column) l_columnVector.get(i);
            // Positions must be exactly 0 to count-1, each used once. For three columns, positions
            // 0,1,3 throw an out-of-bounds error. Positions 0,1,1 leave slot 2 null, which the
            // next loop rejects.
            m_columns[l_column.getColumnPosition()] = l_column;
		}

		for(int i = 0; i < m_columns.length; i++)
		{
			if(m_columns[i] == null)
				throw new RuntimeException("SqlTable:108  Column index " + i + " is null for table " +
										   getName());
		}

		m_indexes = new Index[l_indexVector.size()];
		for(int i = 0; i < l_indexVector.size(); i++)
		{
			m_indexes[i] = (Index) l_indexVector.get(i);
		}

		m_valueConstraints = new ValueConstraint[l_valueConstraintVector.size()];
		for(int i = 0; i < l_valueConstraintVector.size(); i++)
		{
			m_valueConstraints[i] = (ValueConstraint) l_valueConstraintVector.get(i);
		}
		
		// Every table must declare a DbVersion field.
		if(m_version == null)
		{
			throw new RuntimeException("SqlTable:189 DbVersion is not specified for table " + getName());
		}
	}

	static Class m_columnClass;
	static Class m_indexClass;
	static Class m_valueConstraintClass;
	static Class m_dbVersionClass;

	/**************************************************************************
	 * Loads a class by its fully qualified class name and returns its Class object.
	 * @param p_className Fully qualified class name of a desired class (ex: com.bridelin.common.dbAbstract.Column)
	 * @return A Class object for the desired class
	 * @throws NoClassDefFoundError, if it cannot find the class
	 */
	static Class loadClass(String p_className)
	{
        try
		{
			// A missing class becomes an Error so that callers need no checked exception.
			return Class.forName(p_className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/SqlTable.java,v 42.2 2004/07/01 17:08:14 devuser1 Exp $");
}
