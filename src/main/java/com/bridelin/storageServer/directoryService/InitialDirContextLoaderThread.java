/*
 * Builds a JNDI InitialDirContext from a caller-supplied environment on its own thread, so the
 * caller can start it and then poll for the outcome. run either stores the context and sets the
 * loaded flag, or stores the caught exception and sets the exception flag; the getters read these
 * fields, which stay false or null until run finishes.
 */
package com.bridelin.storageServer.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.util.Hashtable;

import javax.naming.directory.InitialDirContext;

/**
 * Loads an InitialDirContext object in a separate thread.
 */
public class InitialDirContextLoaderThread
    extends Thread {
    public InitialDirContextLoaderThread(Hashtable p_env) {
        super("InitialDirContextLoaderThread");
        m_env = p_env;
    }

    public void run() {
        try {
            if (XSSLog.m_bBridelinUserTrace) {
                XSSLog.log(XSSLog.BRIDELIN_USER_TRACE, "InitialDirContextLoaderThread:35", "Trying to load the initialDirContext via InitialDirContextLoaderThread");
            }
            // If this constructor throws, the loaded flag stays false and the context stays null,
            // so at most one flag ends up true.
            m_initialDirContext = new InitialDirContext(m_env);
            m_hasContextLoaded = true;
        } catch (Exception l_e) {
            // The exception is kept rather than rethrown, because run cannot throw checked
            // exceptions to the caller.
            m_hasThrownException = true;
            m_exception = l_e;
        }
    }

    /**
     * Returns false both while loading is still running and after a failure; hasThrownException
     * tells these apart.
     */
    public boolean hasContextLoaded() {
        return m_hasContextLoaded;
    }

    public InitialDirContext getLoadedDirContext() {
        return m_initialDirContext;
    }

    public boolean hasThrownException() {
        return m_hasThrownException;
    }

    public Exception getThrownException() {
        return m_exception;
    }

    boolean m_hasContextLoaded = false;
    boolean m_hasThrownException = false;
    Hashtable m_env;
    InitialDirContext m_initialDirContext = null;
    Exception m_exception = null;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/InitialDirContextLoaderThread.java,v 42.1 2004/05/03 03:37:49 devuser Exp $");
}
