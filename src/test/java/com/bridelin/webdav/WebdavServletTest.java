package com.bridelin.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;
import com.bridelin.testbase.TestBase;
import com.bridelin.util.EncodingUtil;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The plain WebDAV methods over HTTP through WebdavServlet. */
public class WebdavServletTest extends WebdavTestSupport
{
	static final String PROPFIND_LENGTH = "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/><D:resourcetype/></D:prop></D:propfind>";

	@Test
	public void optionsAdvertisesDavClassesAndUserHome() throws Exception
	{
		HttpResponse<String> l_res = send("OPTIONS", HOME + "/", "<D:options xmlns:D=\"DAV:\"><x:userhomequery xmlns:x=\"http://www.bridelin.com/namespaces/StorageServer\"/></D:options>",
			"Content-Type", "text/xml");
		assertEquals(200, l_res.statusCode());
		assertEquals("1,2, access-control, ticket, version-control", l_res.headers().firstValue("DAV").get());
		assertTrue(l_res.body(), l_res.body().contains("xmlns:x=\"http://www.bridelin.com/namespaces/StorageServer\""));
		assertTrue(l_res.body(), l_res.body().contains("<x:userhome>"));
		assertTrue(l_res.body(), l_res.body().contains(HOME));
	}

	@Test
	public void putThenGetHeadAndRange() throws Exception
	{
		put(HOME + "/get.txt", "hello world");
		HttpResponse<String> l_get = send("GET", HOME + "/get.txt", null);
		assertEquals(200, l_get.statusCode());
		assertEquals("hello world", l_get.body());

		HttpResponse<String> l_head = send("HEAD", HOME + "/get.txt", null);
		assertEquals(200, l_head.statusCode());
		assertEquals("11", l_head.headers().firstValue("Content-Length").get());
		assertEquals("", l_head.body());

		HttpResponse<String> l_range = send("GET", HOME + "/get.txt", null, "Range", "bytes=6-10");
		assertEquals(206, l_range.statusCode());
		assertEquals("world", l_range.body());
	}

	@Test
	public void formTypedPutIsStoredAsIs() throws Exception
	{
		// no parameter lookup (ticket, session) may read a form-typed body
		assertStatus(201, send("PUT", HOME + "/form.txt", "a=1&b=2", "Content-Type", "application/x-www-form-urlencoded"));
		assertEquals("a=1&b=2", send("GET", HOME + "/form.txt", null).body());
	}

	@Test
	public void gzipPutIsStoredDecoded() throws Exception
	{
		ByteArrayOutputStream l_gz = new ByteArrayOutputStream();
		try (GZIPOutputStream l_out = new GZIPOutputStream(l_gz))
		{
			l_out.write("zipped text".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(201, putEncoded(HOME + "/gzput.txt", l_gz.toByteArray(), "gzip"));
		assertEquals("zipped text", send("GET", HOME + "/gzput.txt", null).body());
	}

	@Test
	public void compressPutIsStoredDecoded() throws Exception
	{
		ByteArrayOutputStream l_zip = new ByteArrayOutputStream();
		try (ZipOutputStream l_out = new ZipOutputStream(l_zip))
		{
			l_out.putNextEntry(new ZipEntry("zput.txt"));
			l_out.write("compressed text".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(201, putEncoded(HOME + "/zput.txt", l_zip.toByteArray(), "compress"));
		assertEquals("compressed text", send("GET", HOME + "/zput.txt", null).body());
	}

	/** PUTs p_body as the test user with the given Content-Encoding and returns the status. */
	static int putEncoded(String p_path, byte[] p_body, String p_encoding) throws Exception
	{
		HttpRequest l_req = HttpRequest.newBuilder(URI.create(url(p_path)))
			.PUT(HttpRequest.BodyPublishers.ofByteArray(p_body)).header("Content-Encoding", p_encoding)
			.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
			.build();
		return HttpClient.newHttpClient().send(l_req, HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	@Test
	public void getOnDirectoryListsItsEntries() throws Exception
	{
		send("MKCOL", HOME + "/list", null);
		put(HOME + "/list/one.txt", "1");
		HttpResponse<String> l_res = send("GET", HOME + "/list/", null);
		assertEquals(200, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("<a href=\"" + HOME + "/list/one.txt\">one.txt</a>"));
		// without the final slash the client is sent to the collection URL
		assertStatus(302, send("GET", HOME + "/list", null));
	}

	@Test
	public void mkcolCreatesCollectionOnce() throws Exception
	{
		assertStatus(201, send("MKCOL", HOME + "/col", null));
		assertStatus(405, send("MKCOL", HOME + "/col", null));
		HttpResponse<String> l_res = send("PROPFIND", HOME + "/col/", PROPFIND_LENGTH, "Depth", "0");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("<D:collection/>"));
	}

	@Test
	public void propfindDepthOneListsChildren() throws Exception
	{
		send("MKCOL", HOME + "/pf", null);
		put(HOME + "/pf/a.txt", "abc");
		HttpResponse<String> l_res = send("PROPFIND", HOME + "/pf/", PROPFIND_LENGTH, "Depth", "1");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains(url(HOME + "/pf/a.txt")));
		assertTrue(l_res.body(), l_res.body().contains("<D:getcontentlength>3</D:getcontentlength>"));
	}

	@Test
	public void propfindSkipsAForeignElementBeforeProp() throws Exception
	{
		put(HOME + "/pfx.txt", "abc");
		HttpResponse<String> l_res = send("PROPFIND", HOME + "/pfx.txt",
			"<D:propfind xmlns:D=\"DAV:\"><Z:hint xmlns:Z=\"urn:z\"/><D:prop><D:getcontentlength/></D:prop></D:propfind>", "Depth", "0");
		assertTrue(l_res.body(), l_res.body().contains("<D:getcontentlength>3</D:getcontentlength>"));
		assertFalse(l_res.body(), l_res.body().contains("getlastmodified"));
	}

	@Test
	public void supportedLivePropertySetIsThatOfTheResource() throws Exception
	{
		String l_query = "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:supported-live-property-set/></D:prop></D:propfind>";
		put(HOME + "/live.txt", "x");
		send("MKCOL", HOME + "/livecol", null);
		assertTrue(send("PROPFIND", HOME + "/live.txt", l_query, "Depth", "0").body().contains("getcontentlength"));
		assertFalse(send("PROPFIND", HOME + "/livecol/", l_query, "Depth", "0").body().contains("getcontentlength"));
	}

	@Test
	public void propfindAnswersGzipWhenAsked() throws Exception
	{
		put(HOME + "/gz.txt", "abc");
		setGzip("TRUE");
		try
		{
		HttpRequest l_req = HttpRequest.newBuilder(URI.create(url(HOME + "/gz.txt")))
			.method("PROPFIND", HttpRequest.BodyPublishers.ofString(PROPFIND_LENGTH))
			.header("Depth", "0").header("Accept-Encoding", "gzip")
			.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
			.build();
		HttpResponse<byte[]> l_res = HttpClient.newHttpClient().send(l_req, HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(207, l_res.statusCode());
		assertEquals("gzip", l_res.headers().firstValue("Content-Encoding").get());
		InputStream l_in = new GZIPInputStream(new ByteArrayInputStream(l_res.body()));
		String l_xml = new String(l_in.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(l_xml, l_xml.contains("<D:getcontentlength>3</D:getcontentlength>"));
		}
		finally
		{
			setGzip("FALSE");
		}
	}

	static void setGzip(String p_value) throws Exception
	{
		Context l_ctx = AdminUtil.getContextForAdmin(TestBase.HOST);
		((ServerGroupImpl) ServerGroup.getCurrentServerGroup()).ENABLE_GZIP_ENCODING.setParameterValue(p_value, l_ctx);
		l_ctx.commitContext();
		EncodingUtil.reload();
	}

	@Test
	public void proppatchSetsDeadProperty() throws Exception
	{
		put(HOME + "/pp.txt", "x");
		HttpResponse<String> l_res = send("PROPPATCH", HOME + "/pp.txt",
			"<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:test\"><D:set><D:prop><Z:color>blue</Z:color></D:prop></D:set></D:propertyupdate>");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("200 OK"));
		l_res = send("PROPFIND", HOME + "/pp.txt", "<D:propfind xmlns:D=\"DAV:\"><D:prop><color xmlns=\"urn:test\"/></D:prop></D:propfind>", "Depth", "0");
		assertTrue(l_res.body(), l_res.body().contains(">blue</"));
	}

	@Test
	public void proppatchKeepsAttributesOfAnXmlValue() throws Exception
	{
		put(HOME + "/ppa.txt", "x");
		assertStatus(207, send("PROPPATCH", HOME + "/ppa.txt", "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:test\"><D:set><D:prop>"
			+ "<Z:link><Z:a title=\"x &amp; y\">t</Z:a></Z:link></D:prop></D:set></D:propertyupdate>"));
		HttpResponse<String> l_res = send("PROPFIND", HOME + "/ppa.txt", "<D:propfind xmlns:D=\"DAV:\"><D:prop><link xmlns=\"urn:test\"/></D:prop></D:propfind>", "Depth", "0");
		assertTrue(l_res.body(), l_res.body().contains("title=\"x &amp; y\">t</"));
	}

	@Test
	public void copyKeepsSourceAndMoveRemovesIt() throws Exception
	{
		put(HOME + "/src.txt", "data");
		assertStatus(201, send("COPY", HOME + "/src.txt", null, "Destination", url(HOME + "/copy.txt")));
		assertEquals("data", send("GET", HOME + "/copy.txt", null).body());
		assertStatus(200, send("GET", HOME + "/src.txt", null));
		// an existing destination is kept when Overwrite is F
		assertStatus(412, send("COPY", HOME + "/src.txt", null, "Destination", url(HOME + "/copy.txt"), "Overwrite", "F"));

		assertStatus(201, send("MOVE", HOME + "/src.txt", null, "Destination", url(HOME + "/moved.txt")));
		assertEquals("data", send("GET", HOME + "/moved.txt", null).body());
		assertStatus(404, send("GET", HOME + "/src.txt", null));
	}

	@Test
	public void copyTakesAPrettyPrintedKeepalive() throws Exception
	{
		put(HOME + "/ka.txt", "data");
		assertStatus(201, send("COPY", HOME + "/ka.txt", "<D:propertybehavior xmlns:D=\"DAV:\">\n  <D:keepalive>\n    <D:href>"
			+ url(HOME + "/ka.txt") + "</D:href>\n  </D:keepalive>\n</D:propertybehavior>", "Destination", url(HOME + "/ka2.txt")));
		assertEquals("data", send("GET", HOME + "/ka2.txt", null).body());
	}

	@Test
	public void deleteRemovesEntry() throws Exception
	{
		put(HOME + "/del.txt", "x");
		assertStatus(204, send("DELETE", HOME + "/del.txt", null));
		assertStatus(404, send("GET", HOME + "/del.txt", null));
		assertStatus(404, send("DELETE", HOME + "/del.txt", null));
	}

	@Test
	public void lockBlocksWritesWithoutTokenUntilUnlock() throws Exception
	{
		put(HOME + "/lock.txt", "x");
		HttpResponse<String> l_res = send("LOCK", HOME + "/lock.txt", LOCKINFO, "Timeout", "Second-600");
		assertEquals(200, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("<D:lockdiscovery>"));
		String l_token = l_res.headers().firstValue("Lock-Token").get();

		assertStatus(423, send("PUT", HOME + "/lock.txt", "y"));
		assertStatus(204, send("PUT", HOME + "/lock.txt", "y", "If", "(" + l_token + ")"));
		assertStatus(204, send("UNLOCK", HOME + "/lock.txt", null, "Lock-Token", l_token));
		assertStatus(204, send("PUT", HOME + "/lock.txt", "z"));
	}

	@Test
	public void lockOwnerWithMarkupIsEchoedAsXml() throws Exception
	{
		put(HOME + "/lockown.txt", "x");
		HttpResponse<String> l_res = assertStatus(200, send("LOCK", HOME + "/lockown.txt", "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
			+ "<D:locktype><D:write/></D:locktype><D:owner><href xmlns=\"urn:z\">http://h/?a=1&amp;b=2</href></D:owner></D:lockinfo>"));
		Document l_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(l_res.body())));
		assertEquals("http://h/?a=1&b=2", l_doc.getElementsByTagName("href").item(0).getTextContent());
		send("UNLOCK", HOME + "/lockown.txt", null, "Lock-Token", l_res.headers().firstValue("Lock-Token").get());
	}

	@Test
	public void lockOnMissingNameMakesLockNullResource() throws Exception
	{
		HttpResponse<String> l_res = send("LOCK", HOME + "/lockednull.txt", LOCKINFO);
		assertEquals(201, l_res.statusCode());
		assertStatus(405, send("GET", HOME + "/lockednull.txt", null));
		String l_token = l_res.headers().firstValue("Lock-Token").get();
		assertTrue(send("PUT", HOME + "/lockednull.txt", "now", "If", "(" + l_token + ")").statusCode() < 300);
		assertEquals("now", send("GET", HOME + "/lockednull.txt", null).body());
	}

	@Test
	public void wildcardConditionsSeeLockNullResourceAsMissing() throws Exception
	{
		String l_token = send("LOCK", HOME + "/lockednull2.txt", LOCKINFO).headers().firstValue("Lock-Token").get();
		assertStatus(412, send("PUT", HOME + "/lockednull2.txt", "x", "If-Match", "*", "If", "(" + l_token + ")"));
		assertTrue(send("PUT", HOME + "/lockednull2.txt", "x", "If-None-Match", "*", "If", "(" + l_token + ")").statusCode() < 300);
	}

	@Test
	public void badConstructedUrlIsBadRequest() throws Exception
	{
		assertStatus(400, send("PROPFIND", "/_xy-a-1_x", PROPFIND_LENGTH, "Depth", "0"));
		assertStatus(400, send("GET", "/_xy-a-1_x", null));
	}

	@Test
	public void unknownAndPostMethods() throws Exception
	{
		assertStatus(405, send("POST", HOME + "/", "x"));
		assertStatus(501, send("BREW", HOME + "/", null));
		assertFalse(send(false, "PUT", HOME + "/anon.txt", "x").statusCode() < 300);
	}

	@Test
	public void remoteAdminServletAnswersOnItsPath() throws Exception
	{
		// an unparsable admin message is refused by RemoteAdminServlet itself
		assertStatus(403, send(false, "POST", "/" + RemoteAdminServlet.getBridelinServletName() + "/", "not a message"));
	}

	static final String LOCKINFO = "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype><D:owner>tester</D:owner></D:lockinfo>";
}
