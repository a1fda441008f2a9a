package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirusScanResult;

import java.io.File;

/**
 * Result of one virus scan. m_returnCode is expected to hold CLEAN, FIXED or UNFIXABLE.
 */
public class VirusScanResultImpl extends VirusScanResult {

  /** VirusScanner clean */
  public static final int CLEAN       = 0;
  /** VirusScanner fixed and passed */
  public static final int FIXED       = 1;
  /** VirusScanner left infected, not fixed and failed */
  public static final int UNFIXABLE   = 2;

  /** clean, fixed, unfixable */
  public int    m_returnCode;
  /** VirusScanner returned information */
  public String m_info;
  /** when returns FIXED, a new file will be generated - point to it here */
  public File   m_newFile;

  /**
   * Fields are stored as given. The code is not checked against the three constants, and null info
   * or file is accepted.
   */
  public VirusScanResultImpl(int p_returnCode, String p_info, File p_newFile) {
    m_returnCode  = p_returnCode;
    m_info        = p_info;
    m_newFile     = p_newFile;
  }

  private static final String RCSVersion =
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/VirusScanResultImpl.java,v 42.0 2003/12/05 01:58:13 rsmith Exp $");
}
