/*
 * Each test drives DeltaV versioning over HTTP against the shared embedded server from
 * WebdavTestSupport. A test first calls versioned() to create its own file in the test user's home
 * and put it under version control. It then runs CHECKOUT, PUT and CHECKIN cycles and checks the
 * XML bodies of PROPFIND and REPORT by regex or substring. Where the server answers with a
 * Location header, the test follows it to a version or working resource. Each test uses a distinct
 * file name, so tests sharing the once-per-JVM server and home directory do not collide.
 */
package com.bridelin.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** DeltaV: VERSION-CONTROL, CHECKOUT, CHECKIN, UNCHECKOUT and the version-tree REPORT. */
public class WebdavVersioningTest extends WebdavTestSupport
{
	/**
	 * versionTreeReportListsEveryVersion reads back both requested properties of every version in
	 * the tree.
	 */
	static final String VERSION_TREE = "<D:version-tree xmlns:D=\"DAV:\"><D:prop><D:version-name/><D:getcontentlength/></D:prop></D:version-tree>";

	/** A file under version control with the contents "one" (version 1). */
	static String versioned(String p_name) throws Exception
	{
		String l_path = HOME + "/" + p_name;
		put(l_path, "one");
		// VERSION-CONTROL acts on the resource the PUT just created, so the order matters; any
		// status other than 200 fails with the response body shown.
		assertStatus(200, send("VERSION-CONTROL", l_path, null));
		return l_path;
	}

	/** The path of a Location header. */
	static String path(HttpResponse<String> p_res)
	{
		// Only the raw path is kept, because send() prefixes the base URL again; get() throws if
		// the response has no Location header.
		return URI.create(p_res.headers().firstValue("Location").get()).getRawPath();
	}

	@Test
	public void versionControlMakesVersionResources() throws Exception
	{
		String l_path = versioned("vc.txt");
		HttpResponse<String> l_res = send("PROPFIND", l_path, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:checked-in/><D:version-history/></D:prop></D:propfind>", "Depth", "0");
		assertEquals(207, l_res.statusCode());
		// The (?s) flag lets .* cross the newlines of the multistatus body.
		assertTrue(l_res.body(), l_res.body().matches("(?s).*<D:checked-in><D:href>[^<]*/_xy-3-[0-9]+_[^<]*</D:href></D:checked-in>.*"));
		assertTrue(l_res.body(), l_res.body().matches("(?s).*<D:version-history><D:href>[^<]*/_xy-2-[^<]*</D:href></D:version-history>.*"));
	}

	@Test
	public void versionShowsItsOwnLiveProperties() throws Exception
	{
		String l_path = versioned("own.txt");
		// Group 1 captures the href from /_xy-3- onward, so it can be requested directly as a
		// path.
		Matcher l_m = Pattern.compile("<D:checked-in><D:href>[^<]*(/_xy-3-[^<]*)</D:href>").matcher(
			send("PROPFIND", l_path, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:checked-in/></D:prop></D:propfind>", "Depth", "0").body());
		assertTrue(l_m.find());
		String l_first = l_m.group(1);
		send("CHECKOUT", l_path, null);
		put(l_path, "longer text");
		send("CHECKIN", l_path, null);

		// l_first was captured before the resource became "longer text" (11 bytes); a length of 3
		// ("one") shows the version reports its own content, not the current resource's.
		HttpResponse<String> l_res = send("PROPFIND", l_first, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/><D:getetag/></D:prop></D:propfind>", "Depth", "0");
		assertTrue(l_res.body(), l_res.body().contains("<D:getcontentlength>3</D:getcontentlength>"));
		String l_etag = send("GET", l_first, null).headers().firstValue("ETag").get();
		// Inside the XML body the ETag's quote characters appear as &quot;, so the header value is
		// escaped the same way before comparing.
		assertTrue(l_res.body(), l_res.body().contains("<D:getetag>" + l_etag.replace("\"", "&quot;") + "</D:getetag>"));
		// a version answers neither COPY nor REPORT
		assertEquals("OPTIONS, GET, HEAD, PROPFIND, PROPPATCH, DELETE", send("OPTIONS", l_first, null).headers().firstValue("Allow").get());
	}

	@Test
	public void checkoutCheckinMakesNewVersion() throws Exception
	{
		String l_path = versioned("ci.txt");
		assertStatus(204, send("CHECKOUT", l_path, null));
		put(l_path, "two");
		HttpResponse<String> l_res = send("CHECKIN", l_path, null);
		assertEquals(201, l_res.statusCode());
		String l_version = path(l_res);
		// New versions live at the server root, outside HOME.
		assertTrue(l_version, l_version.startsWith("/_xy-3-"));
		assertEquals("two", send("GET", l_version, null).body());
		assertEquals("two", send("GET", l_path, null).body());
	}

	@Test
	public void uncheckoutDropsChanges() throws Exception
	{
		String l_path = versioned("uc.txt");
		assertStatus(204, send("CHECKOUT", l_path, null));
		put(l_path, "changed");
		assertStatus(204, send("UNCHECKOUT", l_path, null));
		assertEquals("one", send("GET", l_path, null).body());
	}

	@Test
	public void checkoutToWorkingResource() throws Exception
	{
		String l_path = versioned("wr.txt");
		// The apply-to-version body makes CHECKOUT return a separate working resource in Location;
		// the versioned file keeps "one" until that working resource is checked in.
		HttpResponse<String> l_res = send("CHECKOUT", l_path, "<D:checkout xmlns:D=\"DAV:\"><D:apply-to-version/></D:checkout>");
		assertEquals(204, l_res.statusCode());
		String l_working = path(l_res);
		put(l_working, "working");
		assertEquals("one", send("GET", l_path, null).body());
		assertStatus(201, send("CHECKIN", l_working, null));
		assertEquals("working", send("GET", l_path, null).body());
	}

	@Test
	public void expandPropertyFollowsVersionHistory() throws Exception
	{
		String l_path = versioned("ex.txt");
		// The report follows the version-history href and reads root-version from the resource it
		// points to.
		HttpResponse<String> l_res = send("REPORT", l_path, "<D:expand-property xmlns:D=\"DAV:\"><D:property name=\"version-history\">"
			+ "<D:property name=\"root-version\"/></D:property></D:expand-property>", "Depth", "0");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().matches("(?s).*<D:root-version><D:href>[^<]*/_xy-3-[^<]*</D:href></D:root-version>.*"));
	}

	@Test
	public void versionTreeReportListsEveryVersion() throws Exception
	{
		String l_path = versioned("vt.txt");
		send("CHECKOUT", l_path, null);
		put(l_path, "second");
		send("CHECKIN", l_path, null);
		HttpResponse<String> l_res = send("REPORT", l_path, VERSION_TREE, "Depth", "0");
		assertEquals(207, l_res.statusCode());
		assertTrue(l_res.body(), l_res.body().contains("<D:version-name>1</D:version-name>"));
		assertTrue(l_res.body(), l_res.body().contains("<D:version-name>2</D:version-name>"));
		// A length of 6 is "second", the content of version 2.
		assertTrue(l_res.body(), l_res.body().contains("<D:getcontentlength>6</D:getcontentlength>"));
	}
}
