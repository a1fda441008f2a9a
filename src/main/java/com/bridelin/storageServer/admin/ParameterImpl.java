package com.bridelin.storageServer.admin;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.util.Vector;

/**
 * ParameterImpl is an instance of a storage system parameter
 *
 * @see com.bridelin.storageServer.admin.api.Parameter
 */

public class ParameterImpl extends Parameter implements Cloneable {

    /**
    
     * Compares this ParameterImpl object to the specified object.  This is a shallow comparison.<p>
     *
     * The result is true if the specified object is not null, is an instance of the class ParameterImpl,
     * its name and value matches this ParameterImpl object's, its associated ServerGroupname is the same too,
     * and both are global or both are not<p>
     *
     * @param	p_obj		The object being compared to this ParameterImpl object
     *
     * @return	true if the specified object is equal to this ParameterImpl object; false otherwise.
     *
     *
     * @see	java.lang.Object#equals
     */

    public boolean equals(Object p_obj)  {

        // Exact class match, so a subclass such as PathParameter never equals a plain
        // ParameterImpl with the same fields.
        if (this == p_obj) return true;
        if (p_obj == null) return false;
        if (p_obj.getClass() != this.getClass()) return false;

        ParameterImpl p_param = (ParameterImpl) p_obj;
        // Calls getValue on both objects, so a comparison can trigger the parameter load from the
        // database. The server group name must not be null.
        return (p_param.getName().equals(this.getName()) && p_param.getValue().equals(this.getValue()) && p_param.m_serverGroupName.equals(this.m_serverGroupName) && p_param.isGlobal()==this.isGlobal());
    }

    /**
     * Returns the name of the Parameter object
     *
     * @return   java.lang.String
     */
    public String getName()  {
        return m_name;
    }

    /**
     * Returns the value of this Parameter object
     *
     * @return   java.lang.String
     */
    public String getValue()  {
        // The first read of any value triggers the load, so a value read before startup has loaded
        // parameters still goes through ParameterMaster.init.
        if( !ParameterMaster.isLoadedFromDB() ){
            // parameters not loaded from the database yet, so load them first
            ParameterMaster.init();
        }
        return m_value;
    }

    /**
     * returns the default value for this parameter
     *
     * @return   java.lang.String
     */
    public String getDefaultValue()  {
        return m_defaultValue;
        }
    public boolean getType() {
                return m_isGlobal;
        }

	/**
    
	 * Returns a hashCode value for this parameterImpl object<p>
	 *
	 * @see	java.lang.Object#hashCode
	 */

  	public int hashCode()  {
    	// isGlobal is left out, which still gives equal objects equal hashes. The hash follows the
    	// current value, so it changes whenever the value does.
    	return (this.getName().hashCode() + this.getValue().hashCode() + m_serverGroupName.hashCode() );
    }

    /**
     * returns true if this parameter is global for the storage system
     *
     * @return boolean
     *
     */
    public boolean isGlobal()  {
        return(m_isGlobal);
    }

        /**
         * Returns true if this ParameterImpl inherits the value
     * from default
         *
         * @return   true or false
         */
        public boolean isInherited()  {

        return m_inherited;
        }


    /**
     * Sets the value of this parameter to p_value.  This method's intended
     * purpose is for setting the value the first time, on
     * the system startup.  If the value is successfully set, a null String
     * will be returned.  If the value is not successfully set because
     * the input is invalid, a non-null String stating the problem will
     * be returned.
     *
     * @param p_value   java.lang.String
     * @return   String
     */
    public String startupSetValue(String p_value) {
        // Only validates and sets the in-memory value. Nothing is written through ParameterMaster,
        // though watchers are notified if the value changed.
        String l_problem = checkValid(p_value);
                if (l_problem != null) {
                        return "Invalid value (" + p_value + ") in database for parameter "
                                + m_name + ": " + l_problem + "\n";
                }
            setValue(p_value);
            return null;
    }

    /**
     * Sets the value of this parameter to p_value and stores the new value
     * through ParameterMaster.<p>
     *
     * @param p_value   java.lang.String
     * @param p_context    com.bridelin.security.api.Context
     *
     * @exception NumberFormatException
     * @exception BridelinException
     */
    public void setParameterValue(String p_value, Context p_context) throws NumberFormatException, BridelinException {

        ((ContextImpl) p_context).getBaseDBConnection();

        // Validation runs before any state changes, so a rejected value leaves both this object
        // and the stored value as they were.
        String l_problem = checkValid(p_value);
                if (l_problem != null) {
            if (XSSLog.m_bAdminTrace) {
                XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterImpl:205", "Invalid value (" + (m_isValueHidden ? "*****" : p_value) + ") set attempted for parameter '" + m_name + "'.");
            }
                        throw new AdminInputException("ParameterImpl:208", l_problem,
                                new String[] {m_name}, p_context);
                }
 	       	// The store call comes before the in-memory value and the watcher notifications. If
 	       	// storing throws, this object still holds the old value.
                ParameterMaster.setParameter(p_context, m_serverGroupName, m_name, p_value);
 	       	setValue(p_value);

		// A value set on a non-default group makes the group hold its own value, so it stops
		// inheriting. The default group always inherits; see setInherited(boolean).
		if(!m_serverGroupName.equals("default")){
				setInherited(false);
		}

        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(XSSLog.ADMIN_TRACE, "ParameterImpl:105", "Parameter "+m_name+" set to new value '"+(m_isValueHidden ? "*****" : p_value)+"'");
        }
    }

    /**
     * Whether this parameter uses it's default server group's value or not
     */
    public void setInherited(boolean p_value, Context p_context) throws BridelinException  {

        if( m_isGlobal ){
            throw new StorageServerException("Cannot set inheritance from  default on a global parameter",p_context);
                }

        if( m_serverGroupName.equals("default") ){
            throw new StorageServerException("Cannot set inheritance from default on default server group",p_context);
        }

        /*
	 * if this parameter having a server group specific value just became
         * using the default value, need to remove the
         * database entry and set this parameter value to the current value as in db for this parameter
         * m_value at this time.
         *
         * If this parameter using the default value just became having its own
         * value for a server group, just need to flag its current value to the database,
         * which will cause a new entry being created for this parameter with this
         * parameter object's current value.
         *
         * In any case, no changes to m_isGlobal.
         */

        if ( m_inherited && !p_value ) {
            // m_inherited is updated once the store work has succeeded. A call asking for the state
            // the parameter already has does nothing.
            ParameterMaster.setParameter(p_context, m_serverGroupName, m_name, m_value);
        }

        if ( !m_inherited && p_value ) {
                        ParameterMaster.removeParameter(p_context, m_serverGroupName, m_name);
                    ServerGroup thisSG = ServerGroup.find(m_serverGroupName,p_context);
                    int l_index = ParameterData.getParameterIndex(m_name);
                    // m_value is assigned directly rather than through setValue, so no watcher is
                    // told of this change.
                    m_value = thisSG.getServerGroupParameter(l_index).getValue();
        }
        m_inherited = p_value;
    }

    /**
     * Register an object that wants to be notified when the value of this parameter changes.
     *
     * @param p_pcw ParameterChangeWatcher
     */
    public void registerParameterChangeWatcher(ParameterChangeWatcher p_pcw) {
        // Null is rejected here, so setValue never meets a null watcher.
        if (p_pcw == null) {
            throw new IllegalStateException("registerParameterChangeWatcher: null watcher");
        }

	// Make sure Vector doesn't contain any duplicates
	synchronized(m_watchers) {
            // Removing first keeps at most one entry per watcher, matched by equals. A
            // re-registered watcher moves to the end of the notification order.
            m_watchers.remove(p_pcw);
            m_watchers.add(p_pcw);
        }
    }

    /**
     * Remove an object that no longer wants to be notified when the value of this parameter changes.
     *
     * @param p_pcw ParameterChangeWatcher
     */
    public void unregisterParameterChangeWatcher(ParameterChangeWatcher p_pcw) {
            if (p_pcw != null) {
            // Null is ignored. No explicit lock is taken; Vector's own methods are synchronized.
            m_watchers.remove(p_pcw);
        }
    }


        	/**
	 * Sets the ServerGroupName of this ParameterObject
	 * Note:  This is only intended to be called from within the Api.
	 *
	 * @param p_serverGroupName java.lang.String
	 */

	protected void setServerGroupName(String p_serverGroupName)  {
			// The group name feeds equals and hashCode. It also decides whether inheritance can
			// change, since "default" is treated specially throughout.
			m_serverGroupName = p_serverGroupName;
	}


    /**
     * returns true if the extra security procedure should be called
     * when viewing the value of this particular parameter
     *
     * @return   boolean
     */
    public boolean isValueHidden() {
        return m_isValueHidden;
    }


    /**
     * ParameterImpl constructor (this isn't supposed to be reachable by outsiders)
     *
     * @param p_index   int
     * @param p_name   java.lang.String
     * @param p_defaultValue   java.lang.String
     * @param p_isGlobal
     */
    protected ParameterImpl(int p_index, String p_name, String p_defaultValue,
                            boolean p_isGlobal) {
        // A new instance belongs to the "default" group, starts at its default value and inherits,
        // because m_inherited starts as true.
        m_index = p_index;
        m_serverGroupName = "default";
        m_name = p_name;
        m_value = p_defaultValue;
        m_defaultValue = p_defaultValue;
        m_isGlobal = p_isGlobal;
    }


    /**
     * ParameterImpl constructor (this isn't supposed to be reachable by outsiders)
     *
     * @param p_index   int
     * @param p_name   java.lang.String
     * @param p_defaultValue   java.lang.String
     * @param p_isGlobal
     * @param p_isValueHidden
     */
    protected ParameterImpl(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, boolean p_isValueHidden) {
        m_index = p_index;
        m_serverGroupName = "default";
        m_name = p_name;
        m_value = p_defaultValue;
        m_defaultValue = p_defaultValue;
        m_isGlobal = p_isGlobal;
        m_isValueHidden = p_isValueHidden;
    }


    /**
     * Creates a shallow copy of this ParameterImpl object, and returns that object
     *
     * @return   java.lang.Object
     */
    protected Object clone() {
        // The copy shares the m_watchers Vector with the original, so a watcher registered on
        // either one is notified by both. Null is returned only if super.clone throws, which
        // Object.clone does only for classes that are not Cloneable.
        Object l_clone	=	null;
        try  {
            l_clone = super.clone();
        }
        catch(CloneNotSupportedException l_cnse)  {
            XSSLog.log(XSSLog.ERROR, "ParameterImpl:143", l_cnse.toString());
        }
        return l_clone;
    }

    /**
     * returns the index of the Parameter
     *
     * @return   int the index
     */
    protected int getIndex()  {
        return m_index;
    }

    protected void resetToDefaultValue() {
        // Goes through setValue, so watchers hear of the reset, but nothing is stored through
        // ParameterMaster.
        setValue(m_defaultValue);
    }


    /**
     * Checks whether a value is valid - that is, an appropriate input for the parameter.
     * If it is valid, null is returned.  If it is invalid, a human-readable error message
     * is returned describing the problem.
     *
     * @param   p_value String to plug in as the value for the parameter
     * @return  String describing validity problem if value not valid, or null if valid
     */
    protected String checkValid(String p_value) {
	// The listed indexes, and every index of 78 or more, accept any value, including null. Index
	// 24 requires a non-null, non-empty value. Every other index is rejected with a message here;
	// subclasses override this with their own checks.
	if(m_index==Parameters.DEFAULT_COUNTRY)
	    return null;
	if(m_index==Parameters.DEFAULT_LANGUAGE)
	    return null;
	if(m_index==Parameters.CUSTOM_LOG_TRACE_ONS)
	    return null;
	if(m_index==Parameters.EMAIL_ADDRESS)
	    return null;
	if(m_index==Parameters.LOCK_TOKEN){
	    if(p_value!=null && !p_value.equals(""))
		return null;
	    else
		return "MUST_NOT_BE_EMPTY_STRING_FORMAT";
	}
	if(m_index==Parameters.LOG_FILE_NAME)
	    return null;
	if(m_index==Parameters.PROXY_HOSTNAME)
	    return null;
	if(m_index==Parameters.SMTP_SERVER)
	    return null;
	if(m_index==Parameters.NOTIFICATION_SENDER_EMAIL)
	    return null;
	if(m_index==Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY)
	    return null;
	if(m_index==Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE)
	    return null;
	if(m_index>=78)
	    return null;
	return "Parameter "+m_index+" not handled by validation code";
    }


    /**
     * Sets whether this Parameter object inherits its value from default.
     * Global parameters and parameters of the default server group always inherit.
     *
     * @param p_inherited boolean
     */
    protected void setInherited(boolean p_inherited)  {
        // Example: a global parameter, or any parameter of the "default" group, gets true even
        // when called with false.
        m_inherited = m_isGlobal || m_serverGroupName.equals("default") || p_inherited;
        }

    /**
     * Sets the value of this parameter.  getValue() will always return
     * the value that has been set.
     * setParameterValue is the way to change the value for a parameter.<p>
     *
     * This method also fires off notification events to the registered
     * ParameterChangeWatchers if the value has changed.
     *
     * @param p_value   java.lang.String
     */

    protected void setValue(String p_value) {
        // m_value must be non-null here; the constructors set it from the default value. An equal
        // value does nothing and notifies no one.
        if (!m_value.equals(p_value)) {
            String l_oldValue = m_value;	// keep the old value for the watchers
            // Updated before the watchers run, so a watcher calling getValue sees the new value
            // and receives the old one as its argument.
            m_value = p_value;

            // Call ParameterChangeWatchers
	    synchronized(m_watchers) {
                // Watchers run on the caller's thread with the list lock held, in registration
                // order. One that throws stops the rest, and the exception reaches the caller of
                // setValue after m_value has changed.
                for( int watcher = 0; watcher < m_watchers.size(); watcher++ ) {
                    ParameterChangeWatcher l_watcher = (ParameterChangeWatcher)m_watchers.get(watcher);
                    l_watcher.parameterHasChanged(this, l_oldValue);
                }
            }
        }
    }

    protected int			m_index = -1;
    private String			m_serverGroupName;
    private String			m_name;
    private String			m_defaultValue = "";
    private boolean 			m_isGlobal;
    private boolean			m_inherited =  true;
    private boolean		    m_isValueHidden = false;  //when value viewing must go through extra security
    private Vector	    m_watchers = new Vector();
    private String                      m_value = null;

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/ParameterImpl.java,v 42.4 2004/07/21 23:10:35 blind Exp $");

}
