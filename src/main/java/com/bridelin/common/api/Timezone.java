package com.bridelin.common.api;

import com.bridelin.common.CacheMaster;
import com.bridelin.common.InternalException;
import com.bridelin.common.TimezoneImpl;
import com.bridelin.common.api.sql.TimezoneSql;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
Timezone is a class here used to hold all the information for showing
times/dates in the correct timezone.
<p>
This object is cached.

@see com.bridelin.common.TimezoneImpl
*/
public abstract class Timezone {
    /**
    The <code>DEFAULT_TIMEZONE_CODE</code> is set from the
    default timezone of the system.
    */
    public static final String DEFAULT_TIMEZONE_CODE = java.util.TimeZone.getDefault().getID();

	/**
	Find by name.
	@param p_name The name of the object to find.
	@return the Timezone object
	@throws BridelinException
	*/
	public static Timezone findTimezone( String p_name )
	throws BridelinException {
		// Delegated to TimezoneImpl.
		return TimezoneImpl.findTimezoneImpl( p_name );
	}
	
	/**
	get the name for this timezone
	@return name for the timezone object.
	*/
	public abstract String getName();
	
	/**
	get the offset from GMT for for this timezone
	@return the GMT offset for this timezone.
	*/
	public abstract int getOffset();
	
	/**
	If this is JVM timezone code or not
	@return true if JVM timezone code false other wise.
	*/
	public abstract boolean isJavaBuiltInCode();
	
	/**
	The version of the JVM the timezone code is based on.
	@return the Java version
	*/
	public abstract String getJavaVersion();
	
	/**
	Get if timezone does daylight savings.
	@return whether the timezone changes at Daylight Savings Time or not.
	*/
	public abstract boolean isDaylightSavings();
	
	/**
	The month in which daylight savings time starts
	@return the month of the year.
	*/
	public abstract int getStartMonth();
	
	/**
	The 'day' on which daylight savings time starts; its meaning depends on getStartDayOfWeek
	@return the 'day' when this starts
	*/
	public abstract int getStartDay();
	
	/**
	The day of the week on which daylight savings time starts.
	@return the day of the week this DST starts on
	*/
	public abstract int getStartDayOfWeek();
	
	/**
	What the milliseconds are that corresponds to the time of day DST starts.
	@return time of day in milliseconds on local time.
	*/
	public abstract int getStartTime();
	
	/**
	The month in which daylight savings time ends
	@return the month of the year.
	*/
	public abstract int getEndMonth();
	
	/**
	The 'day' on which daylight savings time ends; its meaning depends on getEndDayOfWeek
	@return the 'day' when this ends
	*/
	public abstract int getEndDay();
	
	/**
	The day of the week on which daylight savings time ends.
	@return the day of the week this DST ends on
	*/
	public abstract int getEndDayOfWeek();
	
	/**
	What the milliseconds are that corresponds to the time of day DST ends.
	@return time of day in milliseconds on local time.
	*/
	public abstract int getEndTime();
	
	/**
	Get the JVM corresponding timezone object for this timezone
	@see java.util.TimeZone
	@return the JVM TimeZone
	*/
	public abstract TimeZone getJavaTimeZone();
	

    /**
     * Compares two Timezone objects.
     * Compares key fields (i.e. name )
     * @param p_obj Timezone to compare against
     * @return true if both objects are of the same type and have the same name
     */
     public boolean equals(Object p_obj) {
        if (this == p_obj) {
            return true;
        }
        if (p_obj == null)
            return false;

        if ( p_obj.getClass() != this.getClass() )
            return false;

        Timezone p_tz = (Timezone) p_obj;
        // Equality is by name only, so objects of different subclasses are never equal even when
        // their names match.
        return ( p_tz.getName().equals( getName() ) );
    }

    /**
     * Return the hashcode value for this object
     */
    public int hashCode()
    {
        // Matches equals: equal names give equal hash codes.
        return ( getName().hashCode() );
    }

	/**
	delete a Timezone.
	<p>
	The Timezone is deleted from the database and the timezones are marked to be reloaded.
	@param p_name the key which is the Timezone name to delete
	@param p_context the Context
	@throws StorageServerException
	*/
	public static synchronized void deleteTimezone( String p_name, Context p_context )
	throws BridelinException {
		// p_context must be a ContextImpl, or the cast throws ClassCastException.
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		
		try{
			// The SQL helper is looked up by this class's name, the same string held in
			// m_className.
			TimezoneSql l_timeSql = (TimezoneSql)l_dbcon.sqlClassLookup("com.bridelin.common.api.Timezone");
			l_timeSql.delete(l_dbcon, p_name);
		}catch(InternalException l_ie){
			throw new StorageServerException("Timezone:10", l_ie, p_context);
		}
		
		// The reload flag is set only after a successful delete, because a failed delete throws
		// before this line. Until the reload happens, the cache can still contain the deleted
		// entry.
		CacheMaster.setReloadTimezones( p_context );
	}
	
	/**
	Create a timezone object.
	@param p_name the key for this Timezone
	@param p_rawOffset the offset of the Timezone in milliseconds
	@param p_javaBuiltIn whether this is a JVM built in timezone
	@param p_javaVersion if specific to JVM timezone then what JVM
	@param p_usesDayLightSavings if this timezone uses daylight savings time
	@param p_startMonth month in which daylight savings time starts
	@param p_startDay 'day' in which daylight savings time starts
	@param p_startDayWeek day of week in which daylight savings time starts
	@param p_startTime what local time of p_startMonth and p_startDay DST starts.
	@param p_endMonth month in which daylight savings time ends
	@param p_endDay 'day' in which daylight savings time ends
	@param p_endDayWeek day of week in which daylight savings time ends
	@param p_endTime what local time of p_endMonth and p_endDay DST ends.	
	@param p_context the Context
	@return Timezone just created.
	@throws BridelinException
	*/
	public static synchronized Timezone createTimezone( String p_name,
												int p_rawOffset, boolean p_javaBuiltIn, String p_javaVersion, boolean p_usesDayLightSavings,
												int p_startMonth, int p_startDay, int p_startDayWeek, int p_startTime,
												int p_endMonth, int p_endDay, int p_endDayWeek, int p_endTime,
												Context p_context)
	throws BridelinException {
		// Synchronized on Timezone.class, the same lock deleteTimezone uses, so a create and a
		// delete never run at the same time.
		return TimezoneImpl.createTimezoneImpl( p_name, p_rawOffset, p_javaBuiltIn, p_javaVersion, p_usesDayLightSavings,
												p_startMonth, p_startDay, p_startDayWeek, p_startTime,
												p_endMonth, p_endDay, p_endDayWeek, p_endTime,
												p_context );
	}
	
	/**
	get all the timezones in the cache
	@param p_context the Context
	@return array of Timezone objects.
	@throws BridelinException
	*/
	public static Timezone[] getAllTimezones( Context p_context )
	throws BridelinException {
		// p_context is not used. The result is read only from the cache, not from the database.
		HashMap l_timezones = TimezoneImpl.getCache( );
		Timezone[] l_return = new Timezone[l_timezones.size()];
		int i = 0;
        // The array follows HashMap iteration order, so callers must not rely on any particular
        // ordering.
        Iterator l_enum = l_timezones.values().iterator();
        while (l_enum.hasNext()){
          l_return[i] = (Timezone)l_enum.next();
		  i++;
		}
		return l_return;
	}
	
			  	
	/**
    * getNumLoadedTimezones
	* Returns the number of timezones loaded in the cache.
	* @return Number of timezones currently loaded in the cache.
	*/
	public static int getNumLoadedTimezones()
	{
		// Counts the cached entries only, which can differ from the database after a delete until
		// the reload happens.
		return TimezoneImpl.getNumLoadedTimezones();
	}
	
	//make Timezone only created by subclasses
	protected Timezone() { }
	
	private static final String m_className = "com.bridelin.common.api.Timezone";

	/**
	 * Initialised when the class loads, which registers this file's header string with
	 * ClassVersionCache.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/Timezone.java,v 42.1 2004/07/08 19:28:02 builder4 Exp $"); 
}
