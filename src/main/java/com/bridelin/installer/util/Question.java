/*
 * Console prompt that prints a translated message and the default in brackets, then reads one line
 * from a reader shared by every instance. A blank answer means the default. The askX variants call
 * ask in a loop until the answer is valid. The chooseDefault overloads pick the first non-null
 * candidate.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class Question {
    /**
     * The reader is static, so this replaces the input source for every Question, including ones
     * already created.
     */
    public static void setReader (SafeBufferedReader p_reader) {
        m_reader = p_reader;
    }

    public Question (String p_msg) {
        m_msg = InstallerUtil.getTranslatedString(p_msg);
    }

    public Question (String p_msg, String p_arg) {
        m_msg = InstallerUtil.getTranslatedString(p_msg, p_arg);
    }

    public Question (String p_msg, String[] p_arg) {
        m_msg = InstallerUtil.getTranslatedString(p_msg, p_arg);
    }

    public void setDefault (String p_default) {
        m_default = p_default;
    }

    /**
     * Returns "" rather than null when no default has been set.
     */
    public String getDefault () {
        return m_default == null ? "" : m_default;
    }

    /**
     * Takes the first argument unless it is null; otherwise takes the second, even if that is also
     * null.
     */
    public void chooseDefault (String p_default1, String p_default2) {
        m_default = p_default1 == null ? p_default2 : p_default1;
    }

    public void chooseDefault (String p_default1, String p_default2, String p_default3) {
        if (p_default1 != null)
            m_default = p_default1;
        else
            chooseDefault (p_default2, p_default3);
    }

    /**
     * Picks the first element that is a non-null String and skips other objects. If none
     * qualifies, the existing default is left unchanged.
     */
    public void chooseDefault (Collection p_defaults) {
        Iterator l_it = p_defaults.iterator();
        while(l_it.hasNext()) {
            Object l_default = l_it.next();
            if (l_default != null && l_default instanceof String) {
                m_default = (String)l_default;
                break;
            }
        }
    }

    public void setIsPassword (boolean p_isPassword) {
        m_isPassword = p_isPassword;
    }

    /**
     * In password mode the bracketed default is not printed. A closed reader throws IOException
     * before anything is read. A blank answer becomes the default, or "" when there is none, and
     * the response is logged together with the password flag.
     */
    public String ask () throws IOException {
        String l_new;
        InstallerUtil.println ();
        InstallerUtil.println (m_msg);
        if (!m_isPassword) {
            InstallerUtil.print ("[");
            if (m_default != null)
                InstallerUtil.print (m_default);
            InstallerUtil.print ("]: ");
        }
        l_new = "";
        if (m_reader.isClosed())
            throw new IOException("end of stream reached");
        else 
            l_new = InstallerUtil.trimString (m_reader.readLine());
        if (l_new.length() == 0)
            l_new = m_default == null ? "" : m_default;
        InstallerUtil.logResponse(l_new, m_isPassword);
        return l_new;
    }

    /**
     * Repeats the prompt until the answer parses; for example, "abc" prints p_errorMessage with
     * "abc" and asks again. Only an IOException from ask ends the loop early.
     */
    public int askInt (String p_errorMessage) throws IOException {
        while (true) {
            String l_response = ask();
            try {
                return Integer.parseInt (l_response);
            }
            catch (NumberFormatException l_nfe) {
                InstallerUtil.println (p_errorMessage, l_response);
            }
        }
    }

    /**
     * Accepts only exactly "1" or "2", after ask's trimming and default handling.
     */
    public String askOneTwo (String p_errorMessage) throws IOException {
        while (true) {
            String l_response = ask();
            if (l_response.equals ("1") || l_response.equals ("2")) {
                return l_response;
            }
            InstallerUtil.println (p_errorMessage);
        }
    }

    /**
     * Lists the choices numbered from 1 under the message and returns the zero-based position.
     * With three choices, "2" returns 1, while "0", "4" or text map outside 0 to 2 and the
     * question is asked again.
     */
    public int askFromList (String p_errorMessage, String[] p_choices) throws IOException {
        for (int i=0; i<p_choices.length; i++) {
            String l_nextChoice = "" + (i+1) + ": " + p_choices[i];
            m_msg = m_msg + "\n" + l_nextChoice;
        }
        while (true) {
            String l_response = ask();
            int l_responseNum = -1;
            try {
                l_responseNum = Integer.parseInt (l_response) - 1;
            }
            catch (NumberFormatException l_nfe) {
            }
            if (l_responseNum < p_choices.length && l_responseNum >= 0)
                return l_responseNum;
            InstallerUtil.println(p_errorMessage);
        }
    }

    /**
     * Accepts "/" or any answer without a slash; for example, "webdav" is returned, while
     * "/webdav" prints INVALID_CONTEXT_NAME and the question is asked again.
     */
    public String askContextRoot () throws IOException {
        while (true) {
            String l_response = ask ();
            if (l_response.equals("/") || l_response.indexOf('/') == -1)
                return l_response;
            InstallerUtil.println ("INVALID_CONTEXT_NAME", new String[]{l_response, "/"});
        }
    }

    /**
     * Asks once and returns null, without asking again, when the named path does not exist or
     * cannot be read.
     */
    public File askFile () throws IOException {
        File l_file = new File (ask());
        if (l_file == null || !l_file.exists() || !l_file.canRead()) {
            return null;
        }
        return l_file;
    }


    private boolean m_isPassword = false;
    private String m_default;
    private String m_msg;
    /**
     * Shared by all instances and read from standard input unless setReader installs another
     * reader.
     */
    private static SafeBufferedReader m_reader = new SafeBufferedReader (System.in);

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/Question.java,v 42.5 2004/09/13 19:44:41 alee Exp $");
}
