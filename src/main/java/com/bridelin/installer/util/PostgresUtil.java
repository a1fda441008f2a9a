/*
 * The check reads the database's encoding name from the pg_database catalog over the connection it
 * is given. Any SQL failure is reported as an installer error, and progress messages are announced
 * before and after the check.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.PostgresDatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Checks that the configured PostgreSQL database uses the UNICODE encoding.
 */
public class PostgresUtil
    {
        /**
         * p_dbInfo must be a PostgresDatabaseInfoImpl, or the cast throws ClassCastException.
         * NoValueException escapes if the database name has not been set.
         */
        public static void validateDBParameters(ProgressAnnouncer p_announcer, DatabaseInfo p_dbInfo, Connection p_filesDBCon)
            throws InstallModelException, NoValueException
            {
                p_announcer.announceShowMessage("VALIDATE_POSTGRES_DATABASE",null);

                try
                    {
                        // Turns off autocommit on the caller's connection; it stays off after this
                        // method returns.
                        p_filesDBCon.setAutoCommit(false);
                        // PG_ENCODING_TO_CHAR converts the catalog's numeric encoding into its
                        // name so it can be compared as text.
                        PreparedStatement l_stmt = p_filesDBCon.prepareStatement("SELECT PG_ENCODING_TO_CHAR(ENCODING) FROM PG_DATABASE WHERE DATNAME = ?");
                        try
                            {
                                l_stmt.setString(1, ((PostgresDatabaseInfoImpl)p_dbInfo).getDatabaseName().getValue());
                                ResultSet l_rset = l_stmt.executeQuery();
                                try
                                    {
                                        // The result of next() is not checked. If no database has
                                        // that name, the cursor stays before the first row and
                                        // getString fails with an SQLException, which is reported
                                        // as ERROR_TESTING_SETUP.
                                        l_rset.next();
                                        String l_encoding = l_rset.getString(1);
                                        // The comparison ignores case, so "utf8" passes and
                                        // "SQL_ASCII" fails.
                                        if (!l_encoding.equalsIgnoreCase("UNICODE") && !l_encoding.equalsIgnoreCase("UTF8"))
                                            {
                                                throw new InstallModelException("PostgresDocstoreInstaller:77", "INVALID_DATABASE_ENCODING");
                                            }
                                    }
                                finally
                                    {
                                        // The result set is closed before its statement, in the
                                        // finally blocks, even when the encoding check throws.
                                        l_rset.close();
                                    }
                            }
                        finally
                            {
                                l_stmt.close();
                            }
                        p_announcer.announceShowMessage("DB_SETUP_VALID",null);
                    }
                catch (SQLException l_sqe)
                    {
                        // Any JDBC failure, including one from the query itself, is wrapped with
                        // the SQLException as its cause.
                        throw new InstallModelException("PostgresDocstoreInstaller:84", "ERROR_TESTING_SETUP", l_sqe);
                    } 
            }        

        private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/PostgresUtil.java,v 42.1 2004/06/23 21:31:59 alee Exp $");
    }
