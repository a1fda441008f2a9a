/*
 * Exception for plug-in failures; every constructor passes its message to BridelinException, and
 * the two-argument form also keeps the cause exception.
 */
package com.bridelin.common.api;

public class PlugInException extends BridelinException {
  	
    public PlugInException(){
        super();
    }
    
    public PlugInException( String p_s){
        super(p_s);
    }
    
    public PlugInException( String p_s, Exception p_e){
        super(p_s);
        // A wrapped BridelinException hands over its logged flag.
        if (p_e instanceof BridelinException)
            setLogged (((BridelinException)p_e).getLogged());
            
        // The cause is stored as given, whether or not it is a BridelinException.
        m_exception = p_e;
    }

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/PlugInException.java,v 42.0 2003/12/05 01:58:14 builder3 Exp $"); 
}
