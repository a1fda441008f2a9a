/*
 * Runs a full-text search over the files below a non-root entry and returns the names of the files
 * whose bytes contain the search text. It finds the entry's top-level directory to get its
 * document store name, then queries the files under the entry to the given depth. Each file's
 * content is streamed into a TextSearchOutputStream, which stores nothing and only records whether
 * the search bytes appeared. Case handling comes from m_caseSensitive, which subclasses may clear
 * in their constructors.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.BinaryTextSearchQuery;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.api.FullTextSearch;
import com.bridelin.webdav.dasl.api.ScopeException;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * <p>Description: Implementation of FullTextSearch where the text is treated as bytes.
 *   This Implementation should be subclassed to provide different case sensitivity.</p>
 *
 */

public class BinaryTextSearchImpl implements FullTextSearch {

  /**
   * @see FullTextSearch#performSearch
   */
  public String[] performSearch(
    Context            p_context,
    VirtualServer      p_virtualServer,
    String             p_entryName,
    int                p_depth,
    String             p_text
  ) throws BridelinException {

    // Root and empty scopes are rejected before any directory lookup or query runs.
    if(p_entryName == null || p_entryName.equals("") || p_entryName.equals("/"))
    {
      throw new ScopeException("BinaryTextSearchImpl:62  Body contains search is not supported on root", p_context);
    }

    FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find(p_virtualServer, FileSystemUtil.getTopLevelDirectory(p_entryName), p_context);

    if(l_rd == null) {
      throw new StorageServerException("BinaryTextSearchImpl:10 No Such Root Directory", p_context);
    }

    String fileSystem = l_rd.getDocumentStoreName();
    String[] l_return;
    try {
      // The result holds File objects, as the cast in the loop expects.
      Vector l_dirents = BinaryTextSearchQuery.executeSearchFilesQuery(
                       p_virtualServer,
                       p_entryName,
                       p_depth,
                       (ContextImpl)p_context,
                       fileSystem);

      if(l_dirents.size() == 0){
        return new String[0];
      }

      Vector l_hits    = new Vector(10);
      String l_defaultEncoding = Parameters.getDefaultCharset();
      TextSearchOutputStream l_out;
      try {
        // This default-charset stream is built once and reset for each file; its constructor
        // throws InternalException for a null or empty p_text.
        l_out = new TextSearchOutputStream(p_text, l_defaultEncoding, m_caseSensitive);
      } catch (InternalException l_ie) {
        throw new StorageServerException("BinaryTextSearchImpl:20", l_ie, p_context);
      }

      int l_count = l_dirents.size();
      File l_file;
      String l_fileCharset = null;
      for(int i = 0; i < l_count; i++){
        l_file = (File) l_dirents.elementAt(i);

        // first test file with its own charset unless that is the default charset
        l_fileCharset = l_file.getFileCharset();
        // A file whose charset is empty or equals the default skips this block and is searched
        // only below. With a different charset, only this block runs, unless that charset is
        // unsupported.
        if(!l_fileCharset.equals(l_defaultEncoding) && !l_fileCharset.equals("")) {
          try {
            // Built per file because the search bytes depend on the encoding.
            TextSearchOutputStream l_outOtherCharset = new TextSearchOutputStream(p_text, l_fileCharset, m_caseSensitive);
            l_outOtherCharset.reset();
            // The whole file is read from offset 0 to its entry size; once a match is found, the
            // stream ignores further writes.
            l_file.getFileContent(l_outOtherCharset, 0L, l_file.getEntrySize(), false, false, false, false);
            if(l_outOtherCharset.isFound()) l_hits.addElement(l_file.getName());
          } catch(UnsupportedEncodingException l_uee) {
            // Falling back to the default makes the block below search this file instead, so it is
            // still checked.
            l_fileCharset = l_defaultEncoding;
          }
        }

        // test file in default charset
        if(l_fileCharset.equals(l_defaultEncoding) || l_fileCharset.equals("")) {
          // Clears the found state left by the previous file.
          l_out.reset();
          l_file.getFileContent(l_out, 0L, l_file.getEntrySize(), false, false, false, false);
          if(l_out.isFound()) l_hits.addElement(l_file.getName());
        }
      }

      l_return = new String[l_hits.size()];
      l_hits.copyInto(l_return);
    } catch(BandwidthExceededException l_bee) {
      throw new StorageServerException("BinaryTextSearchImpl:20", l_bee, p_context);
    } catch(UnsupportedEncodingException l_uee) {
      // Only the default charset failing at stream creation reaches here; per-file charset
      // failures are handled inside the loop.
      throw new InternalException("BinaryTextSearchImpl:131", l_uee);
    }

    if(XSSLog.m_bWebDavTrace) XSSLog.log(XSSLog.WEBDAV_TRACE, "BinaryTextSearchImpl:117", "Full text search for '" + p_text + "' returned " + l_return.length + " hits.");

    return l_return;
  }

  /**
   * Cleared by CaseInsensitiveTextSearchImpl so both letter cases match.
   */
  protected boolean m_caseSensitive = true;
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/BinaryTextSearchImpl.java,v 42.2 2004/10/02 00:00:06 mjones Exp $");
}
