package com.bridelin.common.dbAbstract;

// This is a marker table type that represents a large table, i.e.
// a table that is large in production deployments.
abstract public class LargeTable extends SqlTable {

    protected LargeTable() {
    }

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/LargeTable.java,v 42.0 2003/12/05 01:58:15 dev04 Exp $");
}
