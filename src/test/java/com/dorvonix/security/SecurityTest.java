/*
 * Checks two Security helpers: whether an SSID and a MAC name a genuine device, and AES/CBC
 * decryption with a passphrase.
 */
package com.dorvonix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void originalDeviceIsTheBrandSsidEndingWithTheMac() {
        // The quotes around the SSID are ignored, and the suffix E92B68 matches the last three MAC
        // bytes, upper-cased and without colons.
        assertTrue(Security.isOriginalDorvonix("\"Dorvonix-E92B68\"", "6a:9b:44:e9:2b:68"));
        assertTrue(Security.isOriginalDorvonix("Dorvonix-anything", "any"));
        assertFalse(Security.isOriginalDorvonix("Dorvonix-E92B69", "6a:9b:44:e9:2b:68"));
        assertFalse(Security.isOriginalDorvonix("Other-E92B68", "6a:9b:44:e9:2b:68"));
        assertFalse(Security.isOriginalDorvonix("Other", "any"));
        // A null SSID or a null MAC yields false rather than an exception.
        assertFalse(Security.isOriginalDorvonix(null, "6a:9b:44:e9:2b:68"));
        assertFalse(Security.isOriginalDorvonix("Dorvonix-E92B68", null));
    }

    @Test
    public void decryptReadsAesCbcWithThatKey() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 10-byte passphrase is padded with zero bytes to a 16-byte AES key, and the IV is 16
        // zero bytes, so decrypt has to build the same key and IV.
        byte[] key = Arrays.copyOf("device key".getBytes(StandardCharsets.UTF_8), 16);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal("the plain text".getBytes(StandardCharsets.UTF_8));

        assertEquals("the plain text", Security.decrypt(encrypted, "device key"));
        // Five bytes are not a whole 16-byte block. Decryption failures come back as null, and so
        // does a null key.
        assertNull(Security.decrypt(Arrays.copyOf(encrypted, 5), "device key"));
        assertNull(Security.decrypt(encrypted, null));
    }
}
