/*
 * Static helpers for the device's Wi-Fi network: recognising its SSID, decrypting AES payloads,
 * and deriving a Wi-Fi password and challenge answers. Both derivations mask the MAC with
 * SecurityConfig.FILTER_MAC, XOR it cyclically into a SecurityConfig key, and use the result as an
 * RC4 key. The password is zero-padded to 64 bytes, passed through RC4 and Base64-encoded. The
 * challenge is Base64-decoded, passed through RC4, hashed with SHA-1 and returned as hex.
 */
package com.dorvonix.security;

import android.util.Base64;

import com.dorvonix.util.NetworkUtils;
import com.dorvonix.util.TUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {

	/**
	 * Needs a lower-cased SSID starting with dorvonix and ending with the MAC text after its first
	 * 8 characters, colons removed; the MAC text is not lower-cased. MAC aa:bb:cc:dd:ee:ff gives
	 * ddeeff. A MAC of "any" needs only the prefix.
	 */
	public static boolean isOriginalDorvonix(String ssid, String macWifi) {
		boolean dorvonix = true;
		String macDorvonix = null;

		ssid = NetworkUtils.cleanSSID(ssid);

		if (macWifi != null) {
			if (macWifi.equalsIgnoreCase("any") && ssid != null && ssid.toLowerCase().startsWith("dorvonix")) {
				return dorvonix;
			}
			try {
				macDorvonix = macWifi.substring(8).replaceAll(":", "");
			} catch (Exception e) {
			}
		}

		if (ssid != null && ssid.toLowerCase().startsWith("dorvonix") && macDorvonix != null && ssid.toLowerCase().endsWith(macDorvonix)) {
		} else {
			dorvonix = false;
		}

		return dorvonix;
	}

	private static SecretKeySpec setKey(String myKey) {
		SecretKeySpec secretKey = null;
		try {
			byte[] key = (myKey).getBytes("UTF-8");

			// UTF-8 bytes are truncated or zero-padded to 16, giving an AES-128 key.
			key = Arrays.copyOf(key, 16);
			secretKey = new SecretKeySpec(key, "AES");
		} catch (Exception e) {
		}
		return secretKey;
	}

	/**
	 * Returns null on any failure, such as a wrong key or bad padding.
	 */
	public static String decrypt(byte[] rawBytes, String key) {
		String str = null;
		try {
			SecretKeySpec secretKey = setKey(key);
			byte[] iv = new byte[16];
			Arrays.fill(iv, (byte) 0x00);

			IvParameterSpec ivps = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivps);
			byte[] cipherData = cipher.doFinal(rawBytes);
			str = new String(cipherData);
		} catch (Exception e) {
		}
		return str;
	}

	private static byte[] sha1(byte[] bytes) {
		byte[] sha1bytes = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(bytes, 0, bytes.length);
			sha1bytes = md.digest();
		} catch (Exception e) {
		}
		return sha1bytes;
	}

	public static String calculateWifiPassword(String password, String macAddress) {
		byte[] secret = getSecret(SecurityConfig.KEY_WIFI, getMac(macAddress));
		byte[] pass = password.getBytes();
		byte[] payload = new byte[64];
		// Password bytes beyond the 64th are dropped.
		for (int i = 0; i < payload.length; i++) {
			if (i < pass.length) {
				payload[i] = pass[i];
			} else {
				payload[i] = 0x0;
			}

		}
		payload = new RC4().encrypt(secret, payload);
		return Base64.encodeToString(payload, Base64.NO_WRAP);
	}

	/**
	 * Output length equals key length and the MAC repeats cyclically; a 16-byte key uses MAC bytes
	 * 0-5, 0-5, then 0-3.
	 */
	private static byte[] getSecret(byte[] key, byte[] mac) {
		byte[] secret = new byte[key.length];
		int indexMac = 0;
		for (int i = 0; i < secret.length; i++) {
			int res = key[i] ^ mac[indexMac];
			indexMac++;
			if (indexMac == mac.length) {
				indexMac = 0;
			}
			secret[i] = (byte) (res & 0xFF);
		}
		return secret;
	}

	/**
	 * Expects colon-separated hex octets, each ANDed with the matching FILTER_MAC entry; a non-hex
	 * part makes parseInt throw.
	 */
	private static byte[] getMac(String macWifi) {
		int[] filterMac = SecurityConfig.FILTER_MAC;
		String[] mac = macWifi.split(":");
		byte[] macByte = new byte[6];
		for (int i = 0; i < mac.length; i++) {
			macByte[i] = (byte) (Integer.parseInt(mac[i], 16) & filterMac[i]);
		}
		return macByte;
	}

	public static String calculateChallange(String challange, String macWifi) {
		byte[] secret = getSecret(SecurityConfig.KEY_CHALLANGE, getMac(macWifi));
		byte[] data = Base64.decode(challange, Base64.NO_WRAP);
		return TUtils.bytesToHex(sha1(new RC4().encrypt(secret, data)), false);
	}

}
