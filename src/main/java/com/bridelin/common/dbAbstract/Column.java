/*
 * Keeps a column's name, position, schema version range and nullability; a subclass constructor
 * calls one of the init methods, and the name is set afterwards through setName.
 */
package com.bridelin.common.dbAbstract;

/**
 * A column of a SqlTable. Subclasses give the type; SqlTable names each column after its field.
 */
public abstract class Column {

	public static final Nullable NOT_NULL = Nullable.NOT_NULL;

	protected void init(int p_position, DbVersion p_version) {
		m_position = p_position;
		m_version = p_version;
	}

	protected void init(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		init(p_position, p_version);
		// Only the NOT_NULL instance makes the column non-nullable; any other Nullable, or null,
		// leaves it nullable.
		m_canBeNull = (p_canBeNull != NOT_NULL);
	}

	public String getName() {
		return m_name;
	}

	public void setName(String p_name) {
		m_name = p_name;
	}

	public int getColumnPosition() {
		return m_position;
	}

	public DbVersion getVersion() {
		return m_version;
	}

	public boolean canBeNull() {
		return m_canBeNull;
	}

	public String toString() {
		return m_name;
	}

	private String m_name;
	private int m_position;
	private DbVersion m_version;
	private boolean m_canBeNull = true;
}
