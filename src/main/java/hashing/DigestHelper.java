package hashing;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a text, given as lower-case hex (64 characters).
 */
public class DigestHelper {

    public static Digest hasher() {
        return new Digest();
    }

    public static class Digest {
        public String hashString(CharSequence input, Charset charset) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.toString().getBytes(charset));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
