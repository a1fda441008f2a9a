/* Stand-in for the outside JLAN SMB server library (com.starla.*, jlansrv.jar), which no registry serves:
 * only the members the project calls, written from those callers. It takes the configuration, shares,
 * authenticator and disk driver, starts and stops, and hands a caller the shares' driver and
 * authenticator; it serves no SMB protocol on the network. */
package com.starla.smb.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of an SMB authenticator: access mode, guest and encryption settings, the challenge and the
 * check of a client's LanMan (algorithm 0) or NTLM v1 (algorithm 1) challenge response.
 */
public abstract class Authenticator
{
	public static final int LANMAN = 0;
	public static final int NTLM1 = 1;

	private int m_accessMode;
	private boolean m_encryptedPasswords;
	private boolean m_allowGuest;
	private final byte[] m_challenge = new byte[8];

	public Authenticator()
	{
		new SecureRandom().nextBytes(m_challenge);
	}

	public abstract int authenticateShareConnect(ClientInfo p_client, SharedDevice p_share, String p_pwd, SMBSrvSession p_sess);

	public abstract int authenticateUser(ClientInfo p_client, SMBSrvSession p_sess, int p_alg);

	public void setAccessMode(int p_mode) { m_accessMode = p_mode; }
	public int getAccessMode() { return m_accessMode; }
	public void setEncryptedPasswords(boolean p_on) { m_encryptedPasswords = p_on; }
	public boolean hasEncryptPasswords() { return m_encryptedPasswords; }
	public void setAllowGuest(boolean p_allow) { m_allowGuest = p_allow; }
	public boolean allowGuest() { return m_allowGuest; }

	public byte[] getChallengeKey()
	{
		return m_challenge;
	}

	/**
	 * Checks what the client sent against the plain password: the plain bytes when passwords are
	 * not encrypted, else the 24-byte response to the challenge with the given algorithm.
	 */
	protected boolean validatePassword(String p_plain, byte[] p_sent, byte[] p_challenge, int p_alg)
	{
		if (p_plain == null || p_sent == null)
			return false;
		if (!m_encryptedPasswords)
			return Arrays.equals(p_plain.getBytes(StandardCharsets.UTF_8), p_sent);
		byte[] l_hash;
		if (p_alg == LANMAN)
			l_hash = lmHash(p_plain);
		else if (p_alg == NTLM1)
			l_hash = md4(p_plain.getBytes(StandardCharsets.UTF_16LE));
		else
			return false;
		return Arrays.equals(challengeResponse(l_hash, p_challenge), p_sent);
	}

	/** The 24-byte response of a 16-byte password hash to an 8-byte challenge. */
	public static byte[] challengeResponse(byte[] p_hash, byte[] p_challenge)
	{
		byte[] l_key = Arrays.copyOf(p_hash, 21);
		byte[] l_resp = new byte[24];
		for (int i = 0; i < 3; i++)
			System.arraycopy(des(Arrays.copyOfRange(l_key, i * 7, i * 7 + 7), p_challenge), 0, l_resp, i * 8, 8);
		return l_resp;
	}

	public static byte[] lmHash(String p_plain)
	{
		byte[] l_pwd = Arrays.copyOf(p_plain.toUpperCase().getBytes(StandardCharsets.US_ASCII), 14);
		byte[] l_magic = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);
		byte[] l_hash = new byte[16];
		System.arraycopy(des(Arrays.copyOfRange(l_pwd, 0, 7), l_magic), 0, l_hash, 0, 8);
		System.arraycopy(des(Arrays.copyOfRange(l_pwd, 7, 14), l_magic), 0, l_hash, 8, 8);
		return l_hash;
	}

	/** DES-encrypts one block with a key of 7 bytes spread over 8 (parity bits unused). */
	private static byte[] des(byte[] p_key7, byte[] p_block)
	{
		byte[] l_key = new byte[8];
		long l_bits = 0;
		for (int i = 0; i < 7; i++)
			l_bits = (l_bits << 8) | (p_key7[i] & 0xff);
		for (int i = 0; i < 8; i++)
			l_key[i] = (byte) (((l_bits >>> (49 - 7 * i)) & 0x7f) << 1);
		try {
			Cipher l_des = Cipher.getInstance("DES/ECB/NoPadding");
			l_des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(l_key, "DES"));
			return l_des.doFinal(p_block, 0, 8);
		} catch (java.security.GeneralSecurityException l_e) {
			throw new IllegalStateException(l_e);
		}
	}

	/** MD4 (RFC 1320), which the JDK does not offer as a provider. */
	public static byte[] md4(byte[] p_in)
	{
		int l_len = ((p_in.length + 8) / 64 + 1) * 64;
		byte[] l_msg = Arrays.copyOf(p_in, l_len);
		l_msg[p_in.length] = (byte) 0x80;
		long l_bits = (long) p_in.length * 8;
		for (int i = 0; i < 8; i++)
			l_msg[l_len - 8 + i] = (byte) (l_bits >>> (8 * i));
		int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
		int[] x = new int[16];
		int[] s1 = {3, 7, 11, 19}, s2 = {3, 5, 9, 13}, s3 = {3, 9, 11, 15};
		int[] o3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
		for (int off = 0; off < l_len; off += 64) {
			for (int i = 0; i < 16; i++)
				x[i] = (l_msg[off + 4 * i] & 0xff) | (l_msg[off + 4 * i + 1] & 0xff) << 8
					| (l_msg[off + 4 * i + 2] & 0xff) << 16 | (l_msg[off + 4 * i + 3] & 0xff) << 24;
			int aa = a, bb = b, cc = c, dd = d;
			for (int i = 0; i < 48; i++) {
				int f, k, s;
				if (i < 16) { f = (b & c) | (~b & d); k = x[i]; s = s1[i % 4]; }
				else if (i < 32) { f = (b & c) | (b & d) | (c & d); k = x[(i % 4) * 4 + (i - 16) / 4] + 0x5a827999; s = s2[i % 4]; }
				else { f = b ^ c ^ d; k = x[o3[i - 32]] + 0x6ed9eba1; s = s3[i % 4]; }
				int t = Integer.rotateLeft(a + f + k, s);
				a = d; d = c; c = b; b = t;
			}
			a += aa; b += bb; c += cc; d += dd;
		}
		byte[] l_out = new byte[16];
		int[] l_st = {a, b, c, d};
		for (int i = 0; i < 16; i++)
			l_out[i] = (byte) (l_st[i / 4] >>> (8 * (i % 4)));
		return l_out;
	}
}
