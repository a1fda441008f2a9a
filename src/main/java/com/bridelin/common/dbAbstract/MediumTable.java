package com.bridelin.common.dbAbstract;

// This is a marker table type that represents a medium table, i.e.
// a table that is medium in size in production deployments.
abstract public class MediumTable extends SqlTable {

    protected MediumTable() {
    }

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/dbAbstract/MediumTable.java,v 42.0 2003/12/05 01:58:15 dev04 Exp $");
}
