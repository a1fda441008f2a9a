package com.bridelin.common.api;

import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.io.File;

/**
 *  FilterCommandLineVirusScanner is the representation of a specific plug-in.  This class makes
 *  use of the parameter copyingCommandLineVirusScannerDirectory for its temporary copies.
 */
public abstract class FilterCommandLineVirusScanner extends CommandLineVirusScanner {
	/**
	 * Run the scan process.  A filtered (clear text) copy of the supplied file is made and
	 * that copy is then scanned.
	 * @param p_file the file to scan.
	 * @return a <code>VirusScanResult</code> object containing the result of the scan.
	 */
	public VirusScanResult scan( VirusScanFile p_file ) throws PlugInException {
		/*
		 * Make an unfiltered (clear text) copy of the file in the scan directory.
		 */
	    m_clearTextCopyToScan = p_file.makeFilteredCopy( m_inscanDir, p_file.getName() );
			
	    /*
	     * Keep a second copy of the clear text that is not handed to the scan.
	     */
	    VirusScanResult l_result;
	    try {
	    m_preScanClearText = m_clearTextCopyToScan.makeCopy( m_inscanDir, NON_SCANNED_COPY + m_clearTextCopyToScan.getName() );
	    try {
			
		/*
		* Scan the clear text file.
		*/		
		l_result = super.scan( m_clearTextCopyToScan );
	
		/* 
		 * Delete both temporary clear-text files once the results are known.
		 */
		} finally {
		m_preScanClearText.delete();
		}
		} finally {
		// The fields still refer to both copies after these delete calls, so the getters below
		// return the same objects once scan has returned.
		m_clearTextCopyToScan.delete();
		}
				
		
		return l_result;
	}	
	/**
	 * Maps the exit code of the scanner process to a result.
	 */
	public abstract VirusScanResult processExitCode(int p_exitCode) throws PlugInException;
	
	/**
	 * Returns the temporary copy that was scanned.
	 */
	public VirusScanFile getScannedTempCopy() {
	    // Null until scan has run at least once; otherwise the copy last passed to super.scan.
	    return m_clearTextCopyToScan;
	}
	
	/**
	 * Returns the temporary copy that was not scanned.
	 */
	public VirusScanFile getNonScannedTempCopy() {
	    // Null until scan has run; otherwise the CopyOf_ copy from the same scan directory.
	    return m_preScanClearText;
	}
	
	protected FilterCommandLineVirusScanner()  throws PlugInException {
		// The directory is read once per instance, so a later parameter change does not move an
		// existing scanner.
		String l_tmpPath = Parameters.getCopyingCommandLineVirusScannerDirectory();
		l_tmpPath = l_tmpPath.trim();
		// An empty value is only logged; construction still continues with a File built from the
		// empty path.
		if ( l_tmpPath.equals( "" ) ) {
			XSSLog.log(XSSLog.VIRUSSCAN_INFO,"FilterCommandLineVirusScanner:59","Invalid virus scan external storage location.  Please check the parameters.");
		}

		m_inscanDir = new File( l_tmpPath );
		// mkdir creates only the last directory of the path, so its parent has to exist already.
		if ( !(m_inscanDir.exists()) )
			m_inscanDir.mkdir();		
	}
	
	private File m_inscanDir = null;
	private VirusScanFile m_preScanClearText = null;
	private VirusScanFile m_clearTextCopyToScan = null;
	
	/**
	 * Prefix for the unscanned copy, e.g. report.doc gives CopyOf_report.doc.
	 */
	private static final String NON_SCANNED_COPY = "CopyOf_";
		
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/FilterCommandLineVirusScanner.java,v 42.5 2004/08/17 23:32:48 builder2 Exp $"); 
}
