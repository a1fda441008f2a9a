/*
 * Turns the abstract descriptions of tables, indexes and keys into PostgreSQL DDL text by joining
 * names and column lists into SQL strings. The base TableHandler builds a table's column list by
 * calling getColumnTypeString once per column and wraps the result in parentheses. It then passes
 * that list to getCreateStatement here, which adds the CREATE TABLE prefix. Index, primary key and
 * foreign key statements are built on their own from the index or constraint and the table name.
 */
package com.bridelin.installer.databases;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DataColumn;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbAbstract.TimestampColumn;

public class PostgresTableHandler extends TableHandler {
    public String getCreateIndexStatement(Index p_index, SqlTable p_table) {
        StringBuffer l_statement = new StringBuffer();
        l_statement.append("CREATE");
        // UNIQUE is added only for unique indexes. For example, a unique index idx_a on table t
        // over "a, b" gives "CREATE UNIQUE INDEX idx_a ON t (a, b)".
        if (p_index.isUnique())
            l_statement.append(" UNIQUE");
        l_statement.append(" INDEX ");
        l_statement.append(p_index.getName());
        l_statement.append(" ON ");
        l_statement.append(p_table.getName());
        l_statement.append(" (");
        l_statement.append(p_index.getColumnList());
        l_statement.append(")");
        return l_statement.toString();
    }

    public String getCreatePrimaryKeyConstraintStatement(PrimaryKeyConstraint p_contraint, SqlTable p_table) {
        StringBuffer l_statement = new StringBuffer();
        l_statement.append("ALTER TABLE ");
        l_statement.append(p_table.getName());
        l_statement.append(" ADD CONSTRAINT ");
        l_statement.append(p_contraint.getName());
        l_statement.append(" PRIMARY KEY ");
        l_statement.append(" (");
        l_statement.append(p_contraint.getColumnList());
        l_statement.append(")");
        return l_statement.toString();
    }

    /**
     * Builds a foreign key on one constrained column against one referenced column, for example
     * "ALTER TABLE t ADD CONSTRAINT fk FOREIGN KEY  (a) REFERENCES u(id)".
     */
    public String getCreateReferenceKeyConstraintStatement(ReferenceKeyConstraint p_constraint, SqlTable p_table) {
        StringBuffer l_statement = new StringBuffer();
        l_statement.append("ALTER TABLE ");
        l_statement.append(p_table.getName());
        l_statement.append(" ADD CONSTRAINT ");
        l_statement.append(p_constraint.getName());
        l_statement.append(" FOREIGN KEY ");
        l_statement.append(" (");
        l_statement.append(p_constraint.getConstrainedColumn());
        l_statement.append(") REFERENCES ");
        l_statement.append(p_constraint.getReferencedTable());
        l_statement.append("(");
        l_statement.append(p_constraint.getReferencedColumn());
        l_statement.append(")");
        return l_statement.toString();
    }

    /**
     * The instanceof checks run in order and the first match wins, so a subclass of a listed type
     * takes the earlier branch. StringColumn and RawColumn both map to TEXT, and BlobColumn maps
     * to INTEGER.
     */
    public String getColumnTypeString(Column p_type) {
        if (p_type instanceof StringColumn) {
            return "TEXT";
        } else if (p_type instanceof IntColumn) {
            return "INTEGER";
        } else if (p_type instanceof BigIntColumn) {
            return "BIGINT";
        } else if (p_type instanceof TimestampColumn) {
            return "TIMESTAMPTZ";
        } else if (p_type instanceof RawColumn) {
            return "TEXT";
        } else if (p_type instanceof DataColumn) {
            return "BYTEA";
        } else if (p_type instanceof BlobColumn) {
            return "INTEGER";
        } else if (p_type instanceof DecimalColumn) {
            return "NUMERIC";
        } else {
            // An unlisted column type throws here, which ends the base class's column list loop,
            // so no create statement is returned.
            throw new IllegalArgumentException("PostgresTableHandler:111, Unknown Column Type encountered " + p_type.getName());
        }
    }

    /**
     * p_columnList already carries its parentheses. For example, "(id INTEGER NOT NULL, name
     * TEXT)" on table t yields "CREATE TABLE t (id INTEGER NOT NULL, name TEXT)".
     */
    protected String getCreateStatement(SqlTable p_table, String p_columnList) {
        StringBuffer l_statement = new StringBuffer();
        l_statement.append("CREATE TABLE ");
        l_statement.append(p_table.getName());
        l_statement.append(" ");
        l_statement.append(p_columnList);
        return l_statement.toString();
    }

    /**
     * Registers this class's header string with ClassVersionCache once, when the class is
     * initialized.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/databases/PostgresTableHandler.java,v 42.4 2004/07/01 17:08:15 devtwo Exp $");
}
