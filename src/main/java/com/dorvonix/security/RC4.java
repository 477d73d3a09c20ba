/*
 * Implements the RC4 stream cipher. The key, 1 to 256 bytes, is repeated to fill 256 bytes and
 * shuffles a 256-entry permutation. The permutation then yields one keystream byte XORed into each
 * input byte. State is rebuilt on every call, so the same call both encrypts and decrypts.
 */
package com.dorvonix.security;

public class RC4 {

	public byte[] encrypt(byte key[], byte data[]) {
		byte[] sbox = new byte[256];
		if (key.length < 1 || key.length > 256) {
			throw new IllegalArgumentException("key1256");
		}
		int keyLen = key.length;
		byte[] k = new byte[256];
		int i;
		for (i = 0; i < 256; i++) {
			sbox[i] = (byte) i;
			k[i] = key[(i % keyLen)];
		}

		int index = 0;
		for (i = 0; i < 256; i++) {
			// The bytes are signed, so values above 127 add as negatives; masking with 0xFF still
			// gives the correct index mod 256.
			index = (index + sbox[i] + k[i]) & 0xFF;

			byte tmp = sbox[index];
			sbox[index] = sbox[i];
			sbox[i] = tmp;
		}

		byte[] cipherBytes = new byte[data.length];

		index = 0;
		int x = 0;
		for (int n = 0; n < data.length; n++) {
			x++;
			x &= 0xFF;
			index = (index + sbox[x]) & 0xFF;

			byte tmp = sbox[index];
			sbox[index] = sbox[x];
			sbox[x] = tmp;

			int keyIndex = (sbox[x] + sbox[index]) & 0xFF;
			cipherBytes[n] = (byte) (data[n] ^ sbox[keyIndex]);
		}
		return cipherBytes;
	}
}
