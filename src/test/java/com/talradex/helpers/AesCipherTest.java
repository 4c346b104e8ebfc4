/*
 * Checks that one AesCipher instance round-trips a value under a key from hashHex and a string IV,
 * that the IV changes the ciphertext, and that nothing from one call carries into the next.
 */
package com.talradex.helpers;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    @Test
    public void encryptedValueDecryptsOnlyWithItsKeyAndIv() throws Exception {
        AesCipher cipher = new AesCipher();
        String key = AesCipher.hashHex("passphrase", 32);
        String sealed = cipher.encrypt("+44 20 7946 0000", key, "pref_username_key");
        assertNotEquals("+44 20 7946 0000", sealed);
        assertEquals("+44 20 7946 0000", cipher.decrypt(sealed, key, "pref_username_key"));
        String other = cipher.encrypt("+44 20 7946 0000", key, "pref_passwd_key");
        assertNotEquals(sealed, other);
        String shortIv = cipher.encrypt("1.5", key, "ltmc");
        // An encryption with a much longer IV runs in between, and the earlier short-IV value must
        // still decrypt on the same instance.
        cipher.encrypt("x", key, "a-much-longer-initialisation-vector");
        assertEquals("1.5", cipher.decrypt(shortIv, key, "ltmc"));
    }
}
