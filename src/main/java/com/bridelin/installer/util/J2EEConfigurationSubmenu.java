/*
 * Presents a numbered console menu of J2EE deployment settings and writes each answer back into
 * the server, admin-info and install-model objects given to the constructor. doMenu repeatedly
 * prints the menu through printMenu, reads one line, and turns it into a choice. Options 1 to 6
 * each build a Question whose default is the setting's current value, then store the answer.
 * Option 7 hands off to the install model's configureJ2EEServer. A blank line or 0 ends the loop,
 * and so does a closed reader.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.J2EEServer;

import java.io.IOException;

public class J2EEConfigurationSubmenu
    {
        private J2EEServer m_server;
        private AdminServerInfo m_adminInfo;
        private InstallModel m_installModel;

        /**
         * Column, counted from the start of the line, at which printItem aims to start each
         * bracketed value.
         */
        private static final int TAB = 50;
        /**
         * Marks a line that could not be parsed as a number; the range check treats it like any
         * other out-of-range value and redraws the menu.
         */
        private static final int INVALID = -1;
        /**
         * Both a typed 0 and an empty line map to this value, which is what ends the do-while
         * loop.
         */
        private static final int EXIT = 0;
        /**
         * Highest option number handled by the switch; larger numbers are ignored and the menu is
         * shown again.
         */
        private static final int MENU_MAX = 7;
    
        public J2EEConfigurationSubmenu (J2EEServer p_server, AdminServerInfo p_adminInfo, InstallModel p_installModel)
            {
                m_server = p_server;
                m_adminInfo = p_adminInfo;
                m_installModel = p_installModel;
            }

        /**
         * Runs until the user picks 0 or gives an empty line, or the reader reports it is closed;
         * each pass reprints the menu, so the values shown always reflect the last change.
         */
        public void doMenu (SafeBufferedReader p_reader) throws IOException, BridelinException
            {
                int l_choice;
                do
                    {
                        printMenu();
                        String l_num = InstallerUtil.trimString(p_reader.readLine());
                        // A null or empty line is taken as a request to leave the menu.
                        if (l_num == null || l_num.length() == 0)
                            {
                                l_choice = EXIT;
                            }
                        else
                            {
                                try
                                    {
                                        l_choice = Integer.parseInt(l_num);
                                    }
                                catch (NumberFormatException l_nfe)
                                    {
                                        l_choice = INVALID;
                                        InstallerUtil.println("INVALID_CHOICE");
                                    }
                            }
                        
                        // Inside a do-while, continue jumps to the loop condition, and values such
                        // as -1, -3 or 9 are not EXIT, so the menu is simply shown again. A typed
                        // 0 passes this check, matches no case and then ends the loop.
                        if (l_choice <= INVALID || l_choice > MENU_MAX)
                            {
                                continue;
                            }
                        
                        Question l_question;
                        switch(l_choice)
                            {
                            case 1:
                                // askContextRoot
                                l_question = new Question("J2EE_ENTER_WEBDAV_ROOT");
                                // The prompt's default is the current context value, or the
                                // context's own default when none is set, so pressing Enter keeps
                                // it.
                                l_question.setDefault(m_server.getWebDAVContext().getValueOrDefault());
                                // askContextRoot keeps asking until the answer is "/" or contains
                                // no slash at all.
                                m_server.getWebDAVContext().setValue(l_question.askContextRoot());
                                break;
                            case 2:
                                l_question = new Question("J2EE_ENTER_SERVER_IP");
                                l_question.setDefault(m_adminInfo.getServerIPAddress().getValueOrDefault());
                                m_adminInfo.getServerIPAddress().setValue(l_question.ask());
                                break;
                            case 3:
                                l_question = new Question("J2EE_ENTER_SERVER_NETMASK");
                                l_question.setDefault(m_adminInfo.getServerNetmask().getValueOrDefault());
                                m_adminInfo.getServerNetmask().setValue(l_question.ask());
                                break;
                            case 4:
                                l_question = new Question("J2EE_ENTER_SERVER_GROUP");
                                l_question.setDefault(m_adminInfo.getServerGroup().getValueOrDefault());
                                m_adminInfo.getServerGroup().setValue(l_question.ask());
                                break;
                            case 5:
                                l_question = new Question("J2EE_ENTER_ADMIN_ROLE");
                                l_question.setDefault(m_server.getAdminRole().getValueOrDefault());
                                m_server.getAdminRole().setValue(l_question.ask());
                                break;
                            case 6:
                                l_question = new Question("J2EE_CHOOSE_EAR_TYPE");
                                ObservableInteger l_type = m_server.getEARType();
                                // The stored EAR type is a zero-based list position, while the
                                // list shown to the user starts at 1. A stored 1 therefore becomes
                                // the default "2", and an unset value falls back to 0, giving "1".
                                int l_default = 0;
                                try { l_default = l_type.getValue(); } catch (NoValueException l_nve) {}
                                l_question.setDefault(l_default+1+"");
                                // The order of these three labels fixes which number each one
                                // gets, so it must match how the type is read back in printMenu.
                                int l_selection = l_question.askFromList("INVALID_CHOICE", new String[]{InstallerUtil.getTranslatedString("J2EE_STANDARD_EAR"),
																																																					 InstallerUtil.getTranslatedString("J2EE_BEA_81_EAR"),
																																																					 InstallerUtil.getTranslatedString("J2EE_STANDARD_EAR_NO_CODE")
																																																				 });
                                // askFromList returns the zero-based position, so typing 3 stores
                                // 2.
                                l_type.setValue(l_selection);
                                break;
                            case 7:
                                m_installModel.configureJ2EEServer();
                                break;
                            }
                    } while (l_choice != EXIT && !p_reader.isClosed());
            }
        
        /**
         * Prints the title, the five text settings with their current values, the EAR type, and
         * then the build and return lines. It ends with the prompt "[0]: " and no newline, so the
         * user types on the same line, and an empty answer means 0.
         */
        private void printMenu () throws IOException
            {
                InstallerUtil.println();
                InstallerUtil.print("      ");
                InstallerUtil.println("J2EE_CONFIGURE");
                InstallerUtil.println();

                printItem("J2EE_WEBDAV_ROOT", m_server.getWebDAVContext().toString());
                printItem("J2EE_SERVER_IP", m_adminInfo.getServerIPAddress().toString());
                printItem("J2EE_SERVER_NETMASK", m_adminInfo.getServerNetmask().toString());
                printItem("J2EE_SERVER_GROUP", m_adminInfo.getServerGroup().toString());
                printItem("J2EE_SERVER_ADMIN_ROLE", m_server.getAdminRole().toString());
								String l_desc = "";
								int l_type = 0;
								// An unset EAR type is shown as if it were 0.
								try { l_type = m_server.getEARType().getValue(); } catch (NoValueException l_nve) {}
								// A value that matches none of the three constants leaves the
								// description empty, so the row shows "[]".
								switch (l_type) {
								case J2EEServer.STANDARD_EAR:
									l_desc = InstallerUtil.getTranslatedString("J2EE_STANDARD_EAR");
									break;
								case J2EEServer.BEA_81_EAR:
									l_desc = InstallerUtil.getTranslatedString("J2EE_BEA_81_EAR");
									break;
								case J2EEServer.STANDARD_EAR_NO_CODE:
									l_desc = InstallerUtil.getTranslatedString("J2EE_STANDARD_EAR_NO_CODE");
									break;
								default:
									break;
								}
                printItem("J2EE_EAR_TYPE", l_desc);
                InstallerUtil.print("    ");
                InstallerUtil.println("J2EE_BUILD_EAR");

                InstallerUtil.print("    ");
                InstallerUtil.println("J2EE_RETURN");
                InstallerUtil.println();

                InstallerUtil.print("  [0]: ");
            }

        /**
         * Pads with spaces so that the bracket lands near column TAB. The indent is 4, so with a
         * 20-character translated label the loop adds 46 - 20 = 26 spaces. A label of 46
         * characters or more gets no padding.
         */
        private void printItem(String p_stringName, String p_value)
            {
                InstallerUtil.print("    ");
                String l_translatedString = InstallerUtil.getTranslatedString(p_stringName);
                InstallerUtil.print(p_stringName);
                for (int i = 0; i < (TAB - 4) - l_translatedString.length(); i++)
                    {
                        InstallerUtil.print(" ");
                    }
                InstallerUtil.println("[" + p_value + "]");
            }
    }
