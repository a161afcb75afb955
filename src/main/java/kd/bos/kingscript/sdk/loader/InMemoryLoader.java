/*
 * Decrypts a whole package into a map from zip entry name to file contents and then answers
 * lookups from that map. load derives the key, reads the header from the start of the file, and
 * decrypts the rest with the header's IV. It then reads every non-directory entry fully into
 * memory. The other methods only read the map.
 */
package kd.bos.kingscript.sdk.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.spec.SecretKeySpec;

import kd.bos.kingscript.sdk.crypto.CryptoSupport;
import kd.bos.kingscript.sdk.pkg.PkgHeader;

public class InMemoryLoader {
    private final Map<String, byte[]> resources;

    private InMemoryLoader(Map<String, byte[]> resources) {
        this.resources = resources;
    }

    public static InMemoryLoader load(File pkg, byte[] keyBytes) throws Exception {
        SecretKeySpec key = CryptoSupport.deriveKey(keyBytes);
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        try (FileInputStream fis = new FileInputStream(pkg);
             DataInputStream dis = new DataInputStream(fis)) {
            PkgHeader header = PkgHeader.read(dis);
            try (InputStream decrypted = CryptoSupport.decryptStream(dis, key, header.iv);
                 ZipInputStream zis = new ZipInputStream(decrypted)) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                // Entries with a repeated name overwrite earlier ones through HashMap.put, so the
                // last one wins.
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    // read returns -1 at the end of the current entry, not the whole stream, so
                    // each entry is copied separately; the buffer is reused.
                    while ((len = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    map.put(entry.getName(), baos.toByteArray());
                }
            }
        }
        return new InMemoryLoader(map);
    }

    /**
     * Returns the stored array itself, so writes by a caller change what later calls see; an
     * unknown path gives null.
     */
    public byte[] getBytes(String path) {
        return resources.get(path);
    }

    public InputStream getStream(String path) {
        byte[] data = resources.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Only exact entry names match, and directory entries were never stored, so a folder path
     * gives false.
     */
    public boolean exists(String path) {
        return resources.containsKey(path);
    }
}
