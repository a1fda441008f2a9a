package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ActionHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Reads a bulk load input file and processes it record by record. A record is one line of
 * comma separated fields; the first field is the action name (empty: the action given with -a),
 * the others are the fields of the data type. An empty field stands for "not given". Blank lines
 * and lines starting with '#' are skipped. Each record is committed on its own; a failing record
 * is rolled back, reported and the load goes on.<p>
 *
 * Log levels: 1 error (failures only), 2 trace (failures and each record echoed to the console),
 * 3 all (every record's result and the trace), 4 allnotrace (every record's result).
 */
public abstract class BulkLoader
{
	/**
	 * Builds the handler of one record; p_fields holds the fields after the action.
	 */
	protected abstract ActionHandler createHandler(int p_action, String[] p_fields) throws BridelinException;

	/**
	 * Loads p_inFile. Returns the number of records that failed.
	 */
	public int load(Integer p_action, String p_inFile, String p_outFile, String p_charset, Integer p_logLevel,
		Context p_context, MessageBundle p_msgs) throws BridelinException
	{
		if (p_inFile == null)
			throw new PlugInException("BulkLoader:1 " + p_msgs.getString("INVALID_INPUT_FILE"));
		String l_charset = (p_charset == null) ? "UTF-8" : p_charset;
		int l_logLevel = (p_logLevel == null) ? 1 : p_logLevel.intValue();
		boolean l_trace = (l_logLevel == 2 || l_logLevel == 3);
		boolean l_all = (l_logLevel == 3 || l_logLevel == 4);
		int l_failures = 0;
		BufferedReader l_in = null;
		PrintWriter l_out = null;
		try {
			new String(new byte[0], l_charset); // an unsupported charset fails here, before any file is opened
			l_in = new BufferedReader(new InputStreamReader(new FileInputStream(p_inFile), l_charset));
			l_out = (p_outFile == null) ? new PrintWriter(new OutputStreamWriter(System.out, l_charset))
				: new PrintWriter(new OutputStreamWriter(new FileOutputStream(p_outFile), l_charset));
			String l_line;
			int l_lineNumber = 0;
			while ((l_line = l_in.readLine()) != null) {
				l_lineNumber++;
				if (l_line.trim().length() == 0 || l_line.trim().startsWith("#"))
					continue;
				if (l_trace)
					System.out.println(l_lineNumber + ": " + l_line);
				try {
					String[] l_fields = split(l_line);
					int l_action = (l_fields[0] == null) ? (p_action == null ? -1 : p_action.intValue())
						: ActionHandler.getActionCode(l_fields[0]);
					if (l_action == -1)
						throw new PlugInException("BulkLoader:2 " + p_msgs.getFormattedString("INVALID_ACTION", l_fields[0]));
					String[] l_rest = new String[l_fields.length - 1];
					System.arraycopy(l_fields, 1, l_rest, 0, l_rest.length);
					createHandler(l_action, l_rest).process(p_context);
					p_context.commitContext();
					if (l_all)
						l_out.println(l_lineNumber + " OK " + l_line);
				}
				catch (BridelinException l_xe) {
					l_failures++;
					p_context.rollbackContext();
					l_out.println(l_lineNumber + " ERROR " + l_line + " : " + l_xe.getMessage());
				}
				catch (RuntimeException l_re) {
					l_failures++;
					p_context.rollbackContext();
					l_out.println(l_lineNumber + " ERROR " + l_line + " : " + l_re.toString());
				}
			}
			l_out.flush();
		}
		catch (IOException l_ioe) {
			throw new PlugInException("BulkLoader:3 " + p_msgs.getString("INVALID_INPUT_FILE") + " " + l_ioe.getMessage());
		}
		finally {
			try {
				if (l_in != null)
					l_in.close();
			}
			catch (IOException l_ioe) {
				// nothing more to read
			}
			if (l_out != null && p_outFile != null)
				l_out.close();
		}
		return l_failures;
	}

	/** Splits a record at commas; empty fields become null. */
	static String[] split(String p_line)
	{
		Vector l_fields = new Vector();
		int l_start = 0;
		while (true) {
			int l_comma = p_line.indexOf(',', l_start);
			String l_field = (l_comma < 0) ? p_line.substring(l_start) : p_line.substring(l_start, l_comma);
			l_field = l_field.trim();
			l_fields.add(l_field.length() == 0 ? null : l_field);
			if (l_comma < 0)
				break;
			l_start = l_comma + 1;
		}
		String[] l_result = new String[l_fields.size()];
		l_fields.copyInto(l_result);
		return l_result;
	}

	/** The field at p_index, or null when the record is shorter. */
	protected static String field(String[] p_fields, int p_index)
	{
		return (p_index < p_fields.length) ? p_fields[p_index] : null;
	}

	protected static Long longField(String[] p_fields, int p_index) throws PlugInException
	{
		String l_value = field(p_fields, p_index);
		try {
			return (l_value == null) ? null : Long.valueOf(l_value);
		}
		catch (NumberFormatException l_nfe) {
			throw new PlugInException("BulkLoader:4 not a number: " + l_value);
		}
	}

	/** T, TRUE, Y, YES, 1 give true; F, FALSE, N, NO, 0 give false; empty gives null. */
	protected static Boolean booleanField(String[] p_fields, int p_index) throws PlugInException
	{
		String l_value = field(p_fields, p_index);
		if (l_value == null)
			return null;
		if (l_value.equalsIgnoreCase("T") || l_value.equalsIgnoreCase("TRUE") || l_value.equalsIgnoreCase("Y")
			|| l_value.equalsIgnoreCase("YES") || l_value.equals("1"))
			return Boolean.TRUE;
		if (l_value.equalsIgnoreCase("F") || l_value.equalsIgnoreCase("FALSE") || l_value.equalsIgnoreCase("N")
			|| l_value.equalsIgnoreCase("NO") || l_value.equals("0"))
			return Boolean.FALSE;
		throw new PlugInException("BulkLoader:5 not a boolean: " + l_value);
	}
}
