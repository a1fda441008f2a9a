/*
 * Tests external storage locations against a test database set up by TestBase. Each test creates
 * and commits its own location. The tests check that a binary object is written to, read from and
 * deleted in a file of the location, that filtered content is stored deflated and copied out in
 * plain form, and that the location cache keeps a stale value until a local reload.
 */
package com.bridelin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.testbase.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** External storage locations, binary objects kept in their files, and the cache reload. */
public class ExternalStorageTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestBase.init();
	}

	private static ExternalStorageLocationImpl createLocation(String p_path) throws Exception
	{
		// Commits the new location so StorageLocationImpl.find and the cache lookups below can see
		// it.
		Context l_context = AdminUtil.getContextForAdmin("ExternalStorageTest");
		ExternalStorageLocation l_loc = ExternalStorageLocation.create(p_path, p_path, l_context);
		l_context.commitContext();
		return (ExternalStorageLocationImpl) l_loc;
	}

	@Test
	public void binaryObjectIsKeptInAFileOfTheLocation() throws Exception
	{
		File l_dir = Files.createTempDirectory("extstore").toFile();
		ExternalStorageLocationImpl l_loc = createLocation(l_dir.getAbsolutePath());
		// ID 0 always maps to the database storage singleton and -1 maps to no location, so
		// neither is ever an external location ID.
		assertEquals(l_loc, StorageLocationImpl.find(l_loc.getID()));
		assertSame(DatabaseStorageLocationImpl.getInstance(), StorageLocationImpl.find(0));
		assertNull(StorageLocationImpl.find(-1));

		String l_name = FileSystemBinaryObjectStorage.createFilename(l_loc, 4711, "pool1", new Timestamp(System.currentTimeMillis()));
		FileSystemBinaryObjectStorage l_storage = new FileSystemBinaryObjectStorage(l_loc, l_name);
		byte[] l_data = new byte[150000];
		// The pattern (i*31) cast to a byte varies from byte to byte, so a shifted or truncated
		// copy fails assertArrayEquals; 150000 bytes is enough to span several buffers.
		for (int i = 0; i < l_data.length; i++)
			l_data[i] = (byte) (i * 31);
		OutputStream l_out = new StorageOutputStream(l_storage);
		l_out.write(l_data);
		// The stream is closed before the file and size checks, so the bytes are already written
		// through to the file.
		l_out.close();

		assertTrue(new File(l_dir, l_name).isFile());
		assertEquals(l_data.length, l_storage.getSize());
		InputStream l_in = new StorageInputStream(l_storage);
		ByteArrayOutputStream l_read = new ByteArrayOutputStream();
		l_in.transferTo(l_read);
		assertArrayEquals(l_data, l_read.toByteArray());

		// After delete, exists() is false.
		l_storage.delete();
		assertFalse(l_storage.exists());
	}

	/** Stores the content deflated; its input stream cannot be read once closed. */
	public static class DeflateFilter extends StorageFilter
	{
		public FilterInputStream getFilterInputStream(InputStream p_in)
		{
			// The inflater reads straight from the stored bytes, with no separate buffer.
			return new InflaterInputStream(p_in);
		}

		public FilterOutputStream getFilterOutputStream(OutputStream p_out)
		{
			return new DeflaterOutputStream(p_out);
		}
	}

	@Test
	public void filteredContentIsCopiedToAnUnfilteredStorage() throws Exception
	{
		File l_dir = Files.createTempDirectory("extfilter").toFile();
		ExternalStorageLocationImpl l_loc = createLocation(l_dir.getAbsolutePath());
		Timestamp l_now = new Timestamp(System.currentTimeMillis());
		FileSystemBinaryObjectStorage l_deflated = new FileSystemBinaryObjectStorage(l_loc, FileSystemBinaryObjectStorage.createFilename(l_loc, 1, "pool1", l_now));
		String l_plainName = FileSystemBinaryObjectStorage.createFilename(l_loc, 2, "pool1", l_now);
		byte[] l_data = new byte[70000];
		for (int i = 0; i < l_data.length; i++)
			l_data[i] = (byte) (i % 251);

		FilterEngine l_source = new FilterEngine(l_deflated, new DeflateFilter());
		// The engine is opened for writing, all bytes are put at offset 0 and the engine is
		// closed, so the deflated file is complete before the copy reads it.
		l_source.openForWrite(1);
		l_source.putBytes(0, l_data);
		l_source.closeAfterWrite();

		// The target engine has a null filter, so its file holds the bytes exactly as they come
		// from the source engine.
		FilterEngine.copyContentTo2(new FilterEngine(new FileSystemBinaryObjectStorage(l_loc, l_plainName), null), 2, null, -1, l_source, 1);
		// Matching the raw file to l_data shows that the source was inflated during the copy and
		// nothing was filtered on the way out.
		assertArrayEquals(l_data, Files.readAllBytes(new File(l_dir, l_plainName).toPath()));
	}

	@Test
	public void reloadPicksUpAChangeMadeByAnotherServer() throws Exception
	{
		ExternalStorageLocationImpl l_loc = createLocation("/tmp/before");
		assertEquals("/tmp/before", ExternalStorageLocationImpl.findExternalStorageLocation(l_loc.getID()).getUnixStorageLocation());
		try (Connection l_conn = TestBase.connect(TestBase.getGlobalDatabaseName());
			 PreparedStatement l_stmt = l_conn.prepareStatement(
				 "UPDATE XY_STORAGE_LOCATIONS SET UNIX_STORAGE_LOCATION = ? WHERE STORAGE_LOCATION_ID = ?"))
		{
			// The direct SQL update changes the row without the location cache knowing.
			l_stmt.setString(1, "/tmp/after");
			l_stmt.setInt(2, l_loc.getID());
			l_stmt.executeUpdate();
		}
		// The cache still returns the old path, which shows that lookups read from the cache and
		// not from the database.
		assertEquals("/tmp/before", ExternalStorageLocationImpl.findExternalStorageLocation(l_loc.getID()).getUnixStorageLocation());

		Properties l_reload = new Properties();
		// Setting only the EXTSTORAGELOCATIONS property to "Y" asks reloadLocal to reload just
		// that cache, after which the new path is visible.
		l_reload.setProperty(ReloadableCache.EXTSTORAGELOCATIONS.getPropertyName(), "Y");
		CacheMaster.reloadLocal(l_reload);
		assertEquals("/tmp/after", ExternalStorageLocationImpl.findExternalStorageLocation(l_loc.getID()).getUnixStorageLocation());
	}
}
