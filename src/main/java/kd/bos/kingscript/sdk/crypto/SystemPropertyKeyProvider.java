/*
 * Produces the package decryption key from constants only; no system property or other outside
 * input is read, so every call returns the same 16 bytes.
 */
package kd.bos.kingscript.sdk.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A stable key provider based on fixed input values.
 *
 * <p>It uses SHA-256 for deterministic derivation and truncates to 16 bytes.</p>
 */
public class SystemPropertyKeyProvider implements KeyProvider {

    // Salt mixed into the key derivation.
    private final static byte[] SALT = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    @Override
    public byte[] getKeyBytes() {
        // The salt and the two strings are fed in this order, and the 32-byte SHA-256 digest is
        // cut to its first 16 bytes; changing any input or the order changes the key.
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(SALT);
            sha256.update("thirdpart-sdk".getBytes("UTF-8"));
            sha256.update("kingscript".getBytes("UTF-8"));
            byte[] fullHash = sha256.digest();
            return Arrays.copyOf(fullHash, 16);
        } catch (Exception e) {
            // Checked digest and encoding exceptions are rethrown unchecked.
            throw new IllegalStateException("Failed to derive key", e);
        }
    }
}
