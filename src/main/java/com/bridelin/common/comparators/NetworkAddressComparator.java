package com.bridelin.common.comparators;

import com.bridelin.common.NetworkAddressImpl;
import com.bridelin.common.api.NetworkAddress;

import java.text.Collator;

/**
 * Orders NetworkAddress values in one of two modes, fixed at construction.
 */
public class NetworkAddressComparator extends AbstractComparator {

	//**modes**
	//ordering mode for the preference
	public static int PREFERENCE_MODE = 0;
	//ordering mode for simple alpha-hostname order, followed by port
	public static int HOSTPORTPROTOCOL_MODE = 1;

	private int m_sortingMode;

	/**
	 * Constructor, NetworkAddressComparator
	 *
	 * creates a comparator for NetworkAddresses.  The sort order
	 * is determined by the mode.  See modes (above) for details
	 *
	 * @param p_sortingMode			The sorting mode.
	 */
	public NetworkAddressComparator( int p_sortingMode ){
		// NetworkAddress is the compared type, so dispatch goes to compare(NetworkAddress,
		// NetworkAddress).
		super( networkAddressClass == null ? (networkAddressClass = classForName("com.bridelin.common.api.NetworkAddress")) : networkAddressClass );
		m_sortingMode = p_sortingMode;
	}

	public int compare( NetworkAddress p_address1, NetworkAddress p_address2 ){

		// Any mode other than PREFERENCE_MODE uses host, port, protocol order. Preference order
		// reverses compareServerAddressPreferenceTo and needs NetworkAddressImpl instances.
		if( m_sortingMode == PREFERENCE_MODE ){
			//use the preference compare
			return 0 - ((NetworkAddressImpl)p_address1).compareServerAddressPreferenceTo((NetworkAddressImpl)p_address2);
		}
		else{

			//**sort by all*

			//1) sort by host
			Collator l_collator = Collator.getInstance();
			// Hosts follow default-locale collation rather than raw character codes. Port, then
			// protocol, break ties numerically.
			int l_hostCompare = l_collator.compare(p_address1.getHost(), p_address2.getHost() );
			if( l_hostCompare == 0 ){
				//2) port
				if( p_address1.getPort() < p_address2.getPort() ){
					return -1;
				}
				else if( p_address1.getPort() > p_address2.getPort() ){
					return 1;
				}

				//3) protocol
				if( p_address1.getProtocol() < p_address2.getProtocol() ){
					return -1;
				}
				else if( p_address1.getProtocol() > p_address2.getProtocol() ){
					return 1;
				}

				//ok, they're the same
				return 0;
			}

			return l_hostCompare;
		}
	}

	static Class networkAddressClass;
	static Class classForName(String className) {
		try {
		    return Class.forName(className);
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
