package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.VirtualServerComparator;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.sql.VirtualServerImplSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.smb.NetBIOSName;
import com.bridelin.util.IntHashMap;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class VirtualServerImpl extends VirtualServer {

  /** A Comparator that compares VirtualServer objects based on their names (NOT IDs). */
  public static Comparator m_alphabeticalNameComparator = new VirtualServerComparator();

  /**
   * Throttle for default-address guesses. The interval starts at 1 ms, doubles after each call
   * that gets past the throttle, and is capped at 10 minutes. For example 1, 2, 4 ... 524288, then
   * 1048576 is cut to 600000 on the twentieth such call.
   */
  private static long GUESS_INTERVAL_MILLIS_MAX = 10*(60*1000);
  private static long GUESS_INTERVAL_MILLIS = 1;
  private static long m_lastGuessMillis = 0;
  private static NetworkAddress m_defaultVirtualServerPrimaryNetworkAddressGuess = null;

  // fields initialized to null are for clarity, not necessary

  //primary key hashtable
  private static volatile IntHashMap m_intHash;

  // secondary (virtual server string/networkaddress) hashtable.
  // Key is the virtual server name or "hostname:port".
  private static volatile HashMap m_stringHash;

  // A hashtable of NetworkAddresses for each VirtualServer.
  private Hashtable m_networkAddresses = new Hashtable();
  // The primary address of the virtual server.
  // If it is not set in the DB, a non-SMB address
  // is elected as the primary.
  // Null if there are no such addresses at all.
  private NetworkAddress m_primaryAddress = null;

  private static com.bridelin.common.api.VirtualServer m_defaultVirtualServer = null;

  private int m_ID;

  // Port number used for the SMB protocol
  private static final int SMB_PORT = 139;

  private static final String m_className = "com.bridelin.common.VirtualServerImpl";

  private static final String RCSVersion =
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/VirtualServerImpl.java,v 42.5 2004/07/01 20:34:41 jdoe Exp $");

  /**
   * Drops both caches so the next lookup rebuilds them from the database. Shares its lock with the
   * lazy init in getIntHash() and getStringHash().
   */
  public static synchronized void reload () {
    m_intHash=null;
    m_stringHash=null;
  }

  // figure out the virtual server. get the host and port from
  // virtual server, if we can't find it and the p_default is true then
  // return the default virtual server.
  public static VirtualServer find(String p_host, int p_port, boolean p_defaultOk) {

    int l_numServers = getIntHash().size();

    // With exactly one server loaded, the cached default is returned without looking at host or
    // port. Calling getIntHash() first loads the maps, which also sets m_defaultVirtualServer.
    if ( l_numServers==1 && p_defaultOk && m_defaultVirtualServer!=null )
      return m_defaultVirtualServer;

    VirtualServer l_vs =  find(createHash(p_host, p_port));
    if ( l_vs==null && p_defaultOk )
      return m_defaultVirtualServer;
    else
      return l_vs;
  }

  // Looks up by name or "host:port"; does not fall back to the default virtual server
  public static VirtualServer find(String p_name) {
    // Names and "host:port" keys share one map, so either form resolves here. Returns null when
    // absent.
    return (VirtualServerImpl)getStringHash().get(p_name);
  }

  public static VirtualServer find(int p_virtualServerID) {
    // Returns null when no server has this ID.
    return (VirtualServerImpl)getIntHash().get(p_virtualServerID);
  }

  // return ALL virtual servers. DEFAULT virtual server will be at position 0.
  public static VirtualServer [] findVirtualServers() {

    IntHashMap l_intHash = getIntHash();

    // The default server goes to slot 0 and the rest fill from slot 1. When no server is the
    // default, i reaches the array length before the last one, which then lands in slot 0, so
    // every slot is filled either way.
    VirtualServer [] l_return = new VirtualServer[l_intHash.size()];

    Enumeration l_enum = l_intHash.elements();
    VirtualServer l_vs = null;
    int i=1;
    while( l_enum.hasMoreElements() ) {
      l_vs = (VirtualServer)l_enum.nextElement();
      if ( l_vs.isDefaultVirtualServer() )
        l_return[0]=l_vs;
      else if(i<l_return.length) {
        l_return[i]=l_vs;
        i++;
      }
      else
        l_return[0]=l_vs;

    }
    return l_return;
  }

   // this method creates a new virtual server and persists it.
   // it does NOT persist a corresponding network address.
   public static void internalAddNewVirtualServer(String p_serverName)
      throws InternalException   {

         Context l_context = null;
         try	{

            l_context = AdminUtil.getContextForAdmin("internalAddNewVirtualServer");
            try	{

               JDBCConnection l_dbcon = ( (ContextImpl) l_context).getBaseDBConnection();
               VirtualServerImplSql l_doms = (VirtualServerImplSql)l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
               // The new ID comes from the "xy_virtual_servers" sequence. This method leaves the
               // in-memory maps untouched and does not call reload().
               l_doms.addVirtualServer(l_dbcon,p_serverName,
                                     SequenceGenerator.getNextval("xy_virtual_servers"));

               // flag the virtual server caches for reload
               CacheMaster.setReloadVirtualServer(l_context);

               l_context.commitContext();
               // Set the context variable to null after commit; rollback will only occur on an error
               l_context=null;
            }

            finally {
               if (l_context!=null)
                  l_context.rollbackContext();
            }
         }
         catch (BridelinException l_xe) {
            // Any BridelinException, including one from the commit or rollback, is wrapped as
            // InternalException.
            throw new InternalException("VirtualServerImpl:113",l_xe);
         }
   }

   public void changeVirtualServerName(String p_newName, Context p_context)
      throws BridelinException {

         internalChangeVirtualServerName(p_newName,p_context);
   }

   public void internalChangeVirtualServerName(String p_newName,Context p_context)
         throws StorageServerException {

      try {
         JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();

         VirtualServerImplSql l_doms = (VirtualServerImplSql)l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
         l_doms.changeName(l_dbcon,p_newName,m_ID);
         // Both maps are dropped because the name is a key in the string map.
         reload();
      }

      catch (InternalException l_ie) {
         throw new StorageServerException("VirtualServerImpl:34",l_ie,p_context);
      }

      // flag the virtual server caches for reload
      CacheMaster.setReloadVirtualServer(p_context);
   }

   public void addNewNetworkAddress(int p_protocol, String p_host,int p_port,Context p_context)
   throws BridelinException {
    internalAddNewNetworkAddress(p_protocol,p_host,p_port,p_context);
   }

  public void internalAddNewNetworkAddress(int p_protocol, String p_host,
                                     int p_port, Context p_context)
     throws StorageServerException {

    try {

      // Lowercased so the cache key matches the one internalDeleteNetworkAddress builds.
      String l_host = p_host.toLowerCase();
      JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();

      VirtualServerImplSql l_doms = (VirtualServerImplSql)l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");

      // protocol 2 is SMB
      if(p_protocol == NetworkAddress.SMB_PROTOCOL)
        p_port = SMB_PORT;

      l_doms.addNetworkAddress(l_dbcon,p_protocol,l_host,p_port,m_ID);

      // cache the new NetworkAddress:

      String l_hashkey = createHash(l_host, p_port);
      // The key holds host and port but not protocol. The same host and port under two protocols
      // therefore counts as a duplicate and ends in StorageServerException.
      if ( getStringHash().get(l_hashkey) != null) {
        throw new InternalException("VirtualServerImpl:148");
      }
      // map the key to virtual server:
      getStringHash().put( l_hashkey, this);

      NetworkAddressImpl l_address = new NetworkAddressImpl(p_protocol, l_host, p_port);
      // map the key to networkaddress
      m_networkAddresses.put(l_hashkey,l_address);

      int l_count = 0;

      //look for first non smb address
      Iterator l_iterator = m_networkAddresses.values().iterator();
      while (l_iterator.hasNext() && l_count == 0) {
        NetworkAddressImpl l_next = (NetworkAddressImpl)l_iterator.next();
        if( l_next != l_address && l_next.getProtocol() != NetworkAddress.SMB_PROTOCOL )
          l_count++;
      }

      if (l_count == 0 && p_protocol != NetworkAddress.SMB_PROTOCOL) {
        setPrimaryNetworkAddress(l_address, p_context);
      }

      // flag the virtual server caches for reload
      CacheMaster.setReloadVirtualServer(p_context);
    }

    catch (InternalException l_ie) {
      throw new StorageServerException("VirtualServerImpl:150",l_ie,p_context);
    }
  }

   public void deleteNetworkAddress(int p_protocol, String p_host,int p_port, Context p_context)
        throws BridelinException {
      internalDeleteNetworkAddress(p_protocol,p_host,p_port, p_context);
   }

   public void internalDeleteNetworkAddress(int p_protocol, String p_host,int p_port,Context p_context)
          throws StorageServerException {

      try {
        String l_host = p_host.toLowerCase();

         JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();

         VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
         l_doms.removeNetworkAddress(l_dbcon,p_protocol,l_host,p_port,m_ID);

         String l_hashkey = createHash(l_host, p_port);

         // remove from cache
         getStringHash().remove(l_hashkey);

         // If we removed the primary address, elect a new one as primary.
         NetworkAddress l_address = (NetworkAddress)m_networkAddresses.remove(l_hashkey);
         if (l_address != null && l_address.equals(m_primaryAddress)) {
            // Cleared before election so that, if no non-SMB address remains, the primary stays
            // null.
            m_primaryAddress = null;
            electPrimaryNetworkAddress(p_context);
         }
      }

      catch (InternalException l_ie) {
         throw new StorageServerException("VirtualServerImpl:45",l_ie,p_context);
      }

      // flag the virtual server caches for reload
      CacheMaster.setReloadVirtualServer(p_context);
   }

   public void setPrimaryNetworkAddress(NetworkAddress p_addr, Context p_context)
      throws IllegalArgumentException, StorageServerException {
      internalSetPrimaryNetworkAddress(p_addr,p_context);
   }

   public void internalSetPrimaryNetworkAddress(NetworkAddress p_addr, Context p_context)
      throws IllegalArgumentException, StorageServerException {

         //make sure that this new primary address already exists
         //in the list of addresses
         boolean l_primaryFound = hasAddress(p_addr);

         // The address must already be in this server's map, so this fails before any database
         // write. Errors while checking count as not found.
         if (!l_primaryFound)
            throw new IllegalArgumentException("VirtualServerImpl.java:197");

         try {

            JDBCConnection l_dbcon = ( (ContextImpl) p_context).getBaseDBConnection();

            VirtualServerImplSql l_doms = (VirtualServerImplSql) l_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");

            l_doms.setPrimaryNetworkAddress(l_dbcon,p_addr.getProtocol(),p_addr.getHost(),
                                            p_addr.getPort(),m_ID);

            // The cached primary changes only after the database update returns without error.
            m_primaryAddress = p_addr;

            // set flags to reload VirtualServers on other servers
            CacheMaster.setReloadVirtualServer(p_context);

         } catch (InternalException l_ie) {
            throw new StorageServerException("VirtualServerImpl:199", l_ie, p_context);
	 } catch (BridelinException l_ie) {
            throw new StorageServerException("VirtualServerImpl:224", l_ie, p_context);
	 }

   }

   // This function returns all network addresses associated with this VirtualServer.
   public NetworkAddress [] findAllNetworkAddresses()
      throws BridelinException {
         return internalFindAllNetworkAddresses();
   }

   /**
    * Order follows Hashtable enumeration and is not defined. Returns an empty array when the
    * server has no addresses.
    */
   public NetworkAddress [] internalFindAllNetworkAddresses()
      throws StorageServerException {

         Hashtable l_netAddresses = m_networkAddresses;
         NetworkAddress [] l_return = new NetworkAddress[l_netAddresses.size()];

         // loop through all the virtual server addresses and return an
         // network address object.
         Enumeration l_enum = l_netAddresses.elements();
         int i = 0;
         while( l_enum.hasMoreElements() ) {
            NetworkAddress l_networkAddress = (NetworkAddress)l_enum.nextElement();
            l_return[i] = l_networkAddress;

            i++;
         }

         return l_return;
   }

  /**
   * Null until the first guess is recorded.
   */
  public static NetworkAddress getDefaultVirtualServerPrimaryNetworkAddressGuess()
  {
    return m_defaultVirtualServerPrimaryNetworkAddressGuess;
  }

  public static void addDefaultVirtualServerPrimaryNetworkAddressGuessData(VirtualServer p_virtualServer,
                                                                           boolean p_isSecure,
                                                                           String p_host,
                                                                           int p_port)
  {
    // Only the default server feeds the guess, and only while it has no stored addresses.
    if(!p_virtualServer.isDefaultVirtualServer()) return;

    // If the default virtual server already has network addresses stored, then DON'T guess.

    if( (((VirtualServerImpl)p_virtualServer).m_networkAddresses != null)
             &&
        (((VirtualServerImpl)p_virtualServer).m_networkAddresses.size() > 0) )
    {
      return;
    }

    long l_now = System.currentTimeMillis();
    // Measured from the last call that passed the throttle, whether or not its guess replaced the
    // current one.
    long l_millisSinceLastGuess = (l_now - m_lastGuessMillis);
    // on the first guess m_defaultVirtualServerPrimaryNetworkAddressGuess is null
    if(m_defaultVirtualServerPrimaryNetworkAddressGuess != null
         &&
       l_millisSinceLastGuess < GUESS_INTERVAL_MILLIS)
    {
      return;
    }

    m_lastGuessMillis = l_now;

    NetworkAddressImpl l_newGuess = new NetworkAddressImpl(p_isSecure, p_host, p_port);

    // ">= 0" lets an equally preferred address replace the current guess, so among ties the latest
    // one wins.
    if(   m_defaultVirtualServerPrimaryNetworkAddressGuess == null
            ||
          l_newGuess.compareServerAddressPreferenceTo(m_defaultVirtualServerPrimaryNetworkAddressGuess) >= 0 )
    {
      if( XSSLog.m_bInfo )
      {
        String l_new = l_newGuess.toString();
        if( m_defaultVirtualServerPrimaryNetworkAddressGuess != null )
        {
          String l_current = ((NetworkAddressImpl)m_defaultVirtualServerPrimaryNetworkAddressGuess).toString();
          // Logged only when the guess text actually changes.
          if(!l_new.equals(l_current))XSSLog.log(XSSLog.ADMIN_TRACE, "VirtualServer.addDefaultVirtualServerPrimaryNetworkAddressGuessData",
                       "Changing guess data from "+l_current+" to "+l_new
                             +" because comparison returned "
                             +l_newGuess.compareServerAddressPreferenceTo(m_defaultVirtualServerPrimaryNetworkAddressGuess));
        }
        else
        {
          XSSLog.log(XSSLog.ADMIN_TRACE, "VirtualServer.addDefaultVirtualServerPrimaryNetworkAddressGuessData",
                       "Setting guess data to "+l_new);
        }
      }
      m_defaultVirtualServerPrimaryNetworkAddressGuess = l_newGuess;
    }

    if(GUESS_INTERVAL_MILLIS < GUESS_INTERVAL_MILLIS_MAX)
    {
      GUESS_INTERVAL_MILLIS *= 2;
    }

    if(GUESS_INTERVAL_MILLIS > GUESS_INTERVAL_MILLIS_MAX)
    {
      GUESS_INTERVAL_MILLIS = GUESS_INTERVAL_MILLIS_MAX;
    }
  }

  public NetworkAddress getPrimaryNetworkAddress(Context p_context)
      throws BridelinException
   {
      // The primary is elected lazily and stays null when only SMB addresses exist. Election may
      // write the new primary to the database.
      if(m_primaryAddress == null) {
         electPrimaryNetworkAddress(p_context);
      }
       return m_primaryAddress;
   }

   public String getPrimaryURL(Context p_context)
    throws BridelinException {
      NetworkAddress l_addr = getPrimaryNetworkAddress(p_context);
      // A default server with no primary yields null; any other server without one throws below.
      if(l_addr == null && this.isDefaultVirtualServer()) {
         return null;
      } else if (l_addr != null) {
         int l_protocol = l_addr.getProtocol();

         // Protocols other than 0 and 1 keep the empty scheme, giving "://host:port".
         String l_strProtocol = "";

         // protocol 0 is http, 1 is https
         if(l_protocol == NetworkAddress.HTTP_PROTOCOL)
            l_strProtocol = "http";
         else if(l_protocol == NetworkAddress.HTTPS_PROTOCOL)
            l_strProtocol = "https";

         return(l_strProtocol + "://" + l_addr.getHost() + ":" + l_addr.getPort());
      }

      else
      {
         throw new StorageServerException("VirtualServerImpl:343", p_context);
      }

   }


   public int getID() {
      return m_ID;
   }

   /**
    * Equality and hash rest on the ID alone, so instances from different cache loads for the same
    * server are equal.
    */
   public int hashCode() {
      return m_ID;
   }

   public boolean equals(Object p_objIn) {
      if(p_objIn instanceof VirtualServerImpl)
         return ( (((VirtualServerImpl)p_objIn).getID()) == this.getID());
      else
         return false;
   }

  /**
   * Reads Parameters on every call rather than using m_defaultVirtualServer.
   */
  public boolean isDefaultVirtualServer()
  {
    // Compare against the default virtual server ID held in Parameters

    if(Parameters.getDefaultVirtualServerID() == this.getID()) return true;
    else return false;
  }

  //If p_bSet == true, ensure that this VirtualServer is the default VirtualServer
  //If p_bSet == false, remove the default status for this VirtualServer
    public void setVirtualServerIsDefault(Context p_context, boolean p_bSet)
        throws StorageServerException, AdminInputException, BridelinException
    {

    // -1 means no server is the default.
    int l_newValue = p_bSet ? this.getID() : -1;

    // Only change the parameter if it differs from the new value
    if(Parameters.getDefaultVirtualServerID() != l_newValue)
    {
      if(p_bSet == true)
      {
        m_defaultVirtualServer = this;
      }
      else
      // Clear the cached default only if it is this VirtualServer
      {
         // Checked before the parameter is rewritten, so it still reflects the old default.
         if(Parameters.getDefaultVirtualServerID() == this.getID())
             m_defaultVirtualServer = null;
      }

      Parameter l_param = null;

         try {
             // global parameter 73 holds the default virtual server ID
             l_param = Parameters.getGlobalParameter(Parameters.DEFAULT_VIRTUAL_SERVER);
      } catch(BridelinException l_xe) {
             throw new StorageServerException("VirtualServerImpl:239", l_xe, p_context);
      }

      l_param.setParameterValue(Integer.toString(l_newValue),p_context);
      }

      // The flag is set even when nothing changed.
      CacheMaster.setReloadVirtualServer(p_context);

   } // end method setVirtualServerIsDefault(Context p_context, boolean p_bSet)

   public String getNetBIOSName() {
      // Assigned at load and unique among the servers loaded together.
      return m_netBIOSName;
   }

   /**
    * Any exception while listing addresses yields false.
    */
   private boolean hasAddress(NetworkAddress p_addr) {
      boolean l_addrFound = false;

      try {
         NetworkAddress [] l_addrs = internalFindAllNetworkAddresses();
         for (int i = 0; i < l_addrs.length; i++)
            if (p_addr.equals(l_addrs[i])) {
               l_addrFound = true;
               break;
            }
      } catch (Exception l_ex) {
      }
      return l_addrFound;
   }

   //picks the most preferred non-SMB address as the primary address;
   //if no such address is left, no primary exists for this virtual server

   private void electPrimaryNetworkAddress(Context p_context)
   throws  StorageServerException {

     NetworkAddress [] l_addrs = internalFindAllNetworkAddresses();

     //filter out SMB addresses
     Collection l_webaddrs = new ArrayList(l_addrs.length);

     int i = 0;
     for (i = 0; i < l_addrs.length; i++) {
       // Protocol 2 is SMB, so SMB addresses are never elected.
       if (l_addrs[i].getProtocol() != NetworkAddress.SMB_PROTOCOL)
         l_webaddrs.add(l_addrs[i]);
     }
     l_addrs = (NetworkAddress[]) l_webaddrs.toArray(new NetworkAddress[0]);

     if (l_addrs != null && l_addrs.length > 0) {

       //order the addresses by preference
       Arrays.sort(l_addrs, NetworkAddressImpl.m_preferenceComparator);

       try {
         // An IllegalArgumentException from the existence check is logged, and the primary stays
         // null.
         setPrimaryNetworkAddress(l_addrs[0], p_context);
         if(XSSLog.m_bInfo)XSSLog.log(XSSLog.ADMIN_INFO,"VirtualServer.electPrimaryNetworkAddress","Setting NetworkAddress "+ (l_addrs[0] == null ? "" : l_addrs[0].getHost()));
       }
       catch (IllegalArgumentException l_iae) {
         //the address is no longer known to this virtual server;
         //log a non-fatal event instead of failing
         XSSLog.log(XSSLog.ERROR, "VirtualServerImpl:416", "Missing address");
       }
     }
   }


  //
  // ********************* private methods *****************************
  //



   // returns the int hashtable. Init()'s the object if needed.
   private static IntHashMap getIntHash() {
      // The field is read once into a local, so a concurrent reload() that nulls it between the
      // check and the return cannot make this method return null. Class.forName here yields this
      // same class object, so init() and the static synchronized reload() share one lock.
      IntHashMap l_instance = m_intHash;

      if( l_instance == null ) {
         // class init - lock on the class object:
         synchronized( (m_class == null) ? (m_class = classForName("com.bridelin.common.VirtualServerImpl")) : m_class ) {
            if( m_intHash == null ) {
               init();
            }
            l_instance = m_intHash;
         }
      }
      return l_instance;
   }

   // returns the string hashtable. Init()'s the object if needed.
   private static HashMap getStringHash() {
      // Same double-checked pattern as getIntHash(). A null string map alone rebuilds both maps.
      HashMap l_instance = m_stringHash;

      if( l_instance == null ) {
         // class init - lock on the class object:
         synchronized( (m_class == null) ? (m_class = classForName("com.bridelin.common.VirtualServerImpl")) : m_class ) {
            if( m_stringHash == null ) {
               init();
            }
            l_instance = m_stringHash;
         }
      }
      return l_instance;
   }

   // loads all virtual servers and their network addresses from the database
   private static void init() {
      IntHashMap l_intHash = new IntHashMap(20);
      HashMap l_stringHash = new HashMap(20);
      JDBCConnection l_conn = null;
      try {
         try {
            l_conn = JDBCConnectionPool.borrowBaseConnection();
            VirtualServerImplSql l_domSql = (VirtualServerImplSql)l_conn.sqlClassLookup("com.bridelin.common.VirtualServerImpl");

            // first part - retrive virtual servers and create VirtualServerImpls
            JDBCResultSet l_rset = null;
            try {
               l_rset = l_domSql.initA(l_conn);
               Vector l_usedNames = new Vector();
               String l_netBiosName = null;
               while (l_rset.next()) {
                  // NetBIOS names are generated in row order, each checked against those already
                  // used, so which server gets an altered name depends on that order.
                  l_netBiosName = NetBIOSName.generateNetBIOSName(l_usedNames, l_rset.getString(1));
                  l_usedNames.add(l_netBiosName);
                  VirtualServerImpl l_dom = new VirtualServerImpl(l_rset.getString(1), l_rset.getInt(2), l_netBiosName);
                  l_intHash.put(l_dom.getID(), l_dom);
                  l_stringHash.put(l_dom.m_vsString, l_dom);
               }
               l_rset.close();

               // second part - retrieve network addresses and link with VirtualServerImpls

               l_rset = l_domSql.initB(l_conn);
               while (l_rset.next()) {
                  // Columns are 1 protocol, 2 host, 3 port, 4 virtual server ID and 5 primary
                  // flag. Address keys go into the same string map as server names.
                  VirtualServerImpl l_dom = (VirtualServerImpl)l_intHash.get(l_rset.getInt(4));
                  String l_hashkey = createHash(l_rset.getString(2), l_rset.getInt(3));
                  // map the key to virtual server:
                  l_stringHash.put(l_hashkey, l_dom);
                  NetworkAddress l_addr = new NetworkAddressImpl(l_rset.getInt(1),
                        l_rset.getString(2),l_rset.getInt(3));
                  l_dom.m_networkAddresses.put(l_hashkey,l_addr);
                  // If several rows carry "Y", the last one read wins.
                  if(l_rset.getString(5).equals("Y"))
                        l_dom.m_primaryAddress = l_addr;
               }

            } finally {
               if (l_rset!=null)
                  l_rset.close();
            }

         } finally {
            if(l_conn!=null)
               JDBCConnectionPool.returnConnection(l_conn);
         }
      } catch (InternalException l_ie) {
         XSSLog.logException(XSSLog.ERROR,"VirtualServerImpl:1010", "Catch StorageServer",l_ie);
         // An InternalException from loading is rethrown unchecked, so lookups surface it as
         // RuntimeException.
         throw new RuntimeException("VirtualServerImplINIT " + StringUtil.getExceptionStackTrace(l_ie));
      }

      // if init was successfull, assign to member vars.
      // guard against partial init.
      m_intHash=l_intHash;
      m_stringHash=l_stringHash;

      // cache the default virtual server to save hashtable lookups
      m_defaultVirtualServer = (VirtualServer)m_intHash.get(Parameters.getDefaultVirtualServerID());
    }

  private VirtualServerImpl( String p_virtualServerName, int p_virtualServerID, String p_netBIOSName)
  {
    m_vsString = p_virtualServerName;
    m_ID = p_virtualServerID;
    m_netBIOSName = p_netBIOSName;
  }


   /**
    * The key has the form "host:port", e.g. host "srv" and port 8080 give "srv:8080". The host is
    * used as passed; the add and delete methods lowercase it first.
    */
   private static String createHash (String p_host, int p_port) {
      return (p_host + ":" + p_port);
   }

   // class object used as the initialization lock
   static Class m_class;

   // loads a class by name, rethrowing a missing class as an error
   static Class classForName(String p_className)
   {
        try {
            return Class.forName(p_className);
        }
        catch (ClassNotFoundException l_cnfe)
        {
            throw new NoClassDefFoundError (l_cnfe.getMessage());
        }
   }
}
