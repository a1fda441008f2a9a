/*
 * Binds a console question to an ObservableInteger: the prompt's default comes from the
 * observable, and the parsed integer answer is stored back into it. setup runs inside the
 * superclass constructor, before this class's constructor body. askQuestion later either skips a
 * confirmed value or asks until the answer parses as an integer.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;

import java.io.IOException;

public class ObservableIntegerQuestion extends ObservableQuestion
    {
        private ObservableInteger m_observableInteger;
        /**
         * Passed to askInt, which prints it with the rejected response each time the answer is not
         * a whole number.
         */
        private String m_errorMessage;

        public ObservableIntegerQuestion (ObservableInteger p_observable, String p_msg, String p_errorMessage, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_observable, p_msg, p_onlyAskIfNotConfirmed);
                m_errorMessage = p_errorMessage;
            }
      
        public ObservableIntegerQuestion (ObservableInteger p_observable, String p_msg, String p_arg, String p_errorMessage, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_observable, p_msg, p_arg, p_onlyAskIfNotConfirmed);
                m_errorMessage = p_errorMessage;
            }
       
        public ObservableIntegerQuestion (ObservableInteger p_observable, String p_msg, String[] p_args, String p_errorMessage, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_observable, p_msg, p_args, p_onlyAskIfNotConfirmed);
                m_errorMessage = p_errorMessage;
            }
       
        /**
         * When the skip flag is set and the observable has already been confirmed, nothing is
         * asked and the value is left as it is.
         */
        public void askQuestion () throws IOException
            {
                //Check to make sure that the value has not already been set
                if (m_onlyAskIfNotConfirmed && m_observable.hasBeenConfirmed())
                    {
                        return;
                    }
        
                //If not, ask the question
                m_observableInteger.setValue(askInt(m_errorMessage));
            }
     
        /**
         * Runs from the ObservableQuestion constructor, so m_errorMessage is still null here.
         * m_observableInteger has no initializer, so the value assigned here survives the rest of
         * construction; adding one would reset it to null after setup and break askQuestion. The
         * default is the current value, otherwise the observable's default, otherwise none. For
         * example, a value of 3 gives "3".
         */
        protected void setup ()
            {
                m_observableInteger = (ObservableInteger)m_observable;

                //Grab the default from the ObservableInteger if it exists
                String l_default = null;
                boolean l_hasDefault = false;
                try 
                    {
                        l_default = "" + m_observableInteger.getValue();
                        l_hasDefault = true;
                    }
                catch (NoValueException l_nve)
                    {
                        try
                            {
                                l_default = "" + m_observableInteger.getDefault();
                                l_hasDefault = true;
                            }
                        catch (NoValueException l_nve2)
                            {
                            }
                    }
                if (l_hasDefault)
                    {
                        setDefault(l_default);
                    }
            }

        private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/ObservableIntegerQuestion.java,v 1.1 2004/08/09 23:09:20 alee Exp $");
    }
