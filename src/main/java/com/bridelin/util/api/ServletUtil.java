package com.bridelin.util.api;

import com.bridelin.common.RandomUtil;
import com.bridelin.common.BridelinTimestamp;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.ModificationCollisionException;
import com.bridelin.storageServer.api.ParameterValueUnchangedException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;

import java.net.FileNameMap;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class contains a number of useful utility methods
 * that can be accessed statically.
 *
 */

public class ServletUtil  {

	/**
     * Returns a printable version of the provided number of bytes.  If the numberOfBytes
     * is greater than 1024, than the string will be formatted as 1K, or 1.43M, or ...
     */
	public static String getPrintableNumberBytes(long p_numberBytes)	{
        // Negative counts print as "0"; zero falls through to the next branch and also prints as
        // "0".
        if(p_numberBytes < 0) {
            return "0";
        }
        else if (p_numberBytes < 1024) {
            return String.valueOf(p_numberBytes);
        }
        else {
            // Kilobytes round on the first decimal, and only above .5: 1700 bytes leaves 676,
            // (676*10)/1024 = 6, so "2K"; 1536 bytes gives 5 and stays "1K".
            long l_numberK = p_numberBytes / 1024;
            if (l_numberK < 1024) {
                long l_remainder = ((p_numberBytes - (l_numberK*1024)) * 10) / (1024);
                if (l_remainder > 5)   {
                    l_numberK += 1;
                }
                StringBuffer l_retValue = new StringBuffer(String.valueOf(l_numberK)).append("K");
                return l_retValue.toString();
            }
            else {
                // Megabytes and gigabytes are truncated, not rounded, to two decimals: 1572864
                // bytes gives remainder 50 and prints "1.50M". A remainder under 10 gets a leading
                // zero, so 1.05M is not printed as "1.5M".
                long l_numberM = p_numberBytes / 1048576;
                if (l_numberM < 1024) {
                    StringBuffer l_retValue = new StringBuffer(l_numberM + ".");
                    long l_remainder = ((p_numberBytes - (l_numberM * 1048576)) * 100) / (1048576);
                    if (l_remainder < 10) {
                        l_retValue.append("0");
                    }
                    l_retValue.append(l_remainder);
                    l_retValue.append("M");
                    return l_retValue.toString();
                }
                else {
                    // Gigabytes are the top unit: 5497558138880 bytes prints as "5120.00G". 1024 *
                    // 1048576 is 2^30, which still fits in an int, and each product with a long
                    // operand is computed in long.
                    long l_numberG = p_numberBytes / (1024 * 1048576);
                    StringBuffer l_retValue = new StringBuffer(l_numberG + ".");
                    long l_remainder = ((p_numberBytes - (l_numberG * (1024 * 1048576))) * 100) / (1024* 1048576);
                    if (l_remainder < 10) {
                        l_retValue.append("0");
                    }
                    l_retValue.append(l_remainder);
                    l_retValue.append("G");
                    return l_retValue.toString();
                }
            }
        }
    }

	/**
     * Returns a printable version of the provided number of bytes with message bundles
     *
     * If the numberOfBytes is greater than 1024, than the string will be
     * formatted as 1K, or 1.43M, or ... based on size.
     */
	public static String getPrintableNumberBytes(long p_numberBytes, MessageBundle p_msg)	{
        // Unlike the overload above, zero and negative counts both map to the SIZE_ZERO message.
        // The other keys receive only the number, e.g. "1.50" for SIZE_MB, so any unit text must
        // come from the bundle entry.
        if (p_numberBytes <= 0)	{
            return p_msg.getString("SIZE_ZERO");
        }else if (p_numberBytes < 1024)	{
            return p_msg.getFormattedString("SIZE_BYTES", String.valueOf(p_numberBytes));
        }else	{
            long l_numberK = p_numberBytes / 1024;
            if (l_numberK < 1024)	{
                // Same rounding rules as the overload above: kilobytes round up only when the
                // tenths digit exceeds 5; megabytes and gigabytes are truncated to two padded
                // decimals.
                long l_remainder = ((p_numberBytes - (l_numberK*1024)) * 10) / (1024);
                if (l_remainder > 5)   {
                    l_numberK += 1;
                }

                return p_msg.getFormattedString("SIZE_KB", String.valueOf(l_numberK));
            }else	{
                long l_numberM = p_numberBytes / 1048576;
                if (l_numberM < 1024)	{
                    StringBuffer	l_mbs = new	StringBuffer(l_numberM + ".");
                    long l_remainder = ((p_numberBytes - (l_numberM * 1048576)) * 100) / (1048576);
                    if (l_remainder < 10)
                    {
                    	l_mbs.append("0");
                    }
                    l_mbs.append(l_remainder);
                    return p_msg.getFormattedString("SIZE_MB", l_mbs.toString());
                }else	{
                    long	l_numberG = p_numberBytes / (1024 * 1048576);
                    StringBuffer	l_gbs = new	StringBuffer(l_numberG + ".");
                    long l_remainder = ((p_numberBytes - (l_numberG * (1024 *	1048576))) * 100) / (1024 * 1048576);
                    if (l_remainder < 10)
                    {
                        l_gbs.append("0");
                    }
                    l_gbs.append(l_remainder);
                    return p_msg.getFormattedString("SIZE_GB", l_gbs.toString());
                }
            }
        }
    }

	/**
     * Returns the value of the given string parameter if it is ASCII and throws an error if it is not.
     */
    public static String getASCIIStringParameter(HttpServletRequest p_req, String p_name, String p_default) throws ServletParameterFormatException
	{
		// The check accepts any char up to 255, so Latin-1 letters such as 'é' pass; only chars
		// above 255 are rejected.
		String	l_param	= getStringParameter(p_req, p_name, p_default);
		if	(!isStringAscii(l_param))
			throw	new ServletParameterFormatException("Parameter value for " +	p_name + " is not ascii.");
		return	l_param;
	}

    /**
     * Returns the value of the given string parameter
     */
    public static String getStringParameter(HttpServletRequest p_req, String p_name, String p_default)
    {
        // "UTF8" is the Java alias for the UTF-8 charset.
        return getStringParameter(p_req, p_name, p_default, "UTF8");
    }

    /**
     * Returns the value of the given string parameter
     */
    public	static String getStringParameter(HttpServletRequest p_req, String p_name, String p_default, String p_encoding)
    {
        // The container has already decoded the value. Each char is cut to its low byte and the
        // bytes are decoded again with p_encoding. This recovers the text only when the container
        // decoded one byte per char, as ISO-8859-1 does: UTF-8 "é" arrives as 'Ã' '©', becomes
        // bytes C3 A9 and decodes to "é".
        String	l_string = p_req.getParameter(p_name);
        String  l_return = "";
        // A missing or empty form value falls back to scanning the raw query string, which yields
        // p_default when the name is absent there too.
        if (l_string == null || l_string.equals(""))
        {
            l_return	= getQueryParameter(p_req, p_name, p_default);
            return l_return;
        }

        char[]	l_chars	= l_string.toCharArray();
        byte[] l_bytes = new	byte[l_chars.length];
        for	(int	i =	0; i <	l_chars.length; i++)
        {
            l_bytes[i]	= (byte)l_chars[i];
        }
        try
        {
            l_return = new String(l_bytes, p_encoding);
            return l_return;
        }
        catch (java.io.UnsupportedEncodingException l_uee)
        {
            // An unknown encoding name also falls back to the query string instead of throwing.
            l_return = getQueryParameter(p_req, p_name, p_default);
            return l_return;
        }
    }

    /**
     * p_string must not be null. Java chars are unsigned, so the "< 0" test never holds; the
     * effective limit is 255, not 127.
     */
    public static boolean isStringAscii(String	p_string)
    {
        for	(int i = 0;	i <	p_string.length(); i++)
        {
            int	l_char = p_string.charAt(i);
            if	(l_char	< 0	|| l_char >	255)
                return false;
        }
        return true;
    }

    /**
     * Returns the value of the given int parameter
     */
    public static int getIntParameter(HttpServletRequest p_req, String p_name, int p_default)  {
        // Missing, empty or non-numeric values, including ones with surrounding spaces or outside
        // the int range, all return p_default.
        try  {
            String l_return = p_req.getParameter(p_name);

            if (l_return == null)
            {
                return p_default;
            }

            return Integer.parseInt(l_return);
        }
        catch (NumberFormatException l_nfe)
        {
        }
        return p_default;
    }

    /**
     * Returns the value of the given double parameter
     */
    public static double getDoubleParameter(HttpServletRequest p_req, String p_name, double p_default)  {
      try  {
         // Double parsing trims whitespace and accepts forms such as "NaN", "Infinity" and "1e3",
         // which come back as values, not as p_default.
         String l_return = p_req.getParameter(p_name);
         if (l_return == null) {
             return p_default;
         }
         return new Double(l_return).doubleValue();
      } catch (NumberFormatException l_nfe)
      {}
      return p_default;
    }


    /**
     * stripServletInPrefixFromURI strips the servlet in-prefix from the URI
     *
     * @param p_URI - full URI, including servlet in-prefix
     * @param p_servletName - name of this servlet (such as "CalendarServlet" or "BookmarkServlet")
     * @return full path
     */
    public static String stripServletInPrefixFromURI(String p_URI, String p_servletName) throws java.text.ParseException {
        // The prefix is the configured servlet in-prefix plus "/" plus the servlet name. What
        // follows keeps its leading slash: "/in/CalendarServlet/a/b" with in-prefix "/in" gives
        // "/a/b".
        StringBuffer l_servletPrefix = new StringBuffer(Parameters.getServletInPrefix());
        l_servletPrefix.append("/").append(p_servletName);

        if (p_URI.startsWith(l_servletPrefix.toString())) {
            String	l_fullPath	=  p_URI.substring(l_servletPrefix.toString().length());
            // Percent-decoding happens only when the current server group enables it; otherwise
            // the path is returned still encoded.
            if	(ServerGroup.getCurrentServerGroup().isDecodeURLs())	{
                return	httpSafe2String(l_fullPath);
            }
            else	{
                return	l_fullPath;
            }
        } else {
            // A URI that does not start with the prefix is rejected with error offset 0.
            throw new java.text.ParseException("ServletUtil:70 - Invalid URI (" + p_URI + ") - doesn't match ServletInPrefix ("
                + Parameters.getServletInPrefix() + ")", 0);
        }
    }


    /**
     * This method will URL encode the given string (first converting it to UTF8)
     */
    public	static String string2HttpSafeMicrosoftBug(String p_string){
        return InstallerUtil.string2HttpSafeMicrosoftBug(p_string);
    }

    /**
     * This method will URL encode the given string (first converting it to UTF8)
     */
    public static String string2HttpSafe(String p_string) {
        return InstallerUtil.string2HttpSafe(p_string);
    }

    /**
     * This method will URL encode the given string (first converting it to the
     * given character set)
     *
     * @param p_string
     * a String to be encoded
     * @param p_charSet
     * the name of a supported charset
     */
    public static String string2HttpSafe(String p_string, String p_charSet) {
        return InstallerUtil.string2HttpSafe(p_string, p_charSet);
    }


    public static String makeHtmlSafe(String p_string) {
       return WebdavUtil.escapeXmlCharacters(p_string);
    }

    /**
     * This method will URL decode the given string (then converting it FORM UTF8)
     */
    public static String httpSafe2String(String p_string) {
        return InstallerUtil.httpSafe2String(p_string);
    }

    /**
     * Seconds since the epoch of the cached timestamp; 0 forces a refresh on the first call.
     */
    private static long		m_lastCheck = 0;
    private static BridelinTimestamp	m_now;

    /**
     * This method is provided as a substitute for New TimeStamp(System.currentTimeMillis());
     * The cached timestamp is refreshed at most once per second.
     */

    public static Timestamp	getGMT()
    {
        long	l_now =	System.currentTimeMillis();

        // Refresh only when the whole-second count has advanced. If the clock steps back, the
        // cached value is kept until the count passes m_lastCheck again.
        if	(l_now/1000	> m_lastCheck)
        {
            // Dropping the milliseconds gives every caller within one second the same
            // whole-second value.
            m_now =	new	BridelinTimestamp(l_now/1000 * 1000);
            m_lastCheck	= l_now/1000;
        }
        // The same Timestamp instance is handed to every caller in that second, so callers must
        // not modify it.
        return m_now;
    }

    /**
     * getDateOrder returns the order of the date format.
     * It will return a three character String in the order of the format.
     * return "YMD", for a yyyy/mm/dd format.
     */

    public	static String getDateOrder(DateFormat	p_dateFormat)	{

        // The same instant is formatted three times. Each pass records where one field begins, and
        // only these begin indexes are compared.
        Timestamp	l_now	= getGMT();
        String l_return;

        FieldPosition l_yearPosition = new FieldPosition(DateFormat.YEAR_FIELD);
        p_dateFormat.format(l_now, new StringBuffer(), l_yearPosition);
        int	l_yearBegin = l_yearPosition.getBeginIndex();

        FieldPosition l_monthPosition = new FieldPosition(DateFormat.MONTH_FIELD);
        p_dateFormat.format(l_now, new StringBuffer(), l_monthPosition);
        int	l_monthBegin = l_monthPosition.getBeginIndex();

        FieldPosition l_dayPosition = new FieldPosition(DateFormat.DATE_FIELD);
        p_dateFormat.format(l_now, new StringBuffer(), l_dayPosition);
        int	l_dayBegin = l_dayPosition.getBeginIndex();

        // "MM/dd/yyyy" gives month 0, day 3, year 6, so "MDY"; "dd.MM.yyyy" gives "DMY";
        // "yyyy-MM-dd" gives year 0, month 5, day 8, so "YMD". A field absent from the pattern
        // keeps begin index 0.
        if	(l_monthBegin	< l_yearBegin)	{
            if	(l_dayBegin	< l_monthBegin)
                l_return	= "DMY";
            else	if	(l_dayBegin	< l_yearBegin)
                l_return	= "MDY";
            else
                l_return	= "MYD";
        }else	{
            if	(l_yearBegin < l_dayBegin)	{
                if	(l_monthBegin	< l_dayBegin)
                l_return	= "YMD";
                else
                    l_return	= "YDM";
            }else
                l_return	= "DYM";
        }
        return l_return;
    }

    /**
     * This method returns  the random number (int) locally as a utility method
     */
    public static int  getRandom()  {
        return RandomUtil.getRandomInt();
    }

    /**
     * Return the base name of the given entry namespace name.
     * @param p_entryName Entry's namespace name
     * @return last part of the path of the namespace name, after the last slash.
     */
    public static String getBaseName(String p_entryName) {

        // A null name is only logged; the substring call below then throws NullPointerException.
        if ( p_entryName == null) {
            XSSLog.log(XSSLog.ERROR,"ServletUtil:445","getBaseName must never be called with null entry");
        }

        // With no slash the whole name is returned, and a trailing slash gives "": "/a/b" gives
        // "b", "/a/" gives "".
        return p_entryName.substring(p_entryName.lastIndexOf("/") + 1);
    }

    /**
     * This method will return the parent name of a given namespace name
     * @param p_entryName FullName of the entry from which to delete the "base name"
     * @return Conceptually the "parent" directory of entry name. Returns "" if root or "".       */
    public static String getParentFullName(String p_entryName) {
        // Root and "" have no parent and return ""; null throws NullPointerException here.
        if (p_entryName.equals("") || p_entryName.equals("/")) {
            return "";
        }

        // Any other name must be absolute.
        if (!p_entryName.startsWith("/")) {
            throw new IllegalArgumentException("ServletUtil:454 Path of entry name must start with '/', entry name is " + p_entryName);
        }

        // Cuts at the last slash: "/a/b" gives "/a", "/a/" gives "/a", and "/a" gives "", which is
        // turned into "/" below.
        String l_return =  p_entryName.substring(0,p_entryName.lastIndexOf("/"));

        if (l_return.equals("")) {
            return "/";
        }

        return l_return;
    }

    /**
     * This method will return the top level directory of a given namespace name
     * @param p_entryName FullName of the entry
     * @return the part of the entry name up to (not including) the second slash, or the whole name if there is none
     */
    public static String getTopLevelDirectory(String p_entryName) {
        // The search starts at index 1 to step over the leading slash: "/a/b/c" gives "/a", and
        // "/a" is returned whole.
        int l_slashIndex = p_entryName.indexOf('/',1);

        if (l_slashIndex == -1) {
            return p_entryName;
        }

        return p_entryName.substring(0,l_slashIndex);
    }


    /**
     * Splits the given entry name into its slash separated parts.
     *
     * @param p_entryName
     * @return String[]
     */
    public static String[] parseName(String p_entryName) {

        java.util.Vector	l_parsedName = new java.util.Vector();
        int l_end = 0;
        String	l_name = "";

        // The char at i is always skipped as a separator, so names are expected to start with '/'.
        // "/a/b" gives {"a","b"}, "/a/" gives {"a",""}, "/" gives {""} and "" gives an empty
        // array.
        for ( int i=0; p_entryName.length() > i; i = l_end) {

            l_end	= p_entryName.indexOf('/', i + 1);

            if ( l_end != -1	) {
                l_name = p_entryName.substring(i+1, l_end);
            }
            else	{
                l_name = p_entryName.substring(i+1);
                l_end  = p_entryName.length();
            }
            l_parsedName.addElement(l_name);
        }

        String	l_return[] = new String[l_parsedName.size()];
        for ( int k=0; k < l_return.length; k++)	{
            l_return[k] = (String)l_parsedName.elementAt(k);
        }
        return l_return;
    }


    /**
     * This method sorts the given string array
     * @param p_array[] String array that needs to be sorted
     */
    public static void stringQuickSort(String p_array[]) {
        // Sorts in place by String natural order, which compares UTF-16 code units, so upper case
        // sorts before lower case. Null elements throw NullPointerException.
        Arrays.sort(p_array);
    }

    /**
         * Strip a trailing slash from p_str
         */
        public static String stripTrailingSlash(String p_str)
        {
            // Null passes through. Only one trailing slash is removed, so "/" gives "" and "a//"
            // gives "a/".
            if(p_str == null)
                return null;

            if(p_str.endsWith("/"))
                p_str = p_str.substring(0, (p_str.length() - 1));

            return p_str;
        }

    public static String formatDateToISO8601(Date p_date) {
        // The calendar is seeded in GMT and then switched to the configured default zone, so the
        // fields read below are local to that zone.
        Calendar l_cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        l_cal.setTime(p_date);
        TimeZone l_timeZone = TimeZone.getTimeZone(Parameters.getDefaultTimezone());
        l_cal.setTimeZone(l_timeZone);

        StringBuffer l_return = new StringBuffer();

        // Output is year-month-dayThour:minute:second, with every part but the year padded to two
        // digits, e.g. hour 9 becomes "09".
        l_return.append(l_cal.get(Calendar.YEAR));
        l_return.append("-");
        int l_part = l_cal.get(Calendar.MONTH)+1;
        if( l_part < 10 ) {
            l_return.append("0");
        }
        l_return.append(l_part);
        l_return.append("-");
        l_part = l_cal.get(Calendar.DAY_OF_MONTH);
        if (l_part < 10) {
            l_return.append("0");
        }
        l_return.append(l_part);
        l_return.append("T");
        l_part = l_cal.get(Calendar.HOUR_OF_DAY);
        if (l_part < 10) {
            l_return.append("0");
        }
        l_return.append(l_part);
        l_return.append(":");
        l_part = l_cal.get(Calendar.MINUTE);
        if (l_part < 10) {
            l_return.append("0");
        }
        l_return.append(l_part);
        l_return.append(":");
        l_part = l_cal.get(Calendar.SECOND);
        if( l_part < 10 ) {
            l_return.append("0");
        }
        l_return.append(l_part);

        // The offset is taken for the given instant and written as two-digit hours and minutes,
        // and a zero offset is written "Z".
        int l_offsetMinutes = l_timeZone.getOffset(p_date.getTime())/(1000*60);
        int l_offsetHours = l_offsetMinutes/60;
        if( l_offsetMinutes == 0 ) {
            l_return.append("Z");
        } else {
            if (l_offsetMinutes > 0) {
                l_return.append("+");
            } else {
                l_return.append("-");
            }
            if( Math.abs(l_offsetHours) < 10 ) {
                l_return.append("0");
            }
            l_return.append(Math.abs(l_offsetHours));
            if( Math.abs(l_offsetMinutes) % 60 < 10 ) {
                l_return.append("0");
            }
            l_return.append(Math.abs(l_offsetMinutes) % 60);
        }

        return l_return.toString();
    }

    /**
     * Returns the unescaped value of the given query parameter
     *
     * @param  p_req HttpServletRequest holding query
     * @param p_parameter query parameter to get
     * @param  p_default Default return value if parameter isn't set
     */
    public static String getQueryParameter(HttpServletRequest p_req, String p_parameter, String p_default) {
        String param;
        String key;
        String value = null;

        // getQueryString returns the raw, still encoded query; with none, p_default is returned.
        String src = p_req.getQueryString();

        if (src == null) {
            return p_default;
        }

        // The first pair whose key matches p_parameter, ignoring case, wins. A pair without '='
        // has an empty value, so both "name" and "name=" return "" rather than p_default.
        while (src.length() > 0) {
            int separator = src.indexOf("&");

            if (separator == -1) {
                param = src;
                src = "";
            } else {
                param = src.substring(0,separator);
                src = src.substring(separator+1);
            }

            int equalsign = param.indexOf("=");

            if (equalsign == -1) {
                key = param;
                value = new String();
            } else {
                key = param.substring(0,equalsign);
                value = param.substring(equalsign+1);
            }

            if	(key.equalsIgnoreCase(p_parameter)) {
                // After decoding, each char is cut to its low byte and the bytes are read as
                // UTF-8.
                value = httpSafe2String(value);
                char[] l_chars = value.toCharArray();
                byte[] l_bytes = new byte[l_chars.length];
                for (int i = 0; i < l_chars.length; ++i) {
                    l_bytes[i] = (byte)l_chars[i];
                }

                try {
                    return new String(l_bytes, "UTF8");
                }catch (java.io.UnsupportedEncodingException l_uee) {
                    return p_default;
                }
            }
        }

        return p_default;
    }

    /**
     * This method returns a string that represents a common host name that can be
     * used to construct valid URLs for a specified virtual server.  If a
     * NetworkAddress name already matches that of the virtual server passed in, try
     * to return that match.
     */

    public static String getCommonHost(VirtualServer p_vs, BridelinServletContext p_context) throws BridelinException {
        URL l_url = null;

        // Addresses are looked up only when there is no context or p_vs names a different virtual
        // server. A null p_vs with a context uses the context's own server below. A null p_vs with
        // no context fails in the lookup and is reported as PlugInException.
        if (p_context == null || (p_vs != null && !p_context.getVirtualServer().getName().equals(p_vs.getName()))) {

            NetworkAddress l_na[] = null;
            try {
                l_na = p_vs.findAllNetworkAddresses();

                if (l_na != null && l_na.length > 0) {
                    // skip the addresses of protocol 2; protocol 1 is served over https
                    int i = 0;
                    while (i < l_na.length && l_na[i].getProtocol() == NetworkAddress.SMB_PROTOCOL) {
                        ++i;
                    }

                    // When every address was skipped or none exist, the context URL is used; with
                    // no context the method returns "".
                    if (i != l_na.length) {
                        l_url = new URL(l_na[i].getProtocol() == NetworkAddress.HTTPS_PROTOCOL ?"https":"http", l_na[i].getHost(), l_na[i].getPort(), "");
                    }
                }

                if(l_url == null && p_context != null ) {
                    l_url = new URL(p_context, "");

                }
            }catch(Exception l_e) {
                // Any failure in this branch, including URL construction, is wrapped in
                // PlugInException.
                throw new PlugInException("Error determining network address",l_e);
            }
        }
        else {
            try{
                l_url = new URL(p_context, "");
            }catch(java.net.MalformedURLException l_mue) {
                throw new PlugInException("Could not create URL", l_mue);
            }
        }

        return (l_url == null) ? "" : l_url.toString();

    }

    /**
     * removes duplicate strings from an array of strings
     *
     * @param p_array - array that might contain duplicate strings
     * @return a new array holding each distinct string once, or null if the argument is null
     */
    public static String[] removeDuplicates(String[] p_array) {
        // The input order is not kept, and a null element survives once. An empty array gives an
        // empty array.
        if (p_array == null) {
             return null;
        }
        HashSet l_set = new HashSet(p_array.length);
        for (int i=0;i < p_array.length;i++) {
            l_set.add(p_array[i]);
        }
        return (String[])l_set.toArray(new String[0]);
    }

    /**
     * Fallback mapping, used only when the servlet container has no type for the name. Keys are
     * lower case, and getMimeType lowercases the name before looking it up.
     */
    private static class MimeMap implements FileNameMap {
        private static Hashtable m_mimeTypes = new Hashtable(3);

        static {
            // add Office mime types that are commonly missing from user's mime configuration
            m_mimeTypes.put("doc","application/msword");
            m_mimeTypes.put("xls","application/vnd.ms-excel");
            m_mimeTypes.put("ppt","application/vnd.ms-powerpoint");
            m_mimeTypes.put("vsd","application/vnd.visio");
        }

        private static String getExtension(String p_fileName) {
            int l_length = p_fileName.length();
            // Text after the last '#' is ignored, so "notes.doc#p2" gives "doc". With no dot
            // before that point the result is null. A dot in a directory name gives a value like
            // "d/file", which is not in the map, so the lookup returns null.
            int l_end = p_fileName.lastIndexOf('#');
            if (l_end == -1) {
                l_end = l_length;
            }
            int l_dot = p_fileName.lastIndexOf('.',l_end);
            if (l_dot != -1) {
                return p_fileName.substring(l_dot + 1,l_end);
            }
            return null;
        }

        public String getContentTypeFor(String p_fileName) {
            String l_extension = getExtension(p_fileName);
            return (String)(l_extension == null ? null : m_mimeTypes.get(l_extension));
        }
    }

    private static MimeMap m_mimeMap = new MimeMap();

    /**
     * This method returns the mime type of the specified path name
     *
     * @param p_context - the servlet context that the servlet is running within
     * @param p_fileName - the path of the file
     * @return The mime type (e.g.  "text/html") or null if it cannot be determined
     */
    public static String getMimeType(ServletContext p_context,String p_fileName) {
        if (p_fileName == null) {
            return null;
        }

        // The whole name is lowercased before both the container lookup and the fallback, so
        // "REPORT.DOC" matches "doc".
        p_fileName = p_fileName.toLowerCase();

        String l_mime = p_context.getMimeType(p_fileName);
        // An empty type from the container is treated like no type.
        if (l_mime == null || l_mime.length() == 0) {
            l_mime = m_mimeMap.getContentTypeFor(p_fileName);
        }

        return l_mime;
    }

    /**
     * This method determines if the user agent is compatible with
     * web folders
     *
     * @param HttpServletRequest - the request object
     * @return true if the user agent is compatible with web folders
     */
    public static boolean isWebFolderCompatible(HttpServletRequest p_req) {
        String l_userAgent = p_req.getHeader("user-agent");
        int l_ieMajorVersion = 0;
        boolean l_isWebFolderCompat = false;

        // True only when the header contains both "MSIE" and "Windows" and the parsed version is 5
        // or more.
        if (l_userAgent != null) {
            int l_msieIndex = l_userAgent.indexOf("MSIE");
            //Parsing a user agent string of MSIE 4 (Windows NT)
            // 0123456789
            if (l_msieIndex != -1) {
                if(l_userAgent.indexOf("Windows") != -1){


                    try{
                        // Reads the digits starting five places after "MSIE", as in "MSIE 6.0"
                        // giving 6. A non-digit, or a header ending there, throws and counts as 0.
                        int l_versionEnd = l_msieIndex+5;
                        while (l_versionEnd < l_userAgent.length() && Character.isDigit(l_userAgent.charAt(l_versionEnd))) {
                            l_versionEnd++;
                        }
                        l_ieMajorVersion = Integer.parseInt(l_userAgent.substring(l_msieIndex+5,l_versionEnd));
                    }
                    catch(Exception l_e){
                        //Unable to parse the IE major version. Indicating that this is a non IE client.
                        l_ieMajorVersion = 0;
                    }
                    if (l_ieMajorVersion >= 5) {
                        l_isWebFolderCompat = true;
                    }
                }
            }
        }

        return l_isWebFolderCompat;
    }


    /**
     * This method adds a cookie to the HttpServletResponse and catches any
     * IllegalArgumentExceptions which result when invalid characters are in the cookie.
     *
     * @param HttpServletResponse - the response object to add the cookie to
     * @param Cookie - the cookie
     */
    public static void addCookie(HttpServletResponse p_res, Cookie p_cookie) {
        try{
            // An IllegalArgumentException from the container is logged and swallowed. The cookie
            // is then not added, and the caller is not told.
            p_res.addCookie(p_cookie);
        } catch (java.lang.IllegalArgumentException l_iae) {
            XSSLog.log(XSSLog.BRIDELIN_SESSION_ERROR,"ServletUtil:689","Illegal Argument Exception setting session cookie '" + p_cookie.getName() + "'");
        }
    }


    /**
     * returns the new value to be assigned to a property based on a parameter value of the HTTP request
     *
     * @param p_req the request object
     * @param p_entry the entry related to the HTTP request
     * @param p_paramPostedName the name of the parameter
     * @param p_paramDefaultValue the default value
     * @param p_paramToPropValueMap mapping between request parameter and unchanged property
     * @param p_propNamespace the namespace of the property whose value is associated with the parameter
     * @param p_propName the local name of the property whose value is associated with the parameter
     * @param boolean p_noException
     * @return the property value to set, unless an exception is raised
     * @exception a ParameterValueUnchangedException is raised if the property value should not be changed
     * @exception a ModificationCollisionException is raised if a collision is detected
     * @exception a StorageServerException is raised if an error occurs
     */
    public static String computeParamValue(HttpServletRequest p_req, FileSystemEntry p_entry,
                                    String p_paramPostedName, String p_paramDefaultValue,
                                     Hashtable p_paramToPropValueMap, String p_propNamespace, String p_propName, boolean p_noException)
    throws ParameterValueUnchangedException, ModificationCollisionException, StorageServerException {
        // Behaves exactly as computeParameterValue, which it calls with the same arguments.
        return computeParameterValue(p_req, p_entry, p_paramPostedName, p_paramDefaultValue, p_paramToPropValueMap, p_propNamespace, p_propName, p_noException);
    }

    /**
     * returns the new value to be assigned to a property based on a parameter value of the HTTP request
     *
     * @param p_req the request object
     * @param p_entry the entry related to the HTTP request
     * @param p_paramPostedName the name of the parameter
     * @param p_paramDefaultValue the default value
     * @param p_paramToPropValueMap mapping between request parameter and unchanged property
     * @param p_propNamespace the namespace of the property whose value is associated with the parameter
     * @param p_propName the local name of the property whose value is associated with the parameter
     * @param boolean p_noException
     * @return the property value to set, unless an exception is raised
     * @exception a ParameterValueUnchangedException is raised if the property value should not be changed
     * @exception a ModificationCollisionException is raised if a collision is detected
     * @exception a StorageServerException is raised if an error occurs
     */
    public static String computeParameterValue(HttpServletRequest p_req, FileSystemEntry p_entry,
                                    String p_paramPostedName, String p_paramDefaultValue,
                                     Hashtable p_paramToPropValueMap, String p_propNamespace, String p_propName, boolean p_noException)
        throws ParameterValueUnchangedException, ModificationCollisionException, StorageServerException {
        // Property lookup failures are rethrown as StorageServerException carrying this entry's
        // context.
        Context l_context = p_entry.getContext();

        // get the current property value of the entry
        Property l_currentProp = null;
        try {
            l_currentProp = p_entry.findExistingProperty(p_propNamespace, p_propName);
        }
        catch (InvalidRequestException l_ire) {
            throw new StorageServerException("ServletUtil:957", l_ire, l_context);
        }
        catch (BridelinException l_xe) {

            throw new StorageServerException("ServletUtil:959", l_xe, l_context);
        }

        // get the parameter posted value from the request
        String l_paramPostedValue = getStringParameter(p_req,  p_paramPostedName, null);

        // a missing parameter means unchanged
        if (l_paramPostedValue == null) {
            // A missing parameter throws even when p_noException is true. An unknown value below
            // likewise throws IllegalArgumentException regardless of it.
            throw new ParameterValueUnchangedException();
        }

        // parameter value is not included in the map between HTML parameter values and associated property values; throw exception
        if (! p_paramToPropValueMap.containsKey(l_paramPostedValue)) {
            // The map's keys are the posted values, and its values are the property values they
            // stand for.
            throw new IllegalArgumentException();
        }

        // In the first case below, an unset property with the default posted needs no change. The
        // default is compared with the posted request value, not with the mapped property value.
        String p_propOriginalValue = (l_currentProp == null) ? null : l_currentProp.getValue();

        // boolean indicating whatever property value is to be changed
        boolean l_needsChange = false;

        // Case 1: the property is not set when the parameter is posted and is equal to the default value
        if ((l_currentProp == null) && l_paramPostedValue.equals(p_paramDefaultValue)) {
            // no change is needed and the property will remain unset
            l_needsChange = false;
        } else {
            // the initial property value (or null) when the parameter was posted
            String l_original = (p_propOriginalValue == null)
                ? null
                : p_propOriginalValue;
            // the current property value (or null) in the object store
            String l_current =
                (l_currentProp == null) ? null : l_currentProp.getValue();
            // the value to which the property need be set
            String l_posted = (String) p_paramToPropValueMap.get(l_paramPostedValue);

            // Case 2: the new value equals the value in the object store
            if (l_posted.equals(l_current)) {
                // a change is not required
                l_needsChange = false;
            } else {
                // Case 3: the original and new values are the same, but they do not equal
                //         the value in the object store
                if (l_posted.equals(l_original)) {
                    // a change is not required (i.e. no-op) and the property need not be set
                    // even if it is not already so...
                    // we choose to raise an exception basically because the user sees no
                    // point in submitting the form, is this really a user error case? we
                    // may want to disable no-op changes when the form is posted (if this can
                    // be done, we need know if a change is required since this code
                    // is also used before for both showing and processing a form)
                    l_needsChange = false;
                } else {
                    // Case 4: the value in the object store is equal to the value the
                    //         property had when the user read the form
                    if ((l_current == null) && (l_current == l_original)) {
                        // the property was not set and remains not set
                        l_needsChange = true;
                    } else if ((l_current != null)
                        && l_current.equals(l_original)) {
                        // the property was set and remains set to the same value
                        l_needsChange = true;
                    } else {
                        // Case 5: the property was changed to the value posted after
                        //         the user read the form
                        // the value in the object store is not equal to the value when the user
                        // read the form, and not the same as the one the user wants to set
                        throw new ModificationCollisionException("collision setting property value", l_context);
                    }
                }
            }
        }

        // if the property need not be changed, we don't change it; we raise an exception
        // to provide a hint to the caller his change could not be applied (though silently)
        if (!l_needsChange) {
            // With p_noException true, an unneeded change is not reported, and the posted value is
            // returned as if a change were needed.
            if (!p_noException)
                throw new ParameterValueUnchangedException();
        }

        // Returns the posted request value, that is the map key, not the mapped property value.
        return l_paramPostedValue;
    }

    private ServletUtil() {; // not to be instantiated.
    }
    /**
     * The Class RCS version Id
     */
    private static final String RCSVersion =
		ClassVersionCache.addClass(
			"$Header: /usr/cvs/wfs42/com/bridelin/util/api/ServletUtil.java,v 42.12 2004/08/04 21:29:06 devuser Exp $");

}
