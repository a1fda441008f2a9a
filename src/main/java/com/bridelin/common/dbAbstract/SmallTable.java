package com.bridelin.common.dbAbstract;

// This is a marker table type that represents a small table, i.e.
// a table that is small in production deployments.
abstract public class SmallTable extends SqlTable {

    protected SmallTable() {
    }

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/SmallTable.java,v 42.0 2003/12/05 01:58:15 dev04 Exp $");
}
