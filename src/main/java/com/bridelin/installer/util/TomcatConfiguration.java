/*
 * Runs a text menu that shows a BundledServer's current settings and lets the user change them.
 * The settings are JDK home, admin user, realm and password, HTTP port, the auto-reload setting
 * shown as remote admin, and maximum heap size. Each answer is written straight into the server's
 * settings; besides the discard flag, nothing is kept here. askQuestions reads menu numbers from
 * the SafeBufferedReader and gathers details through Question prompts. On exit it insists on a
 * non-blank admin password unless the user chose to discard.
 */
package com.bridelin.installer.util;

import com.bridelin.storageServer.api.installer.BundledServer;

/**
 * TomcatConfiguration asks users questions about how the server
 * should be configured.
 * 
 */
public class TomcatConfiguration {

	/**
	 * Construct a new TomcatConfiguration class that displays and changes
	 * values of the given server.
	 * @param p_server the server to read values from
	 */
	public TomcatConfiguration(BundledServer p_server) {
		m_server = p_server;
	}

	/**
	 * Ask the user a series of questions about the server configuration.
	 * @param p_reader the reader to read questions from
	 * @return true unless the user chose to discard the changes.
	 */
	public boolean askQuestions(SafeBufferedReader p_reader) throws java.io.IOException, com.bridelin.common.api.BridelinException {
		int l_choice;
		Question l_question;
		do {
			printMenu();
			String l_num = InstallerUtil.trimString(p_reader.readLine());
			if (l_num == null || l_num.length() == 0) {
				l_choice = EXIT_DISCARD;
			} else {
				try {
					l_choice = Integer.parseInt(l_num);
				} catch (NumberFormatException l_nfe) {
					l_choice = INVALID;
					InstallerUtil.println("INVALID_CHOICE");
				}
			}
			if (l_choice > INVALID && l_choice <= EXIT_SAVE) { //as long as the user enters a valid number
				InstallerUtil.logResponse(Integer.toString(l_choice), false);
				switch (l_choice) {
					case 2:
						l_question = new Question("ENTER_PATH_TO_JDK");
						l_question.setDefault(getJDKHome());
						m_server.getJDKHome().setValue(l_question.ask());
						break;
					case 3:
						l_question = new Question("ENTER_USERNAME_ADMIN_TOOL");
						l_question.setDefault(getAdminUsername());
						String l_username = l_question.ask();
						l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
						l_question.setIsPassword(true);
						String l_password = l_question.ask();
						// Options 3, 4 and 5 all set realm, username and password together, taking
						// the parts not asked from the current values, and each prompts for a
						// password passed as plain text.
						String l_adminRealm = getAdminRealm();
							m_server.setAdminCredentialsTextPassword(l_adminRealm, l_username, l_password);
						break;
					case 4:
						l_question = new Question("TC_ENTER_REALM_ADMIN_TOOL");
						l_question.setDefault(getAdminRealm());
						l_adminRealm = l_question.ask();
						l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
						l_question.setIsPassword(true);
						l_password = l_question.ask();
						l_username = getAdminUsername();
						m_server.setAdminCredentialsTextPassword(l_adminRealm, l_username, l_password);
						break;
					case 5:
						l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
						l_question.setIsPassword(true);
						m_server.setAdminCredentialsTextPassword(getAdminRealm(), getAdminUsername(), l_question.ask());
						break;
					case 6:
						int l_currentPort = getHTTPPort();
						l_question = new Question("TC_ENTER_HTTP_PORT");
						// The current port, 8080 if unreadable, is the default; the setting is
						// written only if the answer differs.
						l_question.setDefault(l_currentPort + "");
						int l_newPort = l_question.askInt("JDBC_PORT_NOT_VALID");
						if (l_newPort != l_currentPort) {
							m_server.getHTTPPort().setValue(l_newPort);
						}
						break;
					case 7:
						// Flips the auto-reload setting; an unset value reads as false, so the
						// first choice sets it true.
						m_server.getAutoReloadOfChanges().setValue(!isRemoteAdminEnabled());
						break;
					case 8:
						l_question = new Question("TC_ENTER_VM_MAX_HEAPSIZE");
						l_question.setDefault(getMaxHeapSize());
						String l_response = l_question.ask();
						// 0 selects TC_DEFAULT; other integers are stored normalized, so 0512
						// becomes 512, while non-numeric text prints an error and keeps the old
						// value.
						if (l_response.equals("0")) {
							m_server.getMaximumJavaHeapSize().setValue("TC_DEFAULT");
						} else {
							try {
								m_server.getMaximumJavaHeapSize().setValue(Integer.toString(Integer.parseInt(l_response)));
							} catch (NumberFormatException l_nfe) {
								InstallerUtil.println("TC_SIZE_NOT_VALID", l_response);
							}
						}
						break;
					// Falls through to default after setting the flag; choice 10 also lands in
					// default and ends the loop without it.
					case EXIT_DISCARD:
						m_discardChanges = true;
					default:
						break;
				}
			}
		} while (l_choice != EXIT_DISCARD && l_choice != EXIT_SAVE && !p_reader.isClosed());

		//one final wrench -- the admin password cannot be blank.  If it is, force the admin
		//to enter a valid one
		l_question = new Question("ENTER_PASSWORD_ADMIN_TOOL");
		l_question.setIsPassword(true);
		// One prompt is reused and repeated until the server reports a non-blank password; only a
		// discard, including an empty line, skips this.
		while (m_server.isAdminPasswordBlank() && !m_discardChanges) { //loop until not blank or user discards changes
			InstallerUtil.println("TC_ADMIN_PASSWORD_BLANK");
			m_server.setAdminCredentialsTextPassword(getAdminRealm(), getAdminUsername(), l_question.ask());
		}
		if (m_discardChanges) {
			return(false);
		}
		return(true);
	}

	private String getJDKHome() {
		try {
			return(m_server.getJDKHome().getValue());
		} catch (com.bridelin.common.api.NoValueException l_nve) {
			return("");
		}
	}

	private String getAdminUsername() {
		try {
			return(m_server.getAdminUsername());
		} catch (com.bridelin.common.api.BridelinException l_nve) {
			return("");
		}
	}

	private String getAdminRealm() {
		try {
			return(m_server.getAdminRealm());
		} catch (com.bridelin.common.api.BridelinException l_nve) {
			return("");
		}
	}

	private boolean isRemoteAdminEnabled() {
		try {
			return(m_server.getAutoReloadOfChanges().getValue());
		} catch (com.bridelin.common.api.NoValueException l_nve) {
			return(false);
		}
	}

	private int getHTTPPort() {
		try {
			return(m_server.getHTTPPort().getValue());
		} catch (com.bridelin.common.api.BridelinException l_nve) {
			return(8080);
		}
	}

	private String getMaxHeapSize() {
		try {
			return(m_server.getMaximumJavaHeapSize().getValue());
		} catch (com.bridelin.common.api.BridelinException l_nve) {
			return("");
		}
	}

	/**
	 * Each setting is shown with its value in brackets; port -1 shows as TC_DISABLED, and the
	 * prompt offers 9 as default.
	 */
	private void printMenu() throws java.io.IOException {
		InstallerUtil.println();
		InstallerUtil.print("      ");
		InstallerUtil.println("TC_CONFIGURE");
		InstallerUtil.println();
		InstallerUtil.print("    "); InstallerUtil.println("TC_JAVA_HOME");
		InstallerUtil.println(IND+"["+getJDKHome()+"]");
		InstallerUtil.print("    "); InstallerUtil.println("TC_ADMIN_USER");
		InstallerUtil.println(IND+"["+getAdminUsername()+"]");
		InstallerUtil.print("    "); InstallerUtil.println("TC_ADMIN_REALM");
		InstallerUtil.println(IND+"["+getAdminRealm()+"]");
		InstallerUtil.print("    "); InstallerUtil.println("TC_ADMIN_PASS");
		InstallerUtil.print("    "); InstallerUtil.println("TC_LISTEN_PORT");
		InstallerUtil.print(IND+"[");
		InstallerUtil.print((getHTTPPort() == -1) ? "TC_DISABLED" : getHTTPPort()+"");
		InstallerUtil.println("]");
		InstallerUtil.print("    "); InstallerUtil.println("TC_ENABLE_REMOTEADMIN");
		InstallerUtil.print(IND+"["); InstallerUtil.print(isRemoteAdminEnabled() ? "TC_ENABLED" : "TC_DISABLED"); InstallerUtil.println("]");
		InstallerUtil.print("    "); InstallerUtil.println("TC_VM_MAX_HEAPSIZE");
		InstallerUtil.print(IND+"["); InstallerUtil.print(getMaxHeapSize()); InstallerUtil.println("]");
		InstallerUtil.print("    "); InstallerUtil.println("TC_RETURN");
		InstallerUtil.print("    "); InstallerUtil.println("TC_RETURNSAVE");
		InstallerUtil.print("  ["+EXIT_DISCARD+"]: ");
	}

	/**
	 * Once set, stays true for later calls on the same object.
	 */
	private boolean m_discardChanges;
	private BundledServer m_server;

	/**
	 * Choices must be above INVALID and at most EXIT_SAVE to reach the switch.
	 */
	private static final int INVALID = 1;
	private static final int EXIT_DISCARD = 9;
	private static final int EXIT_SAVE = 10;
	private static final String IND = "        ";
	
	private static final int HEAP_SIZE_DEFAULT = -1;

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/TomcatConfiguration.java,v 42.12 2004/08/03 00:21:52 asmith Exp $");
}
