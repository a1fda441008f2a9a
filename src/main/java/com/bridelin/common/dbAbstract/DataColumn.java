package com.bridelin.common.dbAbstract;

/**
 * Column of binary data (BYTEA on PostgreSQL).
 */
public class DataColumn extends Column {

	public DataColumn(int p_position, DbVersion p_version) {
		init(p_position, p_version);
	}

	public DataColumn(Nullable p_canBeNull, int p_position, DbVersion p_version) {
		init(p_canBeNull, p_position, p_version);
	}
}
