/*
 * Encrypts and decrypts single setting values, called by SettingsStore on every write and read of
 * a setting. Both directions trim the input, turn null or empty text into "", and return "" after
 * logging any failure.
 */
package com.talradex.helpers;

import com.talradex.WorldPhone;

public class ValueCrypto {
    // The cipher key is a hashed passphrase; the IV is the setting key plus the device id
    public static String decryptValue(String key, String val) {
        String decValue = "";
        if(val != null && val.length() > 0) {
            try {
                // hashHex with length 32 gives 32 hex characters, which as UTF-8 are 32 bytes.
                String hashed = AesCipher.hashHex("rsP7xMdFhVI3dj3Hi1Bm", 32);
                // key is a local copy, so appending the id leaves the caller's string unchanged.
                key += WorldPhone.getInstance().getAndroidId();
                decValue = WorldPhone.getCryptoHelper().decrypt(val.trim(), hashed, key);
            } catch(Exception e) {
                WorldPhone.getInstance().getDiagnostics().log("Error processing enc val: " + val);
                e.printStackTrace();
            }
        }

        return decValue;
    }

    /**
     * Values are trimmed before encryption, so surrounding spaces do not survive a round trip;
     * null or empty input, and any failure, give "".
     */
    public static String encryptValue(String key, String val) {
        if(val != null && val.length() > 0) {
            try {
                String hashed = AesCipher.hashHex("rsP7xMdFhVI3dj3Hi1Bm", 32);
                key += WorldPhone.getInstance().getAndroidId();
                return WorldPhone.getCryptoHelper().encrypt(val.trim(), hashed, key);
            } catch(Exception e) {
                WorldPhone.getInstance().getDiagnostics().log("Error processing enc val");
                e.printStackTrace();
            }
        }

        return "";
    }
}
