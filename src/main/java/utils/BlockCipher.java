package utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on one 8-byte block at a time, as CipherUtil uses it (three passes make two-key
 * triple DES). Hands on to the JDK's javax.crypto DES in ECB mode without padding.
 */
public final class BlockCipher
{
	private SecretKeySpec keySpec;

	/** Takes the 8 key bytes at offset. */
	public final void setKey(byte key[], int offset)
	{
		keySpec = new SecretKeySpec(key, offset, 8, "DES");
	}

	public final void encryptBlock(byte in[], int inOff, byte out[], int outOff)
	{
		run(Cipher.ENCRYPT_MODE, in, inOff, out, outOff);
	}

	public final void decryptBlock(byte in[], int inOff, byte out[], int outOff)
	{
		run(Cipher.DECRYPT_MODE, in, inOff, out, outOff);
	}

	private void run(int mode, byte in[], int inOff, byte out[], int outOff)
	{
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(mode, keySpec);
			des.doFinal(in, inOff, 8, out, outOff);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
