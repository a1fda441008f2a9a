/*
 * Binds a console question to an ObservableString. The prompt's default is taken from the
 * observable, and the raw answer is stored back into it. As with the integer variant, setup is
 * triggered by the superclass constructor. askQuestion then prompts once, unless a confirmed value
 * may be skipped.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;

import java.io.IOException;

public class ObservableStringQuestion extends ObservableQuestion
    {
        /**
         * Set in setup during super construction; it has no initializer so that the value assigned
         * there is not overwritten afterwards.
         */
        private ObservableString m_observableString;

        public ObservableStringQuestion (ObservableString p_observable, String p_msg, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_observable, p_msg, p_onlyAskIfNotConfirmed);
            }
      
        public ObservableStringQuestion (ObservableString p_observable, String p_msg, String p_arg, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_observable, p_msg, p_arg, p_onlyAskIfNotConfirmed);
            }
       
        public ObservableStringQuestion (ObservableString p_observable, String p_msg, String[] p_args, boolean p_onlyAskIfNotConfirmed)
            {
                super(p_observable, p_msg, p_args, p_onlyAskIfNotConfirmed);
            }
       
        /**
         * Unlike the integer variant, this accepts any line; an empty answer becomes the default,
         * or "" when there is none.
         */
        public void askQuestion () throws IOException
            {
                //Check to make sure that the value has not already been set
                if (m_onlyAskIfNotConfirmed && m_observable.hasBeenConfirmed())
                    {
                        return;
                    }
        
                //If not, ask the question
                m_observableString.setValue(ask());
            }
        
        /**
         * The default is the current value, otherwise the observable's own default; if both throw
         * NoValueException, no default is set and the brackets show empty.
         */
        protected void setup ()
            {
                m_observableString = (ObservableString)m_observable;
                
                //Grab the default from the ObservableString if it exists
                String l_default = null;
                boolean l_hasDefault = false;
                try 
                    {
                        l_default = m_observableString.getValue();
                        l_hasDefault = true;
                    }
                catch (NoValueException l_nve)
                    {
                        try
                            {
                                l_default = m_observableString.getDefault();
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
        
        private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/util/ObservableStringQuestion.java,v 1.2 2004/09/14 21:04:38 tchen Exp $");
    }
