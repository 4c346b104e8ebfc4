/*
 * hasher returns a new Digest on every call. hashString converts the input to a String and hands
 * it to AesCipher.hashHex. Any exception from hashHex is wrapped in IllegalStateException, so
 * callers need no try block.
 */
package hashing;

import com.talradex.helpers.AesCipher;

import java.nio.charset.Charset;

/**
 * SHA-256 of a text, given as lower-case hex (64 characters), through AesCipher.hashHex (UTF-8,
 * Android's only default charset).
 */
public class DigestHelper {

    public static Digest hasher() {
        return new Digest();
    }

    public static class Digest {
        public String hashString(CharSequence input, Charset charset) {
            try {
                return AesCipher.hashHex(input.toString(), 64);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
