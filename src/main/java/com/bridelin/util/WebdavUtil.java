package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.Xml;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.fileSystem.properties.PropertyImpl;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;
import com.bridelin.webdav.WebdavNullResource;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.WebdavLogic;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * WebDAV helpers: namespace prefixes and declarations, hrefs, property values, HTTP dates,
 * headers (Depth, Timeout, Lock-Token) and the servlet prefixes of request URIs.
 */
public class WebdavUtil
{
    private static final String HREF_START = "<D:href>";
    private static final String HREF_END = "</D:href>";

    private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String SOAP_ENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";

    /** the XSI and XS prefixes as PropfindResponse declares them on its root */
    private static final String XSI_DECLARATIONS = " xmlns:XSI=\"" + XSI_NS + "\" xmlns:XS=\"" + XS_NS + "\"";

    private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    private WebdavUtil() {}

    /*-------------------------------------------------------------------------------------*/
    /* namespaces and elements                                                             */
    /*-------------------------------------------------------------------------------------*/

    /**
     * The prefix of the namespace, with its colon: "D:" for DAV:, "" for the empty namespace,
     * "XS:", "XSI:", "SOAP-ENC:" for the schema namespaces, "XA:" for the ACL namespace, else "ns&lt;ID&gt;:".
     */
    public static String getNamespacePrefix(Namespace p_namespace)
    {
        String l_prefix = prefixName(p_namespace);
        return l_prefix.length() == 0 ? "" : l_prefix + ":";
    }

    /**
     * The declaration of the namespace's prefix, e.g. xmlns:D="DAV:".
     */
    public static String getNamespaceDeclaration(Namespace p_namespace)
    {
        String l_prefix = prefixName(p_namespace);
        return (l_prefix.length() == 0 ? "xmlns" : "xmlns:" + l_prefix) + "=\"" + escapeXmlCharacters(p_namespace.getName()) + "\"";
    }

    private static String prefixName(Namespace p_namespace)
    {
        String l_name = p_namespace.getName();
        if (l_name.equals("DAV:"))
            return "D";
        if (l_name.length() == 0)
            return "";
        if (l_name.equals(XS_NS))
            return "XS";
        if (l_name.equals(XSI_NS))
            return "XSI";
        if (l_name.equals(SOAP_ENC_NS))
            return "SOAP-ENC";
        if (l_name.equals(WebdavLogic.WFS_ACLNS))
            return "XA";
        return "ns" + p_namespace.getID();
    }

    /**
     * An empty element for the property, declaring its namespace unless it is DAV: or empty.
     */
    public static String getPropElementEmpty(PropertyID p_propID)
    {
        Namespace l_ns = p_propID.getNamespace();
        StringBuffer l_buf = new StringBuffer("<");
        l_buf.append(getNamespacePrefix(l_ns)).append(Xml.escapeStringForXmlElementName(p_propID.getPropertyName()));
        if (!l_ns.getName().equals("DAV:") && l_ns.getName().length() > 0)
            l_buf.append(' ').append(getNamespaceDeclaration(l_ns));
        return l_buf.append("/>").toString();
    }

    /**
     * Prints the property as an element with its value, declaring the namespaces that are not in
     * scope and giving its datatype.
     */
    public static void printPropfindValue(PropertyImpl p_prop, PrintWriter p_out, boolean p_msDatatypes, HashSet p_namespacesInScope)
        throws InternalException, StorageServerException
    {
        PropertyID l_id = ((com.bridelin.fileSystem.properties.PropertyDefinitionImpl) p_prop.getPropertyDefinition()).getPropertyID();
        Namespace l_ns = l_id.getNamespace();
        String l_element = getNamespacePrefix(l_ns) + Xml.escapeStringForXmlElementName(l_id.getPropertyName());
        p_out.print('<');
        p_out.print(l_element);
        if (!l_ns.getName().equals("DAV:") && (p_namespacesInScope == null || !p_namespacesInScope.contains(l_ns)))
        {
            p_out.print(' ');
            p_out.print(getNamespaceDeclaration(l_ns));
        }
        HashSet l_valueNamespaces = p_prop.getPropertyValueNamespaces();
        if (l_valueNamespaces != null)
        {
            for (Iterator l_it = l_valueNamespaces.iterator(); l_it.hasNext();)
            {
                Namespace l_vns = (Namespace) l_it.next();
                if (!l_vns.equals(l_ns) && !l_vns.getName().equals("DAV:")
                    && (p_namespacesInScope == null || !p_namespacesInScope.contains(l_vns)))
                {
                    p_out.print(' ');
                    p_out.print(getNamespaceDeclaration(l_vns));
                }
            }
        }
        try
        {
            p_out.print(getDatatypeForWebdav(p_prop, p_msDatatypes));
        }
        catch (StorageServerException l_sse)
        {
            throw l_sse;
        }
        catch (BridelinException l_be)
        {
            throw new InternalException("WebdavUtil:10", l_be);
        }
        String l_lang = p_prop.getValueLang();
        if (l_lang != null && l_lang.length() > 0)
        {
            p_out.print(" xml:lang=\"");
            p_out.print(escapeXmlCharacters(l_lang));
            p_out.print('"');
        }
        String l_value = getValueForXML(p_prop);
        if (l_value == null || l_value.length() == 0)
        {
            p_out.print("/>");
        }
        else
        {
            p_out.print('>');
            p_out.print(l_value);
            p_out.print("</");
            p_out.print(l_element);
            p_out.print('>');
        }
    }

    /**
     * The datatype attributes of the property: the Microsoft form (" b:dt=...", prefix b declared
     * by the caller) or the XML Schema form (" XSI:type=...", declared here). Strings and XML
     * values have none.
     */
    public static String getDatatypeForWebdav(PropertyImpl p_prop, boolean p_msDatatypes) throws BridelinException
    {
        int l_type = p_prop.getPropertyDefinition().getDatatype();
        if (p_msDatatypes)
        {
            switch (l_type)
            {
                case PropertyDefinition.DATATYPE_LONG:
                    return " b:dt=\"int\"";
                case PropertyDefinition.DATATYPE_BOOLEAN:
                    return " b:dt=\"boolean\"";
                case PropertyDefinition.DATATYPE_TIMESTAMP:
                    return "getlastmodified".equals(p_prop.getName()) ? " b:dt=\"dateTime.rfc1123\"" : " b:dt=\"dateTime.tz\"";
                default:
                    return "";
            }
        }
        switch (l_type)
        {
            case PropertyDefinition.DATATYPE_LONG:
                return XSI_DECLARATIONS + " XSI:type=\"XS:long\"";
            case PropertyDefinition.DATATYPE_BOOLEAN:
                return XSI_DECLARATIONS + " XSI:type=\"XS:boolean\"";
            case PropertyDefinition.DATATYPE_TIMESTAMP:
                return XSI_DECLARATIONS + " XSI:type=\"XS:dateTime\"";
            case PropertyDefinition.DATATYPE_STRING_ARRAY:
            case PropertyDefinition.DATATYPE_LONG_ARRAY:
            case PropertyDefinition.DATATYPE_TIMESTAMP_ARRAY:
            case PropertyDefinition.DATATYPE_BOOLEAN_ARRAY:
            case PropertyDefinition.DATATYPE_SHORT_STRING_ARRAY:
                return XSI_DECLARATIONS + " xmlns:SOAP-ENC=\"" + SOAP_ENC_NS + "\" XSI:type=\"SOAP-ENC:Array\"";
            default:
                return "";
        }
    }

    /**
     * The value as it goes into XML: XML values as they are, all others escaped.
     */
    public static String getValueForXML(PropertyImpl p_prop)
    {
        String l_value = p_prop.getValue();
        if (l_value == null)
            return "";
        if (p_prop.getPropertyDefinition().getDatatype() == com.bridelin.fileSystem.properties.PropertyDefinitionImpl.DATATYPE_XML)
            return l_value;
        return escapeXmlCharacters(l_value);
    }

    /**
     * Escapes &amp; &lt; &gt; " and '.
     */
    public static String escapeXmlCharacters(String p_string)
    {
        if (p_string == null)
            return null;
        StringBuffer l_buf = null;
        for (int i = 0; i < p_string.length(); i++)
        {
            char l_c = p_string.charAt(i);
            String l_rep = null;
            switch (l_c)
            {
                case '&': l_rep = "&amp;"; break;
                case '<': l_rep = "&lt;"; break;
                case '>': l_rep = "&gt;"; break;
                case '"': l_rep = "&quot;"; break;
                case '\'': l_rep = "&apos;"; break;
                default: break;
            }
            if (l_rep != null && l_buf == null)
            {
                l_buf = new StringBuffer(p_string.length() + 16);
                l_buf.append(p_string, 0, i);
            }
            if (l_buf != null)
            {
                if (l_rep != null)
                    l_buf.append(l_rep);
                else
                    l_buf.append(l_c);
            }
        }
        return l_buf == null ? p_string : l_buf.toString();
    }

    /**
     * A PrintWriter writing UTF-8 to the stream (in practice an in-memory buffer). Every write
     * reaches the stream at once: callers hand the stream's bytes on without flushing the writer.
     */
    public static PrintWriter getBufferedPrintWriter(OutputStream p_out) throws InternalException
    {
        try
        {
            return new PrintWriter(new OutputStreamWriter(p_out, "UTF-8"), true)
            {
                public void write(int p_c)
                {
                    super.write(p_c);
                    flush();
                }

                public void write(char[] p_buf, int p_off, int p_len)
                {
                    super.write(p_buf, p_off, p_len);
                    flush();
                }

                public void write(String p_s, int p_off, int p_len)
                {
                    super.write(p_s, p_off, p_len);
                    flush();
                }
            };
        }
        catch (UnsupportedEncodingException l_uee)
        {
            throw new InternalException("WebdavUtil:20", l_uee);
        }
    }

    /*-------------------------------------------------------------------------------------*/
    /* hrefs                                                                               */
    /*-------------------------------------------------------------------------------------*/

    /**
     * &lt;D:href&gt; of an (already HTTP-safe) URL.
     */
    public static String getHrefElementForUrl(String p_url)
    {
        return HREF_START + escapeXmlCharacters(p_url) + HREF_END;
    }

    /**
     * &lt;D:href&gt; of a path below the WebDAV servlet, as a full URL for the request of the
     * context (a path alone when the context has no request).
     */
    public static String getHrefElement(String p_path, Context p_context) throws StorageServerException
    {
        String l_path = p_path == null ? "" : p_path;
        StringBuffer l_safe = new StringBuffer();
        StringTokenizer l_st = new StringTokenizer(l_path, "/", true);
        while (l_st.hasMoreTokens())
        {
            String l_token = l_st.nextToken();
            l_safe.append(l_token.equals("/") ? l_token : ServletUtil.string2HttpSafe(l_token));
        }
        String l_prefix = Parameters.getWebdavServletOutPrefix();
        if (l_prefix.endsWith("/"))
            l_prefix = l_prefix.substring(0, l_prefix.length() - 1);
        String l_full = l_prefix + (l_safe.length() > 0 && l_safe.charAt(0) == '/' ? "" : "/") + l_safe;
        if (p_context instanceof BridelinServletContext && ((BridelinServletContext) p_context).getHttpServletRequest() != null)
        {
            try
            {
                l_full = new URL((BridelinServletContext) p_context, l_full).toString();
            }
            catch (MalformedURLException l_mue)
            {
                throw new StorageServerException("WebdavUtil:30", l_mue, p_context);
            }
        }
        return getHrefElementForUrl(l_full);
    }

    /**
     * &lt;D:href&gt; of a version: of the version itself, or of the latest version of a file.
     */
    public static String getVersionHrefElement(WebdavResource p_resource) throws StorageServerException
    {
        FileResource l_file = (FileResource) p_resource;
        int l_number = p_resource instanceof Version ? ((Version) p_resource).getVersionNumber() : l_file.getLatestVersion();
        return getHrefElement(Version.getConstructedVersionPath((com.bridelin.storageServer.api.FileSystemFile) p_resource.getEntry(), l_number),
                              p_resource.getContext());
    }

    /*-------------------------------------------------------------------------------------*/
    /* methods and headers                                                                 */
    /*-------------------------------------------------------------------------------------*/

    /**
     * The HTTP methods the resource allows.
     */
    public static Vector allowableMethods(WebdavResource p_resource) throws BridelinException
    {
        Vector l_methods = new Vector();
        add(l_methods, "OPTIONS");
        if (p_resource instanceof WebdavNullResource || p_resource instanceof NoBridelinResource)
        {
            add(l_methods, "PUT, MKCOL, LOCK, UNLOCK");
            return l_methods;
        }
        if (p_resource instanceof VHR)
        {
            add(l_methods, "PROPFIND, REPORT, DELETE");
            return l_methods;
        }
        if (p_resource instanceof Version)
        {
            add(l_methods, "GET, HEAD, PROPFIND, PROPPATCH, DELETE");
            return l_methods;
        }
        add(l_methods, "GET, HEAD, POST, DELETE, PROPFIND, PROPPATCH, COPY, MOVE, LOCK, UNLOCK, ACL, MKTICKET, DELTICKET");
        if (p_resource instanceof Collection)
        {
            add(l_methods, "SEARCH");
        }
        else if (p_resource instanceof FileResource)
        {
            FileResource l_file = (FileResource) p_resource;
            add(l_methods, "PUT, REPORT");
            if (p_resource instanceof com.bridelin.webdav.VCR)
            {
                add(l_methods, l_file.isCheckedOut() ? "CHECKIN, UNCHECKOUT" : "CHECKOUT");
            }
            else
            {
                add(l_methods, "VERSION-CONTROL");
            }
        }
        return l_methods;
    }

    private static void add(Vector p_methods, String p_list)
    {
        StringTokenizer l_st = new StringTokenizer(p_list, ", ");
        while (l_st.hasMoreTokens())
            p_methods.add(l_st.nextToken());
    }

    /**
     * Depth header: "0" gives 0, "1" 1, "infinity" 2.
     */
    public static int getDepthCode(String p_depth) throws InternalException
    {
        String l_depth = p_depth == null ? "" : p_depth.trim();
        if (l_depth.equals("0"))
            return 0;
        if (l_depth.equals("1"))
            return 1;
        if (l_depth.equalsIgnoreCase("infinity"))
            return 2;
        throw new InternalException("WebdavUtil:40 Invalid depth '" + p_depth + "'");
    }

    /**
     * Seconds of a Timeout header ("Second-n" or "Infinite", the first usable one of a list),
     * kept within p_min and p_max; p_max when there is no header or it says Infinite.
     *
     * @throws NumberFormatException if the header holds no usable value
     */
    public static int parseTimeoutHeader(String p_header, int p_min, int p_max)
    {
        if (p_header == null || p_header.trim().length() == 0)
            return p_max;
        StringTokenizer l_st = new StringTokenizer(p_header, ",");
        while (l_st.hasMoreTokens())
        {
            String l_token = l_st.nextToken().trim();
            if (l_token.equalsIgnoreCase("Infinite"))
                return p_max;
            if (l_token.regionMatches(true, 0, "Second-", 0, 7))
            {
                try
                {
                    long l_seconds = Long.parseLong(l_token.substring(7).trim());
                    return (int) Math.max(p_min, Math.min(p_max, l_seconds));
                }
                catch (NumberFormatException l_nfe)
                {
                    // try the next one
                }
            }
        }
        throw new NumberFormatException("WebdavUtil:50 Invalid timeout '" + p_header + "'");
    }

    /**
     * The lock ID of a Lock-Token header or If-header token ("&lt;opaquelocktoken:ID&gt;"), null if
     * there is none or it is not one of this server's tokens.
     */
    public static String parseLockToken(String p_header)
    {
        if (p_header == null)
            return null;
        String l_header = p_header.trim();
        int l_start = l_header.indexOf('<');
        int l_end = l_header.lastIndexOf('>');
        if (l_start < 0 || l_end <= l_start)
            return null;
        String l_token = l_header.substring(l_start + 1, l_end).trim();
        // only tokens this server made ("opaquelocktoken:<lock ID>") are known; the lock ID is returned
        if (!l_token.startsWith(OPAQUE_LOCK_TOKEN) || l_token.length() == OPAQUE_LOCK_TOKEN.length())
            return null;
        return l_token.substring(OPAQUE_LOCK_TOKEN.length());
    }

    private static final String OPAQUE_LOCK_TOKEN = "opaquelocktoken:";

    public static String getScheme(HttpServletRequest p_req)
    {
        return (p_req.isSecure() || "https".equalsIgnoreCase(p_req.getScheme())) ? "https" : "http";
    }

    /**
     * The path of the URI below the WebDAV servlet's in-prefix.
     */
    public static String stripWebdavInPrefixFromURI(String p_URI) throws ParseException
    {
        return stripPrefix(p_URI, Parameters.getWebdavServletInPrefix());
    }

    /**
     * The path of the URI below the WebDAV servlet's out-prefix.
     */
    public static String stripWebdavOutPrefixFromURI(String p_URI) throws ParseException
    {
        return stripPrefix(p_URI, Parameters.getWebdavServletOutPrefix());
    }

    private static String stripPrefix(String p_URI, String p_prefix) throws ParseException
    {
        String l_prefix = p_prefix.endsWith("/") ? p_prefix.substring(0, p_prefix.length() - 1) : p_prefix;
        if (p_URI == null || !p_URI.startsWith(l_prefix)
            || (p_URI.length() > l_prefix.length() && p_URI.charAt(l_prefix.length()) != '/'))
        {
            throw new ParseException("WebdavUtil:60 - Invalid URI (" + p_URI + ") - doesn't match prefix (" + p_prefix + ")", 0);
        }
        String l_path = p_URI.substring(l_prefix.length());
        if (l_path.length() == 0)
            l_path = "/";
        if (ServerGroup.getCurrentServerGroup().isDecodeURLs())
            return ServletUtil.httpSafe2String(l_path);
        return l_path;
    }

    /*-------------------------------------------------------------------------------------*/
    /* dates                                                                               */
    /*-------------------------------------------------------------------------------------*/

    /**
     * RFC 1123 date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    public static String formatHTTPDate(Date p_date)
    {
        SimpleDateFormat l_format = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        l_format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return l_format.format(p_date);
    }

    /**
     * RFC 1123 form of a date given as a JDBC timestamp ("yyyy-mm-dd hh:mm:ss") or in ISO 8601.
     */
    public static String formatHTTPDate(String p_date)
    {
        Date l_date;
        try
        {
            l_date = Timestamp.valueOf(p_date.trim());
        }
        catch (IllegalArgumentException l_iae)
        {
            l_date = convertISO8601ToTimeStamp(p_date);
        }
        return formatHTTPDate(l_date);
    }

    /**
     * Parses an ISO 8601 date and time ("2004-05-25T22:07:56Z", with or without fraction and
     * offset; no offset means GMT) or a date alone.
     *
     * @throws NumberFormatException if it is not such a date
     */
    public static Timestamp convertISO8601ToTimeStamp(String p_date)
    {
        String l_date = p_date == null ? "" : p_date.trim();
        try
        {
            if (l_date.length() <= 10)
                return new Timestamp(LocalDate.parse(l_date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            try
            {
                return Timestamp.from(OffsetDateTime.parse(l_date).toInstant());
            }
            catch (DateTimeParseException l_e)
            {
                return Timestamp.from(LocalDateTime.parse(l_date).toInstant(ZoneOffset.UTC));
            }
        }
        catch (DateTimeParseException l_dtpe)
        {
            throw new NumberFormatException("WebdavUtil:70 Invalid ISO 8601 date '" + p_date + "'");
        }
    }

    /**
     * Parses an HTTP date (RFC 1123, RFC 850 or asctime form).
     *
     * @throws IllegalArgumentException if it is none of them
     */
    public static Date convertToHTTPDateTimeStamp(String p_date)
    {
        String[] l_patterns = {HTTP_DATE_FORMAT, "EEEE, dd-MMM-yy HH:mm:ss 'GMT'", "EEE MMM d HH:mm:ss yyyy"};
        for (int i = 0; p_date != null && i < l_patterns.length; i++)
        {
            SimpleDateFormat l_format = new SimpleDateFormat(l_patterns[i], Locale.US);
            l_format.setTimeZone(TimeZone.getTimeZone("GMT"));
            l_format.setLenient(false);
            try
            {
                return l_format.parse(p_date.trim());
            }
            catch (ParseException l_pe)
            {
                // next form
            }
        }
        throw new IllegalArgumentException("WebdavUtil:80 Invalid HTTP date '" + p_date + "'");
    }
}
