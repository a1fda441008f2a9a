package com.bridelin.webdav.dasl;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * <p>Description: This is an OutputStream where no data will actually be written.  It is used to
 * determine if a substring is within that data.</p>
 *
 */

public class TextSearchOutputStream extends OutputStream 
{
  //buffer to use for single-byte writes (write(int))
  private byte[] m_singleByte = new byte[1];
  private byte[] m_searchBytes;
  // the data bytes matched so far, which may come from earlier writes
  private byte[] m_matchedBytes;
  private byte m_firstByte;
  private byte[] m_searchBytesOppositeCase;
  private byte m_firstByteOppositeCase;
  private boolean m_caseSensitive;

  /**
   * The search text is encoded once, and null or empty text is rejected. Case-insensitive mode
   * also encodes the case-inverted text. Each position then matches either byte, so "Ab" matches
   * "ab", "AB", "aB" and "Ab".
   */
  public TextSearchOutputStream(String p_searchString, String p_encoding, boolean p_caseSensitive)
    throws InternalException, UnsupportedEncodingException
  {
    if(p_searchString != null && !p_searchString.equals("")) {
      if(p_encoding == null) {
        throw new InternalException("TextSearchOutputStream:12 Encoding For Search Not Specified");
      }
      m_searchBytes = p_searchString.getBytes(p_encoding);
      m_firstByte = m_searchBytes[0];
      m_matchedBytes = new byte[m_searchBytes.length];
      m_caseSensitive = p_caseSensitive;
      if(!m_caseSensitive){
        String l_inverted = invertCase(p_searchString, p_encoding);
        m_searchBytesOppositeCase = l_inverted.getBytes(p_encoding);
        m_firstByteOppositeCase = m_searchBytesOppositeCase[0];
      }
    } else {
      throw new InternalException("TextSearchOutputStream:10 Search String Not Specified");
    }
  }

  /**
   * The one-byte buffer is shared between calls, hence synchronized.
   */
  public synchronized void write(int b) {
    m_singleByte[0] = (byte) b;
    // Once a match is found, further data is ignored until reset().
    if(m_status == STATUS_FOUND) {
      return;
    }
    search(m_singleByte,0,1);
  }

  public synchronized void write(byte src[], int offset, int length) 
  {
    if(length == 0) {
      return;
    }

    if(m_status == STATUS_FOUND) {
      return;
    }
    search(src,offset,length);
  }

  public void reset(){
    m_status = STATUS_LOOK_FOR_FIRST;
  }

  public boolean isFound(){
    if(m_status == STATUS_FOUND) return true;
    return false;
  }

  /**
   * State carries over between write calls, so a match split across two buffers is still found.
   * m_posInSearchBytes counts how many search bytes have matched so far.
   */
  private void search(byte[] p_buf, int p_pos, int p_length){
    byte[] l_buf = p_buf;
    int l_bufpos = p_pos;
    int l_bufend = p_pos + p_length;

    while(m_status != STATUS_FOUND){
      if(m_status == STATUS_LOOK_FOR_FIRST){//look through the data for the first byte
        //if case insensitive, look for both versions of the byte
        if(m_caseSensitive || m_firstByte == m_firstByteOppositeCase){
          while(l_bufpos < l_bufend && l_buf[l_bufpos] != m_firstByte) l_bufpos++;
        }else{
          while(l_bufpos < l_bufend && 
            (l_buf[l_bufpos] != m_firstByte && l_buf[l_bufpos] != m_firstByteOppositeCase)) l_bufpos++;
        }
        if(l_bufpos >= l_bufend) break;
        // Matching continues with the byte after the first one.
        m_matchedBytes[0] = l_buf[l_bufpos];
        l_bufpos++;
        m_status = STATUS_FOUND_FIRST;
        m_posInSearchBytes = 1;
      }
      if(m_status == STATUS_FOUND_FIRST){//the first byte has been found, now check subsequent bytes
        //get the end position of the remaining search bytes within the input
        int l_start = l_bufpos;
        // Bytes still needed: for a 5-byte pattern with 2 already matched, l_end is l_start + 3.
        int l_end = l_start +  m_searchBytes.length - m_posInSearchBytes;
        while(l_start < l_end){
          //if at the end of the input byte buffer, we'll have to wait for the next buffer
          if(l_start >= l_bufend){
            // This buffer ends mid-match. The partial state is kept for the next write.
            return;
          }
          if(l_buf[l_start] != m_searchBytes[m_posInSearchBytes] &&
            (m_caseSensitive || l_buf[l_start] != m_searchBytesOppositeCase[m_posInSearchBytes])){
            // A match may start inside the bytes matched so far, so all but their first are
            // searched again. l_bufpos is not advanced here, so the mismatching byte is then tried
            // again.
            int l_matched = m_posInSearchBytes;
            m_posInSearchBytes = 0;
            m_status = STATUS_LOOK_FOR_FIRST;
            search(Arrays.copyOfRange(m_matchedBytes, 1, l_matched), 0, l_matched - 1);
            break;  //we found a difference
          }
          m_matchedBytes[m_posInSearchBytes] = l_buf[l_start];
          l_start++;
          l_bufpos++;
          m_posInSearchBytes++;
        }
        if(m_posInSearchBytes == m_searchBytes.length){
          m_status = STATUS_FOUND;
          return;
        }
      }
    }
  }

  /**
   * Swaps the case of each char one by one. Chars without case are kept as they are, and so are
   * chars whose other case encodes to a different number of bytes (such as the dotless i), so
   * that both byte arrays stay aligned.
   */
  private String invertCase(String p_src, String p_encoding) throws UnsupportedEncodingException{
    StringBuffer l_dst = new StringBuffer();
    for(int i=0; i < p_src.length(); i++){
      char c = p_src.charAt(i);
      if(Character.isUpperCase(c)){
        l_dst.append(Character.toLowerCase(c));
      }else if(Character.isLowerCase(c)){
        l_dst.append(Character.toUpperCase(c));
      }else{
        l_dst.append(c);
      }
      if(String.valueOf(l_dst.charAt(i)).getBytes(p_encoding).length != String.valueOf(c).getBytes(p_encoding).length){
        l_dst.setCharAt(i, c);
      }
    }
    return l_dst.toString();
  }

  private int m_status = STATUS_LOOK_FOR_FIRST;
  private int m_posInSearchBytes = 0;

  private static final int STATUS_LOOK_FOR_FIRST = 0;
  private static final int STATUS_FOUND_FIRST = 1;
  private static final int STATUS_FOUND = 2;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/TextSearchOutputStream.java,v 42.1 2004/03/26 03:21:32 lgreen Exp $");
}
