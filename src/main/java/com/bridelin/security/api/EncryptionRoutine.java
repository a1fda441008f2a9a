package com.bridelin.security.api;

/**
 * Implement this interface to use a custom encryption or decryption method.
 */
public interface EncryptionRoutine
	{
	/**
	 * Implementations pair these, so decrypt(encrypt(x)) should return x.
	 */
	public byte[] encrypt( byte[] p_src );
	public byte[] decrypt( byte[] p_cipher );
	}
