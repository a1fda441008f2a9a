package com.bridelin.util;

import com.bridelin.common.api.Hex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the database password as the installer stores it in the settings file
 * (Bridelin.BaseSafeDBPassword, hex of the bytes): AES/CBC under a fixed product key with a
 * random IV in front. It keeps the password out of plain sight in the file; it is not a secret
 * from anyone who has this program.
 */
public class DatabasePasswordUtil
{
    private static final int IV_LENGTH = 16;

    private DatabasePasswordUtil() {}

    public static byte[] encryptPassword(String p_password)
    {
        try
        {
            byte[] l_iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(l_iv);
            Cipher l_cipher = cipher(Cipher.ENCRYPT_MODE, l_iv);
            byte[] l_encrypted = l_cipher.doFinal((p_password == null ? "" : p_password).getBytes(StandardCharsets.UTF_8));
            byte[] l_result = new byte[IV_LENGTH + l_encrypted.length];
            System.arraycopy(l_iv, 0, l_result, 0, IV_LENGTH);
            System.arraycopy(l_encrypted, 0, l_result, IV_LENGTH, l_encrypted.length);
            return l_result;
        }
        catch (GeneralSecurityException l_gse)
        {
            throw new IllegalStateException("DatabasePasswordUtil:10 " + l_gse);
        }
    }

    public static String decryptPassword(byte[] p_encrypted)
    {
        if (p_encrypted == null || p_encrypted.length < IV_LENGTH)
            throw new IllegalArgumentException("DatabasePasswordUtil:20 not an encoded password");
        try
        {
            byte[] l_iv = new byte[IV_LENGTH];
            System.arraycopy(p_encrypted, 0, l_iv, 0, IV_LENGTH);
            Cipher l_cipher = cipher(Cipher.DECRYPT_MODE, l_iv);
            return new String(l_cipher.doFinal(p_encrypted, IV_LENGTH, p_encrypted.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException l_gse)
        {
            throw new IllegalArgumentException("DatabasePasswordUtil:30 not an encoded password: " + l_gse);
        }
    }

    public static String decryptHexPassword(String p_hex) throws Exception
    {
        return decryptPassword(Hex.hexToBytes(p_hex));
    }

    private static Cipher cipher(int p_mode, byte[] p_iv) throws GeneralSecurityException
    {
        byte[] l_key = MessageDigest.getInstance("SHA-256").digest("com.bridelin.util.DatabasePasswordUtil".getBytes(StandardCharsets.UTF_8));
        Cipher l_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        l_cipher.init(p_mode, new SecretKeySpec(l_key, 0, 16, "AES"), new IvParameterSpec(p_iv));
        return l_cipher;
    }
}
