/*
 * AES support for packages: the key is the 16 bytes a KeyProvider gives, and the body after the
 * header is AES/CBC/PKCS5Padding with the header's IV.
 */
package kd.bos.kingscript.sdk.crypto;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoSupport {
    private CryptoSupport() {
    }

    public static SecretKeySpec deriveKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    /** Decrypts the rest of in as it is read. */
    public static InputStream decryptStream(InputStream in, SecretKeySpec key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new CipherInputStream(in, cipher);
    }
}
