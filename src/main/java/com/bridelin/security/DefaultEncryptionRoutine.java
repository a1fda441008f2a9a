package com.bridelin.security;

import com.bridelin.security.api.EncryptionRoutine;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption routine named by default by the ENCRYPTION_ROUTINE parameter. AES with a fixed
 * built-in key: the same input always gives the same output, so login can compare encrypted
 * passwords, and decrypt gives the clear value back (Digest login, SMB, admin messages). The
 * cipher text is Base64, so it survives being carried as UTF-8 text.
 */
public class DefaultEncryptionRoutine implements EncryptionRoutine
{
	public byte[] encrypt(byte[] p_src)
	{
		return Base64.getEncoder().encode(crypt(Cipher.ENCRYPT_MODE, p_src));
	}

	public byte[] decrypt(byte[] p_cipher)
	{
		return crypt(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(p_cipher));
	}

	private static byte[] crypt(int p_mode, byte[] p_data)
	{
		try
		{
			Cipher l_cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			l_cipher.init(p_mode, KEY);
			return l_cipher.doFinal(p_data);
		}
		catch(GeneralSecurityException l_gse)
		{
			throw new IllegalArgumentException("DefaultEncryptionRoutine: " + l_gse);
		}
	}

	private static final SecretKeySpec KEY;
	static
	{
		try
		{
			byte[] l_digest = MessageDigest.getInstance("SHA-256").digest("com.bridelin.security.DefaultEncryptionRoutine".getBytes(StandardCharsets.UTF_8));
			KEY = new SecretKeySpec(l_digest, 0, 16, "AES");
		}
		catch(GeneralSecurityException l_gse)
		{
			throw new IllegalStateException(l_gse.toString());
		}
	}
}
