package kd.bos.kingscript.sdk.crypto;

/** Provides key bytes for package decryption. */
public interface KeyProvider {
    /** raw key bytes */
    byte[] getKeyBytes();
}
