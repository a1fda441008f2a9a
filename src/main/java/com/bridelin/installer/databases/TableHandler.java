package com.bridelin.installer.databases;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Utility class for generating table related SQL.
 * You can retrieve the create/drop table statement for the given SqlTable, or create an index on a table. 
 */
public abstract class TableHandler {
    /**
     * Return the create table statement.
     * @param p_table
     * @return String
     */
	public String getCreateStatement(SqlTable p_table) 
	{ 
		// Uses every column of the table, whatever version each one was added in.
		return getCreateStatement(p_table,getCreateColumnList(p_table)); 
	}
	
	/**
	 * Returns the statement to create the table with only columns that exist in the indicated version
	 * @param p_table
	 * @param versionMajor
	 * @param versionMinor
	 * @param versionPatch
	 * @return String
	 */
	public String getCreateStatement(SqlTable p_table, int versionMajor, int versionMinor, int versionPatch) 
	{ 
		// Only columns that exist in the given major.minor.patch version go into the statement.
		return getCreateStatement(p_table,getCreateColumnList(p_table,versionMajor,versionMinor,versionPatch)); 
	}
	
	/**
	 * Get the statement to create the index on the given table
	 * @param p_index
	 * @param p_table
	 * @return String
	 */
	public abstract String getCreateIndexStatement(Index p_index, SqlTable p_table);
	
	/**
	 * The index is looked up by name in the table's index list for that version. The matched
	 * entry, not p_index, is used to build the statement, so the version's own definition wins.
	 */
	public String getCreateIndexStatement(Index p_index, SqlTable p_table, int versionMajor, int versionMinor, int versionPatch) {
	    //Have to make sure the index exists in this version
	    boolean l_found = false;
	    Index[] l_indexes = p_table.getIndexes(versionMajor,versionMinor,versionPatch);
	    Index l_index = null;
	    // Stops at the first name match. An empty index list leaves l_found false.
	    for(int i=0;i<l_indexes.length && (!l_found);i++) {
	        l_index = l_indexes[i];
	        l_found = l_index.getName().equals(p_index.getName());
	    }
	    // An index missing from that version is a RuntimeException, never an empty or partial
	    // statement.
	    if(!l_found)
	        throw new RuntimeException("TableHandler:50 Error in getCreateIndexStatement, Index "+p_index.getName()+" didnt exist in version "+versionMajor+"."+versionMinor+"."+versionPatch);
	    else
	        return getCreateIndexStatement(l_index,p_table);
	}
        
    /** Get the statement to drop the given SqlTable */
    public String getDropStatement(SqlTable p_table)
    {
        StringBuffer l_statement = new StringBuffer("DROP TABLE ");
        l_statement.append(p_table.getName());
        return l_statement.toString();
    }

    /**
     * Returns the string that describes the type of the Column in the database
     *
     * @param p_type - the Column to model
     * @return the string representing the database type - i.e. 'TEXT'
     */
    public abstract String getColumnTypeString(Column p_type);
    
    /**
     * Receives the parenthesized list from getColumnListString, e.g. "(id INTEGER NOT NULL, name
     * TEXT)".
     */
    protected abstract String getCreateStatement(SqlTable p_table, String p_columnList);
    
    protected String getCreateColumnList(SqlTable p_table) 
    {
        return getColumnListString(p_table.getColumns());
    }
    
    protected String getCreateColumnList(SqlTable p_table,int versionMajor, int versionMinor, int versionPatch) 
    {
        return getColumnListString(p_table.getColumns(versionMajor,versionMinor,versionPatch));
    }
	
	protected TableHandler()
	{}
	
	/**
	 * Columns keep their array order and are joined by ", ". NOT NULL is added only when
	 * canBeNull() is false. An empty array gives "()".
	 */
	private String getColumnListString(Column[] p_columns) {
        //Create the create string, first constructing the column list
        StringBuffer l_columnList = new StringBuffer("(");
        for(int i=0;i<p_columns.length;i++) {
            if(i>0)
                l_columnList.append(", ");
            l_columnList.append(p_columns[i].getName());
            l_columnList.append(" ");
            l_columnList.append(getColumnTypeString(p_columns[i]));
            l_columnList.append(p_columns[i].canBeNull() ? "" : " NOT NULL");
        }
        l_columnList.append(")");
        return l_columnList.toString();
    }
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/databases/TableHandler.java,v 42.3 2004/07/01 17:08:15 devtwo Exp $");
}
