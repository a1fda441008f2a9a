package com.bridelin.security;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.IfHeaderToken;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is responsible for handling the If-Match, If-None-Match, If-Modified-Since,
 * If-Unmodified-Since and if-range headers, also the WebDAV If header.  It does this by
 * parsing the headers in the constructor and providing validation methods to be used
 * depending on the needs of each different method.
 */
public class IfHeaderValidator {

	private final static long DEFAULT_LONG_VALUE = -1;  // sentinel value used to indicate if-modified-since or if-unmodified-since header wasn't sent.

	private final static String IF_MODIFIED_SINCE = "If-Modified-Since";

	private final static String IF_UNMODIFIED_SINCE = "If-Unmodified-Since";

	private final static String IF_MATCH = "If-Match";

	private final static String IF_NONE_MATCH = "If-None-Match";

	private final static String IF_RANGE = "If-Range";

	private final static String IF = "If";

	private Hashtable m_ifHeader;

	/**
	 * constructor
	 * @param  p_context  The context associated with this request.
	 */
	public IfHeaderValidator(HTTPContextImpl p_context)throws InvalidRequestException
	{
		m_ifHeader = parseIfHeader(p_context);

		m_ifModifiedSince = parseIfModifiedSinceHeader(p_context);

		m_ifUnmodifiedSince = parseIfUnmodifiedSinceHeader(p_context);

		m_matchList = parseIfMatchHeader(p_context);

		m_unmatchList = parseIfNoneMatchHeader(p_context);

		Object l_ifRange = parseIfRangeHeader(p_context);
		// A Long means the header parsed as a date. Otherwise the value is the unquoted etag, or
		// null when the header was absent. Only one of m_ifRangeLong and m_ifRange ever leaves its
		// default.
		if(l_ifRange instanceof Long)
			m_ifRangeLong = ((Long)l_ifRange).longValue();
		else
			m_ifRange = (String)l_ifRange;//null if the header is absent

		// only one of m_unmatchList and m_matchList can be a non-empty vector, both may be empty because
		// the header may be simply absent.
		if(!m_unmatchList.isEmpty()&&!m_matchList.isEmpty())
		{
			throw new InvalidRequestException("IfHeaderValidator:89 - Only one of 'If-Match' and 'If-None-Match' headers are allowed, not both",p_context);
		}

		// if-unmodified-since cannot be combined with if-modified-since or if-none-match.
		if((m_ifUnmodifiedSince != DEFAULT_LONG_VALUE)&&((m_ifModifiedSince != DEFAULT_LONG_VALUE) || (!m_unmatchList.isEmpty())))
		{
			throw new InvalidRequestException("IfHeaderValidator:96 - If-Unmodified-Since header "
			+ "cannot be in same request with If-Modified-Since or If-None-Match.",p_context);
		}

		// m_context is set only after every check passes. The parse methods above take p_context
		// directly instead.
		m_context = p_context;
	}

	/**
	 * remove the lock token specified from the internal representation of the if header
	 * so it won't get checked.
	 */
	public void removeLockToken(String p_lockToken)
	{
		Iterator l_itr = m_ifHeader.values().iterator();
		Vector l_ifList = null;
		while(l_itr.hasNext())//cycle through the hashtable of if-header lists by resource.
		{
			l_ifList = (Vector)l_itr.next();
			if(l_ifList==null)
				continue;

			Vector l_andList = null;
			IfHeaderToken l_token = null;

			for(int i=0;i<l_ifList.size();i++)//cycle through all the if list OR'ed lists
			{
				l_andList = (Vector)l_ifList.elementAt(i);
				if(l_andList==null)
					continue;
				for(int j=0;j<l_andList.size();j++)
				{
					l_token = (IfHeaderToken)l_andList.elementAt(j);
					if(l_token == null)
						continue;
					// Matching ignores case. Tokens are removed only from AND lists; the enclosing
					// lists and the hashtable keys stay in place.
					if(l_token.getTokenValue().equalsIgnoreCase(p_lockToken))
					{
						l_andList.remove(j);
					}
				}
			}
		}
	}

	/**
	 * Check the validity of the untagged if header list against the entry specified.
	 * @param  p_entry  The entry to check against the If header ANDlist.
	 * @return true if the if header conditions are met.
	 */
	public boolean checkConditionsForEntry(DirectoryEntry p_entry)throws StorageServerException
	{
		// Only the untagged list is tested here. A header made of tagged lists returns true.
		Vector l_untaggedList = (Vector)m_ifHeader.get("*");
		if(l_untaggedList  == null)
			return true;  // no if list to match against the entry.

		boolean l_result = testIfExpression(l_untaggedList,p_entry);

		if((l_result==false) && XSSLog.m_bWebDavTrace)
			XSSLog.log(XSSLog.WEBDAV_TRACE, "IfHeaderValidator:95","Conditions failed");

		return l_result;
	}

	/**
	 * Check if the p_entry has one of the lock tokens provided in the If Header
	 * @param p_entry  The entry to check for lock tokens from the If Header ANDlist.
	 */
	public boolean isLockTokenProvided(FileSystemEntry p_entry)throws StorageServerException, InvalidRequestException
	{
		// An empty If header means no lock token was supplied.
		if (m_ifHeader == null || m_ifHeader.isEmpty())
			return false;	

		String l_userPrincipalID = p_entry.getContext().getContextUser().getPrincipalID();

		Enumeration l_ifLists = m_ifHeader.elements();

		while (l_ifLists.hasMoreElements())
		{
			Vector l_tokenClauseList = (Vector)l_ifLists.nextElement();

			if (l_tokenClauseList == null)
				return false;

			for (int i=0; i<l_tokenClauseList.size(); i++)
			{
				Vector l_ands = (Vector)l_tokenClauseList.elementAt(i);
				// p_entry is cast to DirectoryEntry, so callers must pass one. The search stops at
				// the first AND list that has an owned lock token.
				boolean l_lockTokenFound = findTokenInAnds(l_ands, (DirectoryEntry)p_entry, l_userPrincipalID);
				if (l_lockTokenFound)
					return true;
			}
		}

		return false;

	}

	/**
	 * Check the entire if header stored in this object against the
	 * available entries according to the rules of the not-OR design
	 * specified for the WebDAV if header.
	 * @return true if the if header conditions are met.
	 */
	public boolean checkIfHeader()throws InvalidRequestException, StorageServerException
	{
		if(m_ifHeader == null || m_ifHeader.isEmpty())
			return true; // no if header criteria

		boolean l_expressionValue = true;

		Enumeration l_tags = m_ifHeader.keys();
		while(l_tags.hasMoreElements())
		{
			String l_tag = (String)l_tags.nextElement();

			Vector l_nextList = (Vector)m_ifHeader.get(l_tag);

			DirectoryEntry l_entry = null;

			if(l_tag.equals("*"))//if the tag is untagged, use the requested resource.
			{
				l_entry = (DirectoryEntry)m_context.getRequestedResource();
			}
			else
			{
				// Tags naming another virtual server make getEntryFromTag throw
				// InvalidRequestException rather than return null.
				l_entry = getEntryFromTag(l_tag,m_context);//this may be null, handled below.
			}

			if(l_entry == null)
			{
				if(XSSLog.m_bWebDavTrace)
					XSSLog.log(XSSLog.WEBDAV_TRACE, "IfHeaderValidator:147", "If header tag could not be matched to existing resource.");
			}
			else
			{
				l_expressionValue = testIfExpression(l_nextList, l_entry);
			}

			// Resources are ANDed: any tag whose expression fails makes the whole header fail. A
			// tag whose entry cannot be found is only logged and skipped. Since the loop breaks on
			// false, l_expressionValue is still true at that point.
			if (!l_expressionValue)
				break;

		}

		return l_expressionValue;
	}// checkIfHeader

	/** Returns "CONDITIONS_OK" if the request should proceed, "CONDITIONS_HTTP_IF_RANGE_FAILED" if request is just the range portion of GET,
	  * "CONDITIONS_HTTP_NOT_MODIFIED" if this should return a 304 error, and "CONDITIONS_FAILED" if this should return a 412 error
	  * @exception StorageServerException common occurance
	  */
	public String validateHTTPIfHeaders()throws StorageServerException
	{
		String l_answer = "CONDITIONS_OK";
		HttpServletRequest l_req =m_context.getHttpServletRequest();

		String l_method=l_req.getMethod();
		boolean l_methodIsHeadOrGet = l_method.equals("HEAD") || l_method.equals("GET");

		// Check If-Match and If-Unmodified-Since
		boolean l_valid = isIfMatchListValid(m_matchList) && isIfUnmodifiedSinceValid();
		if (!l_valid)
			return "CONDITIONS_FAILED";

		// Now check If-Range
		boolean l_ifRangeSucceed = isIfRangeDateValid() && isIfRangeEtagValid();
		if (!l_ifRangeSucceed)
			l_answer = "CONDITIONS_HTTP_IF_RANGE_FAILED";

		// Finally check If-None-Match and If-Modified-Since 
		// If-Modified-Since is ignored (null) when If-None-Match was sent or the method is not GET or HEAD
		Boolean l_ifModified  = (m_unmatchList.isEmpty() && l_methodIsHeadOrGet) ? isIfModifiedSinceValid() : null; // Returns null if it didn't exist in the header
		// The order below decides the answer. A failed If-Match or If-Unmodified-Since has already
		// returned 412 above. A failed If-Range only sets the answer here, and a not-modified or
		// failed result below can replace it.
		if (l_ifModified == null)	// If-Modified-Since wasn't in the header or is ignored. So just test the If-None-Match header
		{
			if (!isIfNoneMatchValid(m_unmatchList))
			{
				if(l_methodIsHeadOrGet)
					l_answer = "CONDITIONS_HTTP_NOT_MODIFIED";
				else
					l_answer = "CONDITIONS_FAILED";
			}
		}
		else if (!l_ifModified.booleanValue())	// Wasn't modified
		{
			if (!isIfNoneMatchValid(m_unmatchList))
			{
				if(l_methodIsHeadOrGet)
					l_answer = "CONDITIONS_HTTP_NOT_MODIFIED";
				else
					l_answer = "CONDITIONS_FAILED";

			}
			else
			{
				// The resource is unchanged since the date of a GET or HEAD without If-None-Match.
				// This gives 304.
				l_answer = "CONDITIONS_HTTP_NOT_MODIFIED";
			}
		}

		return l_answer;
	}

	/**
	 * Check the If-Range etag header vs the etag of the current file
	 * @return	true if the etags match or if there was no if-range header, false otherwise
	 */
	private boolean isIfRangeEtagValid()throws StorageServerException
	{
		if (m_ifRange == null)		// There wasn't an etag in the If-Range
			return true;
		// A missing resource fails the If-Range etag test, so only the range part of the request
		// is dropped.
		FileSystemEntry l_entry = m_context.getRequestedResource();
		if (l_entry ==null)
			return false;		

		return doesETagMatch(l_entry,m_ifRange.trim()); 
	}

	/**
	 * Check the If-Range date vs the last updated time of the current file
	 * @return	true if the file hasn't changed since the range date, or if there was no if-range header, false otherwise
	 */
	private boolean isIfRangeDateValid()throws StorageServerException
	{
		// -1 is the same value as DEFAULT_LONG_VALUE, which the constructor leaves in place when
		// If-Range was an etag or absent.
		if(m_ifRangeLong == -1)//if-header not present in request.
			return true;

		FileSystemEntry l_entry = m_context.getRequestedResource();
		if (l_entry ==null)
			return false;

		// Equal timestamps pass here, unlike If-Unmodified-Since. The range is honoured when the
		// If-Range date is at or after the last update.
		return (m_ifRangeLong >= l_entry.getLastUpdateTimestamp().getTime());

	}

	/**
	 * Check the If-Modified-Since header versus the last modified time of the current file
	 * @return	true if the modifed time is after the header, false if its not, and null if the header didn't exist
	 */
	private Boolean isIfModifiedSinceValid()throws StorageServerException
	{
		if(m_ifModifiedSince == DEFAULT_LONG_VALUE)//if header is not set, return null value.
			return null;

		FileSystemEntry l_entry = m_context.getRequestedResource();
		// A missing entry or a NullResource counts as "not modified" here, not as absent.
		if (l_entry ==null)
			return Boolean.FALSE;

		if (l_entry instanceof NullResource)
			return Boolean.FALSE;

		// The comparison is strict, so an entry updated exactly at the header time counts as not
		// modified. With a header time of 1000 ms and a last update of 1000 ms, this returns false
		// and leads to the 304 path.
		return new Boolean(m_ifModifiedSince < l_entry.getLastUpdateTimestamp().getTime());//pass return after testing.
	}

	/**
	 * Check the If-Unmodified-Since header versus the last modified time of the current file
	 * @return	true if the file hasn't changed since the header, false otherwise
	 */
	private boolean isIfUnmodifiedSinceValid()throws StorageServerException
	{
		if(m_ifUnmodifiedSince == DEFAULT_LONG_VALUE)//the header is not set.
			return true;

		FileSystemEntry l_entry = m_context.getRequestedResource();
		if (l_entry ==null)
			return false;

		// A NullResource has no update time to compare, so it passes If-Unmodified-Since.
		if (l_entry instanceof NullResource)
			return true;

		// The comparison is strict, so a last update equal to the header time fails the condition.
		// A header time of 1000 ms passes only if the last update is at most 999 ms.
		return (m_ifUnmodifiedSince > l_entry.getLastUpdateTimestamp().getTime());//return testing.
	}

	/**
	 * The list is an If-Match header or part of a WebDAV if header.
	 * if-match was not available or it matched
	 */
	private boolean isIfMatchListValid(Vector p_matchList) throws StorageServerException
	{
		if (p_matchList.size() ==0)	// Match header wasn't in the request 
			return true;
		FileSystemEntry l_entry = m_context.getRequestedResource();
		if (l_entry==null)
			return false;

		// If there was an * AND the file exists then just return true; a lock-null resource does not exist
		if (p_matchList.contains("*"))
			return !(l_entry instanceof NullResource);

		if (l_entry instanceof NullResource)
			return false;	

		// Only File entries carry an etag. Any other entry fails If-Match unless "*" was given.
		String l_etag = getETag(l_entry);	
		if(l_etag == null)
			return false;	

		return containsETag(l_etag,p_matchList);												
	}

	/**
	 * The list is an If-None-Match header or part of a WebDAV if header.
	 * if-none-match was not available or it matched
	 */
	private boolean isIfNoneMatchValid(Vector p_unMatchList) throws StorageServerException
	{
		if (p_unMatchList.size()==0)
			return true; 
		// This reuses the If-Match test and negates it. A missing entry or a NullResource therefore
		// passes If-None-Match, and "*" fails it for any other entry.
		boolean l_success = !isIfMatchListValid(p_unMatchList);
		if ((l_success==false) && XSSLog.m_bWebDavTrace)
			XSSLog.log(XSSLog.WEBDAV_TRACE, "IfHeaderValidator:288","If-None-Match header check failed.");

		return l_success;
	}

	/**
	 * Check to see if the p_lockTokenValue string is found in any of the entries in p_andList
	 * @param p_andList a vector of entries to test.
	 * @param p_entry   The entry to check if locked.
	 * @param p_userPID	the principal ID that is attempting to unlock p_entry
	 * @return true if the lock token is valid.
	 */
	private static boolean findTokenInAnds(Vector p_andList, DirectoryEntry p_entry, String p_userPID)
					throws StorageServerException, InvalidRequestException
	{
		int l_andsSize = p_andList.size();

		Hashtable l_locks = p_entry.internalGetLocks();

		for (int j=0; j<l_andsSize; j++)
		{
			IfHeaderToken l_token = (IfHeaderToken)p_andList.elementAt(j);

			if (l_token.getTokenType() == IfHeaderToken.LOCKTOKEN)
			{
				LockEntry l_lock = (LockEntry)l_locks.get(l_token.getTokenValue());
				try
				{
					// A token counts only if the entry holds a lock under that token value and the
					// lock is owned by the requesting principal. Another user's lock token is not
					// enough.
					if ((l_lock != null) && l_lock.getLockOwnerPrincipalID().equals(p_userPID))
					{
						return true;
					}
				}
				catch(BridelinException l_xe)
				{
					throw new StorageServerException("IfHeaderValidator:398", l_xe, p_entry.getContext());
				}
			}
		}

		return false;
	}

	/**
	 * Does the IfHeaderList (from the If-Match header)contain the etag p_ETag
	 * @param p_ETag the etag to test.
	 * @param p_list
	 * @return true if p_ETag is one of the etags listed in the If-Match header or if '*' was one of the options.
	 */
	private static boolean containsETag(String p_ETag, Vector p_list)
	{
		// If the given etag is null return false. Otherwise, iterate over the list contained in the given vector and compare it with p_ETag.
		if (p_ETag == null)
			return false;

		Enumeration l_e = p_list.elements();
		while(l_e.hasMoreElements())
		{
			Object l_obj = l_e.nextElement();
			if(l_obj instanceof String && ((String)l_obj).equals("*"))
				return true;
			// Weak etags never satisfy a match; only STRONGETAG tokens are compared.
			if(((IfHeaderToken)l_obj).getTokenType()==IfHeaderToken.STRONGETAG)//only strong etags allowed for match.
			{
				if(((IfHeaderToken)l_obj).getTokenValue().equals(p_ETag))
					return true;
			}
		}//while more elements

		return false;
	}

	/**
	 * get an etag for the entry specified.
	 * @param p_entry The entry to get the etag for.
	 * @return the etag value for p_entry or null if there is none.
	 */
	private static String getETag(FileSystemEntry p_entry)
					throws StorageServerException
	{
		if (p_entry instanceof File)
			return ((File)p_entry).getETag();
		return null;
	}

	/**
	 * Test the Vector of Vector lock token criteria against p_entry to see if there is a match.
	 * The vector is AND -OR vector - so if the criteria is '(val1,val2) (val3)' then test ((val1&&val2)||(val3)).
	 * @param p_expression - AND -OR vector to test
	 * @param p_entry      - the entry to test the lock tokens or etags in p_expression against
	 * @return true if the lock token criteria are met in p_entry.
	 */
	private static boolean testIfExpression(Vector p_expression, DirectoryEntry p_entry)
					throws StorageServerException
	{
		boolean l_result = true;
		// The expression is an OR of AND lists: "(a b) (c)" means (a AND b) OR c. The first AND
		// list whose tokens all hold returns true. An empty expression returns true because
		// l_result starts true.
		for(int i=0;i<p_expression.size();i++)//first check all the and lists, OR across them. short circut next if any succeed.
		{
			Vector l_andList = (Vector)p_expression.elementAt(i);

			for(int j=0;j<l_andList.size();j++)//all and lists must be true
			{
				l_result = doesTokenMatch((IfHeaderToken)l_andList.elementAt(j), p_entry);
				if(!l_result)
					break;
			}
			if(l_result)
				return l_result;
		}

		return l_result;

	}

	/**
	 * Test the IfTokenHeader of the p_entry to see if there is a match.
	 * the token or etag is checked to be either true or false according
	 * to the provided token NOT status and the result compared to the NOT
	 * status of the token.  So a lock token 'Not token' will be true if the
	 * resource does NOT have the lock token or 'token' which will be true only
	 * if the token is present in the resource.
	 * @param l_token The token to check against the resource
	 * @param p_entry      - the entry to test the lock tokens or etags in p_expression against
	 * @return true if the lock token criteria are met in p_entry for l_expression
	 */
	private static boolean doesTokenMatch(IfHeaderToken l_token, DirectoryEntry p_entry)
					throws StorageServerException
	{
		boolean l_matchWithoutNot=false;

		if(p_entry==null)
			l_matchWithoutNot = false;
		else if(l_token.getTokenType() == IfHeaderToken.LOCKTOKEN)
		{
			l_matchWithoutNot = p_entry.doesLockTokenMatchAnyLock(l_token.getTokenValue());
		}
		else if(l_token.getTokenType() == IfHeaderToken.STRONGETAG)
		{
			l_matchWithoutNot = doesETagMatch(p_entry,l_token.getTokenValue());
		}
		else //token was not of a type it's possible to verify.
			l_matchWithoutNot = false;

		// A token holds when its match result differs from its Not flag. For example, "Not
		// <token>" on an entry without that lock gives false == !true, which is true; a plain etag
		// that matches gives true == !false, which is true.
		return (l_matchWithoutNot == !l_token.isNot());
	}

	/**
	 * String, parse the If-Modified-Since header into a milliseconds value
	 * @param p_context  The Http context with the http request as a source of header information
	 * @return The long value for the date specified by the header
	 */
	private static long parseIfModifiedSinceHeader(HTTPContextImpl p_context)throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		String l_ifModSinceValue = l_req.getHeader(IF_MODIFIED_SINCE);

		long l_returnValue = DEFAULT_LONG_VALUE;

		if(l_ifModSinceValue != null) {
			try {
				// An unparsable date is logged and treated as if the header were absent.
				l_returnValue = WebdavUtil.convertToHTTPDateTimeStamp(l_ifModSinceValue).getTime();
			} catch (IllegalArgumentException l_iae) {
				if(XSSLog.m_bWebDavTrace)
					XSSLog.logException(XSSLog.WEBDAV_TRACE, "IfHeaderValidator:283","failure parsing If-Modified-Since",l_iae);
			}
		}

		if(XSSLog.m_bWebDavTrace&&l_ifModSinceValue != null)
			XSSLog.log(XSSLog.WEBDAV_TRACE,"IfHeaderValidator:392","Handling If-Modified-Since header found in request: "+l_ifModSinceValue+" calculates to seconds value of "+l_returnValue);

		return l_returnValue;
	}

	/**
	 * String, parse the If-Unmodified-Since header into a milliseconds value
	 * @param p_context  The Http context with the http request as a source of header information
	 * @return The long value for the date specified by the header
	 */
	private static long parseIfUnmodifiedSinceHeader(HTTPContextImpl p_context)throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		String l_iumsHeader = l_req.getHeader(IF_UNMODIFIED_SINCE);

		long l_returnValue = DEFAULT_LONG_VALUE;
		try
		{
			if(l_iumsHeader != null)
				l_returnValue = WebdavUtil.convertToHTTPDateTimeStamp(l_iumsHeader).getTime();
		}catch (IllegalArgumentException l_iae)
		{
			if(XSSLog.m_bWebDavTrace)
				XSSLog.logException(XSSLog.WEBDAV_TRACE, "IfHeaderValidator:374","failure parsing If-Unmodified-Since",l_iae);
		}

		if(XSSLog.m_bWebDavTrace&&l_iumsHeader != null)
			XSSLog.log(XSSLog.WEBDAV_TRACE,"IfHeaderValidator:416","Handling If-Unmodified-Since header found in request: "+l_iumsHeader+" calculates to seconds value of "+l_returnValue);

		return l_returnValue;
	}

	/**
	 * String, parse the If-None-Match header
	 * @param p_context  The Http context with the http request as a source of header information
	 * @return Vector, the vector of etags parsed from the header.
	 */
	private static Vector parseIfNoneMatchHeader(HTTPContextImpl p_context)throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		String l_noneMatchFull = l_req.getHeader(IF_NONE_MATCH);
		if(l_noneMatchFull!=null)
			l_noneMatchFull = ServletUtil.httpSafe2String(l_noneMatchFull);

		Vector l_matchList = parseIfMatchStyleHeader(l_noneMatchFull, p_context);// parse the string appropriately and transform to a vector.

		if(XSSLog.m_bWebDavTrace&&l_noneMatchFull != null)
			XSSLog.log(XSSLog.WEBDAV_TRACE,"IfHeaderValidator:432","Handling If-None-Match header: "+l_noneMatchFull+ " parses to "+StringUtil.vectorToString(l_matchList));

		return l_matchList;
	}

	/**
	 * Parse the If-Range header see RFC2616 14.27.  If the header parses to a date, then return long, otherwise,
	 * return the string.  The etag will have the quotes removed and will be trimmed.
	 * @param p_context  The Http context with the http request as a source of header information
	 * @return the long date or the string etag value.
	 */
	private static Object parseIfRangeHeader(HTTPContextImpl p_context)throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		// try the date form first.
		try
		{
			// The date form is tried first; only a header that fails to parse as a date is treated
			// as an etag.
			String l_irlHeader = l_req.getHeader(IF_RANGE);
			if(l_irlHeader != null)
				return new Long(WebdavUtil.convertToHTTPDateTimeStamp(l_irlHeader).getTime());
		}
		catch (IllegalArgumentException l_iae)
		{
			// not a date, parse it as an etag below.
		}

		String l_ifRange = l_req.getHeader(IF_RANGE);
		if(l_ifRange != null)
			l_ifRange = l_ifRange.replace('\"',' ').trim();

		if(XSSLog.m_bWebDavTrace&&l_ifRange != null)
			XSSLog.log(XSSLog.WEBDAV_TRACE,"IfHeaderValidator:458","Handling If-Range header: "+l_ifRange);

		return l_ifRange;
	}

	/**
	 * String, parse the If header
	 * @param p_context  The Http context with the http request as a source of header information
	 * @return a hashtable keyed by resource ("*" when untagged) whose values are vectors of vectors that represent an AND/OR set of tokens or etags, or both
	 */
	private static Hashtable parseIfHeader(HTTPContextImpl p_context)
				throws InvalidRequestException
	{
		Hashtable l_returnValue = new Hashtable(5);//resource as key, vector as value.
		final int UNKNOWN=0;
		final int TAGGEDLIST=1;
		final int NOTAGLIST=2;
		int l_listType=UNKNOWN;//either a single noTagList or one or more tagged lists.

		HttpServletRequest l_req = p_context.getHttpServletRequest();

		String l_ifHeader = l_req.getHeader(IF);

		if(l_ifHeader == null)
			return l_returnValue;
		else
			l_ifHeader = l_ifHeader.trim();//whack leading and trailing space.

		String l_currentResource = "*";//assume untagged if header.

		while(l_ifHeader.length()>0)
		{
			char l_char = l_ifHeader.charAt(0);
			if(l_char=='<')//tagged list, '>' is not an allowed character in a URL...
			{
				// Tagged and untagged lists cannot be mixed. Once an untagged list is seen, any
				// '<' is rejected. A '(' that follows a tag is added to that tag's vector.
				if(l_listType==NOTAGLIST)
					throw new InvalidRequestException("IfHeaderValidator:583 - tags may not appear along with untagged if header constructions",p_context);
				l_listType=TAGGEDLIST;
				int l_end = l_ifHeader.indexOf(">");
				String l_resourceName = normalizeTagURL(l_ifHeader.substring(1,l_end).trim());

				l_ifHeader=l_ifHeader.substring(l_end+1).trim();

				String l_virtualServerPath = getLockTokenKey(l_resourceName,p_context);

				// A repeated tag replaces its vector, so lists given earlier for the same resource
				// are dropped.
				l_returnValue.put(l_virtualServerPath,new Vector(3));
				l_currentResource=l_virtualServerPath;
			}
			else
				if(l_char=='(')//untagged list. if not initialized then this is the current resource.
				{
					if(l_listType==UNKNOWN)
					{
						l_listType=NOTAGLIST;
						// The "*" key is created only by a '(' that comes before any tag. For
						// example, (["abc"] Not ["def"]) parses to "*" -> [[STRONGETAG abc, Not
						// STRONGETAG def]].
						l_returnValue.put("*",new Vector(3));//mark the hashtable as having an untagged list.
					}
					int l_end = l_ifHeader.indexOf(")");

					if(l_end==-1)
						throw new InvalidRequestException("IfHeaderValidator:606 - end  of clause (close paren) could not be found.",p_context);
					String l_list=l_ifHeader.substring(1,l_end).trim();

					Vector l_parsedList = parseIfHeaderList(l_list, p_context);//returns a vector
					((Vector)l_returnValue.get(l_currentResource)).addElement(l_parsedList);//add it to the current List.

					l_ifHeader = l_ifHeader.substring(l_end+1).trim();
				}
				else
					throw new InvalidRequestException("IfHeaderValidator:670 - invalid character at beginning of If header value",p_context);
		}//while more than zero if header.

		// This catches any mix of "*" and tagged keys that the per-character checks above did not
		// reject.
		if(l_returnValue.get("*")!=null&&l_returnValue.size()>1)
			throw new InvalidRequestException("IfHeaderValidator:620 - cannot combine tagged lists and no-tagged lists in same if header.",p_context);

		if(XSSLog.m_bWebDavTrace)
			XSSLog.log(XSSLog.WEBDAV_TRACE,"IfHeaderValidator:511","Handling If header found in request: "+StringUtil.hashTableToString(l_returnValue));

		return l_returnValue;
	}

	/**
	 * String, parse the If-Match header
	 * @param p_context  The Http context with the http request as a source of header information
	 * @return The parsed header as a vector
	 */
	private static Vector parseIfMatchHeader(HTTPContextImpl p_context) throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		String l_matchHeaderValue = null;
		if(l_req.getHeader(IF_MATCH)!=null)
		{
			l_matchHeaderValue = ServletUtil.httpSafe2String(l_req.getHeader(IF_MATCH));
		}
		Vector l_matchList = parseIfMatchStyleHeader(l_matchHeaderValue, p_context);// parse the string appropriately and transform to a vector.

		if(XSSLog.m_bWebDavTrace&&l_matchHeaderValue!=null)
			XSSLog.log(XSSLog.WEBDAV_TRACE,"IfHeaderValidator:554","Handling If-Match header: "+l_matchHeaderValue+ " parses to "+StringUtil.vectorToString(l_matchList));

		return l_matchList;
	}

	/**
	 * String, parse the If-Match header or equivalent
	 * @param p_header -  The value string index
	 * @param p_context  The Http context with the http request as a source of header information
	 * @return The parsed header as a vector
	 */
	private static Vector parseIfMatchStyleHeader(String p_header, HTTPContextImpl p_context)
				throws InvalidRequestException
	{
		// An absent header yields an empty vector, never null. The constructor and the validators
		// rely on size()==0 meaning the header was not sent.
		if(p_header==null)
			return new Vector(0);//return an empty vector.

		Vector l_return = new Vector(5);
		String l_eTag=p_header.trim();

		while(l_eTag.length()>0)
		{
			int l_end = l_eTag.indexOf(",");

			if(l_eTag.startsWith("W/"))//weak etags are not valid for this query
			{
				int l_eTagStart = l_eTag.indexOf("\"");
				int l_eTagEnd = l_eTag.indexOf("\"",l_eTagStart+1);
				String l_weakEtag = l_eTag.substring(l_eTagStart+1,l_eTagEnd);
				l_return.addElement(new IfHeaderToken(IfHeaderToken.WEAKETAG, l_weakEtag,false));
			}
			else
				if(l_eTag.startsWith("\""))
				{
					int l_eTagEnd = l_eTag.indexOf("\"",1);
					String l_strongEtag = l_eTag.substring(1,l_eTagEnd);
					l_return.addElement(new IfHeaderToken(IfHeaderToken.STRONGETAG, l_strongEtag,false));
				}// is '*'.
				else
					if(l_eTag.startsWith("*"))
					{
						// "*" is stored as a String rather than an IfHeaderToken. containsETag and
						// isIfMatchListValid test for it before casting.
						l_return.addElement(new String("*"));//allowed by itself for if-match, but nothing else.
					}
					else
					{
						throw new InvalidRequestException("IfHeaderValidator:713 - invalid If-Match header syntax or tag",p_context);
					}

			if(l_end!=-1)
				l_eTag = l_eTag.substring(l_end+1).trim();
			else
				l_eTag = "";
		}// while header value is more than 0

		// "*" is allowed only on its own, for both If-Match and If-None-Match, since both headers
		// use this parser. For example, "a", W/"b" parses to [STRONGETAG a, WEAKETAG b], while
		// "*", "a" is rejected.
		if(l_return.size()>1&&l_return.contains("*"))
			throw new InvalidRequestException("IfHeaderValidator:236 - " +
							"If-None-Match header may not contain '*' along with other tokens",p_context);
		return l_return;
	}

	/**
	 * String, parse a list of if header tokens.
	 * @param p_ifHeaderList -  The value string index
	 * @param p_context - The context for this request.
	 */
	private static Vector parseIfHeaderList(String p_ifHeaderList,HTTPContextImpl p_context)
				throws InvalidRequestException
	{
		Vector l_returnValue = new Vector(3);

		int l_end = 0;

		String l_str = p_ifHeaderList;

		l_end=l_str.length();

		while(l_str.length()>0)
		{
			boolean l_isNot=false;

			// Only this exact capitalisation is taken as a negation. Any other spelling reaches
			// the final else below and is rejected.
			if(l_str.startsWith("Not"))//allowed to be NoT or NOT or not etc. but we pin it down to the default implementation.
			{
				l_str = l_str.substring(3).trim();
				l_isNot = true;
			}

			if(l_str.startsWith("<"))
			{
				l_end = l_str.indexOf(">");
				if(l_end==-1)
					throw new InvalidRequestException("IfHeaderValidator:555 - no terminating '>' found in lock token",p_context);

				String l_lockToken = WebdavUtil.parseLockToken(l_str.substring(0,l_end+1));
				l_str = l_str.substring(l_end+1).trim();
				if(l_lockToken == null)
				{
					if(XSSLog.m_bLockTrace)
						XSSLog.log(XSSLog.LOCK_TRACE, "IfHeaderValidator:679","Client sent lock token that probably wasn't generated by WFS: "+l_str);
					l_lockToken = l_str;
				}
				l_returnValue.add(new IfHeaderToken(IfHeaderToken.LOCKTOKEN,l_lockToken,l_isNot));
			}
			else
				if(l_str.startsWith("["))
				{
					l_end = l_str.indexOf("]");
					if(l_end==-1)
						throw new InvalidRequestException("IfHeaderValidator:562 - bad If header format, missing ] at end of etag",p_context);
					// A weak etag is kept as WEAKETAG. doesTokenMatch only checks lock tokens and
					// strong etags, so a weak etag condition is always false before Not is
					// applied.
					String l_eTag = l_str.substring(1,l_end).trim();
					if(l_eTag.startsWith("W/"))
					{
						int l_eTagStart = l_eTag.indexOf("\"");
						int l_eTagEnd = l_eTag.indexOf("\"",l_eTagStart+1);
						String l_weakEtag = l_eTag.substring(l_eTagStart+1,l_eTagEnd);
						l_returnValue.add(new IfHeaderToken(IfHeaderToken.WEAKETAG, l_weakEtag,l_isNot));
					}
					else
						if(l_eTag.startsWith("\""))
						{
						  int l_eTagEnd = l_eTag.indexOf("\"",1);
						  String l_strongEtag = l_eTag.substring(1,l_eTagEnd);
						  l_returnValue.add(new IfHeaderToken(IfHeaderToken.STRONGETAG, l_strongEtag,l_isNot));
						}
						else
							throw new InvalidRequestException("IfHeaderValidator:770 - invalid ETag format in If Header",p_context);

					l_str = l_str.substring(l_end+1).trim();
				}
				else
					throw new InvalidRequestException("IfHeaderValidator:715 - Error parsing if header, expected 'Not', '<' or '[' next",p_context);

		}//while lists exist in if header

		return l_returnValue;
	}// parseIfHeaderList

	/**
	 * generate the normalized virtual server URL for the provided URL text.
	 */
	private static String normalizeTagURL(String l_tagURL)
	{
		try
		{
			URL l_url = new URL(l_tagURL);
			//here, the port doesn't get evaluated - it might not be default even if it is standard.
			URL l_new_url = new URL(l_url.getProtocol(), l_url.getHost(), l_url.isDefaultPort()?-1:l_url.getPort(), l_url.getFile());
			l_tagURL = l_new_url.toString();
		}catch(MalformedURLException l_mue)
		{
		}

		// A malformed URL is returned unchanged, and getLockTokenKey then rejects it with
		// InvalidRequestException.
		return l_tagURL;
	}

	/**
	 * this assumes that the tag has already been normalized with normalizeTagURL() above.
	 */
	private static String getLockTokenKey(String p_normalizedURL, HTTPContextImpl p_context)
					throws InvalidRequestException
	{
		try
		{
			URL l_url = new URL(p_normalizedURL);

			if(NetworkAddress.findVirtualServer(l_url)!=null)//tag names a known virtual server.
				return (NetworkAddress.findVirtualServer(l_url).getName())+l_url.getFile();
			else
				return p_normalizedURL.substring(l_url.getProtocol().length()+"://".length());//remove protocol: junk.
		}
		catch (MalformedURLException l_mue)
		{
			throw new InvalidRequestException("IfHeaderValidator:609 - can't get valid URL from IF header tag",l_mue,p_context);
		}
	}

	/**
	 * Get a directory entry for the input tag.	Only entries on the context's
	 * virtual server are acceptable.
	 */
	private static DirectoryEntry getEntryFromTag(String l_tag, HTTPContextImpl p_context)
				throws InvalidRequestException, StorageServerException
	{
		if(l_tag==null)
			throw new StorageServerException("IfHeaderValidator:161 - error in if header validation code, no tag was passed",p_context);

		if(l_tag.indexOf('/')==-1)//find the root directory.
			throw new InvalidRequestException("IfHeaderValidator:162 - invalid URL found in if header tag "+l_tag,p_context);

		String l_virtualServerName = l_tag.substring(0,l_tag.indexOf('/'));
		// Only the part before the first '/' is compared with the context's virtual server name. A
		// key built from an unknown host therefore fails unless the host text equals that name.
		if(!l_virtualServerName.equals(p_context.getVirtualServer().getName()))
			throw new InvalidRequestException("IfHeaderValidator:173 - cannot check conditions against resources on other servers",p_context);

		String l_relativeURL=l_tag.substring(l_tag.indexOf('/'));

		return (DirectoryEntry)p_context.getEntryFromRelativeUrl(l_relativeURL);
	}

	/**
	 * check whether p_entry is a file whose etag matches p_tag.
	 */
	private static boolean doesETagMatch(FileSystemEntry p_entry, String p_tag)throws StorageServerException
	{
		// Entries other than File never match an etag. An If-Range etag on such an entry therefore
		// fails.
		if (p_entry instanceof File)
			return ((File)p_entry).doesETagMatch(p_tag);
		return false;
	}

	private long m_ifModifiedSince = DEFAULT_LONG_VALUE;

	private long m_ifUnmodifiedSince = DEFAULT_LONG_VALUE;

	private long m_ifRangeLong = DEFAULT_LONG_VALUE;

	private Vector m_matchList;

	private Vector m_unmatchList;

	// null when the If-Range header carried no etag; with m_ifRangeLong at its default the header wasn't specified.
	private String m_ifRange = null;

	private HTTPContextImpl m_context;

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/IfHeaderValidator.java,v 42.4 2005/03/10 01:32:12 jdoe Exp $");
}
