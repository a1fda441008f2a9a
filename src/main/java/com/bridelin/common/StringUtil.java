/*
 * Static string helpers for escaping, joining, cleaning and formatting values for messages and
 * logs. The joiners take arrays, collections, Vectors, Hashtables and JNDI enumerations and put a
 * separator only between items. Most methods return null, "", "null" or an empty array for null
 * input, as each states.
 */
package com.bridelin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * String helpers.
 */
public class StringUtil
{
    private StringUtil() {}

    /**
     * Escapes each '/' as "%2F", so that a name can stand as one segment of a URL path.
     */
    public static String escapeSlashes(String p_string)
    {
        if (p_string == null)
            return null;
        // "a/b" gives "a%2Fb". Text that already holds "%2F" is left as it is, and unEscapeSlashes
        // then turns it into '/'.
        return p_string.replace("/", "%2F");
    }

    /**
     * Undoes escapeSlashes.
     */
    public static String unEscapeSlashes(String p_string)
    {
        if (p_string == null)
            return null;
        // Both hex cases are undone, so "a%2fb" also gives "a/b".
        return p_string.replace("%2F", "/").replace("%2f", "/");
    }

    /**
     * A null array gives ""; a null element is appended as "null". {"a","b"} with "," gives "a,b".
     */
    public static String stringArrayToString(String[] p_array, String p_separator)
    {
        if (p_array == null)
            return "";
        StringBuffer l_buf = new StringBuffer();
        for (int i = 0; i < p_array.length; i++)
        {
            if (i > 0)
                l_buf.append(p_separator);
            l_buf.append(p_array[i]);
        }
        return l_buf.toString();
    }

    public static String removeWhitespace(String p_string)
    {
        if (p_string == null)
            return null;
        StringBuffer l_buf = new StringBuffer(p_string.length());
        for (int i = 0; i < p_string.length(); i++)
        {
            char l_c = p_string.charAt(i);
            // Every character for which Character.isWhitespace is true is dropped, including inner
            // spaces, tabs and line breaks.
            if (!Character.isWhitespace(l_c))
                l_buf.append(l_c);
        }
        return l_buf.toString();
    }

    public static String getExceptionStackTrace(Throwable p_e)
    {
        StringWriter l_sw = new StringWriter();
        PrintWriter l_pw = new PrintWriter(l_sw);
        // The trace is printed into a StringWriter so it can be logged as one string.
        p_e.printStackTrace(l_pw);
        l_pw.flush();
        return l_sw.toString();
    }

    public static String vectorToString(Vector p_vector)
    {
        // A null Vector gives the text "null", unlike stringCollectionToString, which gives "" for
        // null.
        if (p_vector == null)
            return "null";
        return stringCollectionToString(p_vector, ", ");
    }

    public static String stringCollectionToString(Collection p_collection, String p_separator)
    {
        if (p_collection == null)
            return "";
        StringBuffer l_buf = new StringBuffer();
        for (Iterator l_it = p_collection.iterator(); l_it.hasNext();)
        {
            l_buf.append(l_it.next());
            // The separator goes only between items; null items show as "null".
            if (l_it.hasNext())
                l_buf.append(p_separator);
        }
        return l_buf.toString();
    }

    /**
     * Index of p_string in p_array, -1 if it is not there.
     */
    public static int stringArrayIndexOf(String[] p_array, String p_string)
    {
        if (p_array != null)
        {
            for (int i = 0; i < p_array.length; i++)
            {
                // A null p_string matches the first null element.
                if (p_array[i] == null ? p_string == null : p_array[i].equals(p_string))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the characters that may not stand in a principal or file name (\ / : * ? " < > |
     * and control characters) with '_'.
     */
    public static String replaceIllegalChars(String p_string)
    {
        if (p_string == null)
            return null;
        StringBuffer l_buf = new StringBuffer(p_string.length());
        for (int i = 0; i < p_string.length(); i++)
        {
            char l_c = p_string.charAt(i);
            // Control characters below 32 and the nine listed characters become '_': "a/b:c" gives
            // "a_b_c".
            l_buf.append((l_c < 32 || "\\/:*?\"<>|".indexOf(l_c) >= 0) ? '_' : l_c);
        }
        return l_buf.toString();
    }

    public static String removeSurroundingQuotes(String p_string)
    {
        // Only one pair of quotes is removed: "\"\"x\"\"" gives "\"x\"", and "\"\"" gives "". A
        // lone quote of length 1 is returned unchanged.
        if (p_string != null && p_string.length() >= 2 && p_string.startsWith("\"") && p_string.endsWith("\""))
            return p_string.substring(1, p_string.length() - 1);
        return p_string;
    }

    /**
     * Lists the names of the search results (with the context appended) or the elements of the
     * enumeration, separated by p_separator.
     */
    public static String namingEnumerationToString(NamingEnumeration p_enum, String p_separator, String p_context)
    {
        StringBuffer l_buf = new StringBuffer();
        try
        {
            while (p_enum.hasMore())
            {
                Object l_o = p_enum.next();
                if (l_buf.length() > 0)
                    l_buf.append(p_separator);
                if (l_o instanceof SearchResult)
                {
                    String l_name = ((SearchResult) l_o).getName();
                    l_buf.append(l_name);
                    // A relative result name is completed with the context: "cn=a" with context
                    // "dc=x" gives "cn=a,dc=x"; an empty name gives just "dc=x".
                    if (p_context != null && p_context.length() > 0 && ((SearchResult) l_o).isRelative())
                        l_buf.append(l_name.length() > 0 ? "," : "").append(p_context);
                }
                else
                {
                    l_buf.append(l_o);
                }
            }
        }
        catch (NamingException l_ne)
        {
            // A naming failure ends the list, and its text is added after one more separator.
            l_buf.append(p_separator).append(l_ne.toString());
        }
        return l_buf.toString();
    }

    public static String hashTableToString(Hashtable p_table)
    {
        if (p_table == null)
            return "null";
        StringBuffer l_buf = new StringBuffer("{");
        // Entries follow the Hashtable's key enumeration order, so the order is not fixed.
        for (Enumeration l_keys = p_table.keys(); l_keys.hasMoreElements();)
        {
            Object l_key = l_keys.nextElement();
            Object l_value = p_table.get(l_key);
            l_buf.append(l_key).append('=');
            if (l_value instanceof Vector)
                l_buf.append('[').append(vectorToString((Vector) l_value)).append(']');
            else
                l_buf.append(l_value);
            if (l_keys.hasMoreElements())
                l_buf.append(", ");
        }
        return l_buf.append('}').toString();
    }

    /**
     * Returns a String[] holding the elements of both arrays, in order.
     */
    public static Object[] concatStringArrays(String[] p_first, String[] p_second)
    {
        // A null array counts as empty. The result is built as a String[], so callers can cast the
        // returned Object[] to String[].
        int l_len1 = p_first == null ? 0 : p_first.length;
        int l_len2 = p_second == null ? 0 : p_second.length;
        String[] l_result = new String[l_len1 + l_len2];
        if (l_len1 > 0)
            System.arraycopy(p_first, 0, l_result, 0, l_len1);
        if (l_len2 > 0)
            System.arraycopy(p_second, 0, l_result, l_len1, l_len2);
        return l_result;
    }

    /**
     * Splits a comma separated list; the items are trimmed and empty ones dropped.
     */
    public static String[] commaListToArray(String p_list)
    {
        ArrayList l_items = new ArrayList();
        if (p_list != null)
        {
            // StringTokenizer already skips empty tokens, and the trim drops tokens of only
            // spaces: " a, ,b" gives {"a","b"}.
            StringTokenizer l_st = new StringTokenizer(p_list, ",");
            while (l_st.hasMoreTokens())
            {
                String l_item = l_st.nextToken().trim();
                if (l_item.length() > 0)
                    l_items.add(l_item);
            }
        }
        return (String[]) l_items.toArray(new String[l_items.size()]);
    }

    /**
     * Hex dump of the bytes, 16 to a line, with their printable characters.
     */
    public static String byteArrayToString(byte[] p_bytes)
    {
        if (p_bytes == null)
            return "null";
        StringBuffer l_buf = new StringBuffer();
        for (int l_line = 0; l_line < p_bytes.length; l_line += 16)
        {
            StringBuffer l_chars = new StringBuffer();
            for (int i = l_line; i < l_line + 16 && i < p_bytes.length; i++)
            {
                // The mask maps negative bytes to 128 to 255; Character.forDigit gives lowercase
                // hex, so 0xAB shows as "ab ".
                int l_b = p_bytes[i] & 0xFF;
                l_buf.append(Character.forDigit(l_b >> 4, 16)).append(Character.forDigit(l_b & 0xF, 16)).append(' ');
                // Only bytes from 32 to 126 appear as characters; the others show as '.', so 0x41
                // shows as "A" and 0x0A as ".".
                l_chars.append(l_b >= 32 && l_b < 127 ? (char) l_b : '.');
            }
            l_buf.append(' ').append(l_chars).append('\n');
        }
        return l_buf.toString();
    }
}
