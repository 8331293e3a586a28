package utils;

public final class CipherUtil
{
	CipherUtil()
	{
	}

	public static byte[] encrypt(byte data[], byte keyData[])
	{
		int length = data.length;
		byte output[] = new byte[(length / 8 + 1) * 8];
		byte input[] = new byte[(length / 8 + 1) * 8];
		System.arraycopy(data, 0, input, 0, length);
		byte block[] = new byte[8];
		synchronized(lock) {
			// three passes per 8-byte block, using both halves of the key
			for(int j = 0; j < length / 8 + 1; j++)
			{
				cipher.setKey(keyData, 0);
				cipher.encryptBlock(input, j * 8, output, j * 8);
				cipher.setKey(keyData, 8);
				cipher.decryptBlock(output, j * 8, block, 0);
				cipher.setKey(keyData, 0);
				cipher.encryptBlock(block, 0, output, j * 8);
			}
		}
		return output;
	}

	public static byte[] decrypt(byte data[], byte keyData[])
	{
		byte output[] = new byte[data.length];
		byte block[] = new byte[8];
		synchronized(lock) {
			// the three passes of encrypt undone, in reverse order
			for(int j = 0; j < data.length / 8; j++)
			{
				cipher.setKey(keyData, 0);
				cipher.decryptBlock(data, j * 8, output, j * 8);
				cipher.setKey(keyData, 8);
				cipher.encryptBlock(output, j * 8, block, 0);
				cipher.setKey(keyData, 0);
				cipher.decryptBlock(block, 0, output, j * 8);
			}
		}
		// the text ends at the first zero byte of the padding
		for(int k = 0; k < output.length; k++)
			if(output[k] == 0)
			{
				byte trimmed[] = new byte[k];
				System.arraycopy(output, 0, trimmed, 0, k);
				return trimmed;
			}

		return output;
	}

	private static BlockCipher cipher = new BlockCipher();
	private static int lock[] = new int[0];
	// placeholder value
	public static final byte key[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0
	};

}
