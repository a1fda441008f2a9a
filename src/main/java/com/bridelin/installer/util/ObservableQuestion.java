/*
 * Base class for questions tied to an ObservableValue. Each constructor has Question translate the
 * message, stores the observable and the skip flag, and then calls the subclass's setup hook.
 * Because setup runs during construction, a subclass's own fields are not yet initialized when
 * setup is called.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableValue;

import java.io.IOException;

public abstract class ObservableQuestion extends Question
    {
        /**
         * The value being asked about; subclasses cast it to their concrete type in setup.
         */
        protected ObservableValue m_observable;
        /**
         * When true, askQuestion implementations return without prompting if the observable has
         * already been confirmed.
         */
        protected boolean m_onlyAskIfNotConfirmed;

        public ObservableQuestion (ObservableValue p_observable, String p_msg, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_msg);
                m_observable = p_observable;
                m_onlyAskIfNotConfirmed = p_onlyAskIfNotConfirmed;
                setup();
            }
      
        public ObservableQuestion (ObservableValue p_observable, String p_msg, String p_arg, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_msg, p_arg);
                m_observable = p_observable;
                m_onlyAskIfNotConfirmed = p_onlyAskIfNotConfirmed;
                setup();
            }
       
        public ObservableQuestion (ObservableValue p_observable, String p_msg, String[] p_args, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_msg, p_args);
                m_observable = p_observable;
                m_onlyAskIfNotConfirmed = p_onlyAskIfNotConfirmed;
                setup();
            }
     
        /**
         * Implementations prompt the user and store the answer into the observable.
         */
        public abstract void askQuestion () throws IOException;
        
        /**
         * Called last in every constructor; implementations use it to take their default from the
         * observable.
         */
        protected abstract void setup ();

        private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/ObservableQuestion.java,v 1.1 2004/08/09 23:09:20 alee Exp $");
    }
