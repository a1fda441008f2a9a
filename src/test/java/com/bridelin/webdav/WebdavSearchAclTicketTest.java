package com.bridelin.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import com.bridelin.webdav.api.WebdavLogic;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** SEARCH (DASL), ACL, the principal and property REPORTs, MKTICKET and DELTICKET. */
public class WebdavSearchAclTicketTest extends WebdavTestSupport
{
	static String search(String p_scope, String p_where)
	{
		return "<D:searchrequest xmlns:D=\"DAV:\"><D:basicsearch><D:select><D:prop><D:displayname/></D:prop></D:select>"
			+ "<D:from><D:scope><D:href>" + url(p_scope) + "</D:href><D:depth>infinity</D:depth></D:scope></D:from>"
			+ "<D:where>" + p_where + "</D:where></D:basicsearch></D:searchrequest>";
	}

	@Test
	public void searchByPropertyAndContent() throws Exception
	{
		send("MKCOL", HOME + "/s", null);
		put(HOME + "/s/apple.txt", "red fruit");
		put(HOME + "/s/pear.txt", "green fruit");
		HttpResponse<String> l_res = send("SEARCH", HOME + "/s/", search(HOME + "/s",
			"<D:eq><D:prop><D:displayname/></D:prop><D:literal>apple.txt</D:literal></D:eq>"), "Content-Type", "text/xml");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("apple.txt"));
		assertFalse(l_res.body(), l_res.body().contains("pear.txt"));

		l_res = send("SEARCH", HOME + "/s/", search(HOME + "/s", "<D:contains>GREEN</D:contains>"), "Content-Type", "text/xml");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("pear.txt"));
		assertFalse(l_res.body(), l_res.body().contains("apple.txt"));
	}

	@Test
	public void containsFindsTextAfterAPartialMatchAndWithDotlessI() throws Exception
	{
		send("MKCOL", HOME + "/s9", null);
		put(HOME + "/s9/river.txt", "mississippi");
		put(HOME + "/s9/apple.txt", "KIRMIZI ve k\u0131rm\u0131z\u0131");
		HttpResponse<String> l_res = send("SEARCH", HOME + "/s9/", search(HOME + "/s9", "<D:contains>issip</D:contains>"), "Content-Type", "text/xml");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("river.txt"));
		l_res = send("SEARCH", HOME + "/s9/", search(HOME + "/s9", "<D:contains>k\u0131rm\u0131z\u0131</D:contains>"), "Content-Type", "text/xml");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("apple.txt"));
	}

	@Test
	public void notIsDefinedOnUnknownPropertyMatchesAll() throws Exception
	{
		send("MKCOL", HOME + "/s18", null);
		put(HOME + "/s18/plum.txt", "x");
		HttpResponse<String> l_res = send("SEARCH", HOME + "/s18/", search(HOME + "/s18",
			"<D:not><D:is-defined><D:prop><Z:nothing xmlns:Z=\"urn:nowhere\"/></D:prop></D:is-defined></D:not>"), "Content-Type", "text/xml");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("plum.txt"));
	}

	@Test
	public void searchWithUnknownOperatorIsUnprocessable() throws Exception
	{
		assertStatus(422, send("SEARCH", HOME + "/", search(HOME, "<D:sounds-like/>"), "Content-Type", "text/xml"));
	}

	@Test
	public void aclGrantShowsInAclProperty() throws Exception
	{
		put(HOME + "/acl.txt", "x");
		HttpResponse<String> l_res = send("ACL", HOME + "/acl.txt",
			"<D:acl xmlns:D=\"DAV:\"><D:ace><D:principal><D:all/></D:principal><D:grant><D:privilege><D:read/></D:privilege></D:grant></D:ace></D:acl>");
		assertEquals(200, l_res.statusCode());
		// anyone may read it now
		assertEquals("x", send(false, "GET", HOME + "/acl.txt", null).body());
		l_res = send("PROPFIND", HOME + "/acl.txt", "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:acl/></D:prop></D:propfind>", "Depth", "0");
		assertTrue(l_res.body(), l_res.body().contains("<D:all/>"));
	}

	@Test
	public void aceWithUnrecognisedPrincipalChangesNoEntry() throws Exception
	{
		put(HOME + "/acl2.txt", "x");
		assertStatus(200, send("ACL", HOME + "/acl2.txt",
			"<D:acl xmlns:D=\"DAV:\"><D:ace><D:principal><D:all/></D:principal><D:grant><D:privilege><D:read/></D:privilege></D:grant></D:ace>"
			+ "<D:ace><D:principal><Z:team xmlns:Z=\"urn:z\"/></D:principal><D:grant><D:privilege><XA:write xmlns:XA=\"" + WebdavLogic.WFS_ACLNS + "\"/></D:privilege></D:grant></D:ace></D:acl>"));
		assertEquals("x", send(false, "GET", HOME + "/acl2.txt", null).body());
	}

	@Test
	public void aclAnswersAreNamespaceWellFormed() throws Exception
	{
		put(HOME + "/aclns.txt", "x");
		HttpResponse<String> l_res = send("PROPFIND", HOME + "/aclns.txt",
			"<D:propfind xmlns:D=\"DAV:\"><D:prop><D:acl/><D:supported-privilege-set/></D:prop></D:propfind>", "Depth", "0");
		assertEquals(207, l_res.statusCode());
		DocumentBuilderFactory l_factory = DocumentBuilderFactory.newInstance();
		l_factory.setNamespaceAware(true);
		Document l_doc = l_factory.newDocumentBuilder().parse(new InputSource(new StringReader(l_res.body())));
		// the product's privileges (write, delete, permissions) are in the ACL namespace
		assertTrue(l_res.body(), l_doc.getElementsByTagNameNS(WebdavLogic.WFS_ACLNS, "delete").getLength() > 0);
	}

	@Test
	public void aclPrincipalPropSetReport() throws Exception
	{
		put(HOME + "/apps.txt", "x");
		HttpResponse<String> l_res = send("REPORT", HOME + "/apps.txt",
			"<D:acl-principal-prop-set xmlns:D=\"DAV:\"><D:prop><D:displayname/></D:prop></D:acl-principal-prop-set>", "Depth", "0");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains(USER));
	}

	@Test
	public void principalMatchFindsOwnedResources() throws Exception
	{
		send("MKCOL", HOME + "/pm", null);
		put(HOME + "/pm/mine.txt", "x");
		HttpResponse<String> l_res = send("REPORT", HOME + "/pm/",
			"<D:principal-match xmlns:D=\"DAV:\"><D:principal-property><D:owner/></D:principal-property><D:prop><D:displayname/></D:prop></D:principal-match>", "Depth", "0");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("mine.txt"));
	}

	@Test
	public void principalSearchPropertySetAndSearch() throws Exception
	{
		HttpResponse<String> l_res = assertStatus(200, send("REPORT", HOME + "/", "<D:principal-search-property-set xmlns:D=\"DAV:\"/>", "Depth", "0"));
		assertTrue(l_res.body(), l_res.body().contains("displayname"));

		l_res = send("REPORT", HOME + "/", "<D:principal-property-search xmlns:D=\"DAV:\"><D:property-search><D:prop><D:displayname/></D:prop>"
			+ "<D:match>" + USER + "</D:match></D:property-search><D:prop><D:displayname/></D:prop><D:apply-to-principal-collection-set/></D:principal-property-search>", "Depth", "0");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains(USER));
	}

	@Test
	public void expandPropertyReport() throws Exception
	{
		put(HOME + "/exp.txt", "x");
		HttpResponse<String> l_res = send("REPORT", HOME + "/exp.txt",
			"<D:expand-property xmlns:D=\"DAV:\"><D:property name=\"owner\"><D:property name=\"displayname\"/></D:property></D:expand-property>", "Depth", "0");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains(USER));
	}

	@Test
	public void ticketGivesAnonymousReadUntilDeleted() throws Exception
	{
		put(HOME + "/t.txt", "secret");
		assertFalse(send(false, "GET", HOME + "/t.txt", null).statusCode() == 200);
		HttpResponse<String> l_res = send("MKTICKET", HOME + "/t.txt",
			"<D:ticketinfo xmlns:D=\"DAV:\"><D:privilege><D:read/></D:privilege><D:visits>infinity</D:visits><D:timeout>Infinite</D:timeout></D:ticketinfo>");
		assertEquals(201, l_res.statusCode());
		String l_ticket = l_res.headers().firstValue("Ticket").get();
		Matcher l_m = Pattern.compile("<id>([^<]+)</id>").matcher(l_res.body());
		assertTrue(l_res.body(), l_m.find());
		assertEquals(l_ticket, l_m.group(1));

		assertEquals("secret", send(false, "GET", HOME + "/t.txt?ticket=" + l_ticket, null).body());
		assertStatus(204, send("DELTICKET", HOME + "/t.txt", null, "Ticket", l_ticket));
		assertFalse(send(false, "GET", HOME + "/t.txt?ticket=" + l_ticket, null).statusCode() == 200);
	}
}
