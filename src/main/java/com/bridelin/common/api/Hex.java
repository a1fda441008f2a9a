/*
 * Converts between byte arrays and hexadecimal text, two digits per byte with the high four bits
 * first; bytesToHex writes digits through toHex and the hexDigit table, and hexToBytes reads them
 * back through toInt.
 */
package com.bridelin.common.api;

/**
 Conversion between byte arrays and hexadecimal strings.
 */
public class Hex {
    public static String bytesToHex( byte[] p_bytes ) {
        StringBuffer l_strBuf = new StringBuffer();
        for( int i = 0; i < p_bytes.length; i++ ) {
            byte l_byte = p_bytes[i];
            
            // Masking with 0x0F drops the sign bits that the shift copies in from a negative byte,
            // so byte -1 yields "F" then "F".
            l_strBuf.append( toHex((l_byte>>4) &0x0F) );
            l_strBuf.append( toHex((l_byte>>0) &0x0F) );
        }
        
        return( l_strBuf.toString() );
    }

    public static byte[] hexToBytes( String p_hexString ) throws Exception {
        // The length is halved and rounded down, so a trailing odd digit is never read; "ABC"
        // yields one byte.
        byte[] l_buf = new byte[ p_hexString.length()/2 ];
        char[] l_chars = new char[ p_hexString.length() ];
        
        p_hexString.getChars( 0, p_hexString.length(), l_chars, 0 );
        
        for( int i = 0; i < l_buf.length; i++ ) {
            int l_byte = toInt( l_chars[ i*2 ] );
            l_byte <<= 4;
            // For "1f", toInt gives 1 then 15, so the byte is (1<<4)|15 = 31.
            l_byte |= toInt( l_chars[ (i*2)+1 ] );
            
            l_buf[ i ] = (byte) l_byte ;
        }
        
        return( l_buf );
    }

    public static char toHex( int p_int ) {
        return( hexDigit[ p_int &0x0F ] );
    }
    
    public static int toInt( char p_hexChar ) throws Exception {
        int l_int = p_hexChar;
        
        // Accepts ASCII digits, then uppercase A to F (subtract 0x37, so 'B', 66, becomes 11),
        // then lowercase a to f; any other character throws.
        if( ( l_int > 0x2F ) && ( l_int < 0x3A ) ) {
            l_int -= 0x30;
        } else if( ( l_int > 0x40 ) && ( l_int < 0x47 ) ) {
            l_int -= 0x37;
        } else if( ( l_int > 0x60 ) && ( l_int < 0x67 ) ) {
            l_int -= 0x57;
        } else {
            throw( new Exception( "Hex:757 Invalid Hex Digit (" +p_hexChar +")" ) );
        }
        
        return( l_int ); 
    }
    
    /**
     * Private constructor, the class only has static methods
     */
    private Hex() {
        ; // nop
    }
    
    /**
     * Hex Digits
     */
    private static final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'
            };
    
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/api/Hex.java,v 42.0 2003/12/05 01:58:14 builder3 Exp $");    
}
