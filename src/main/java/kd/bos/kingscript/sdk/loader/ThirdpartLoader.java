/*
 * Pairs a key provider with the two loading modes; key bytes are fetched from the provider again
 * on every call and passed to the directory or in-memory loader.
 */
package kd.bos.kingscript.sdk.loader;

import java.io.File;

import kd.bos.kingscript.sdk.crypto.KeyProvider;

public class ThirdpartLoader {
    private final KeyProvider keyProvider;

    public ThirdpartLoader(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public File loadToDirectory(File pkg, File dir) throws Exception {
        return DirectoryLoader.loadOrRestore(pkg, dir, keyProvider.getKeyBytes());
    }

    public InMemoryLoader loadToMemory(File pkg) throws Exception {
        return InMemoryLoader.load(pkg, keyProvider.getKeyBytes());
    }
}
