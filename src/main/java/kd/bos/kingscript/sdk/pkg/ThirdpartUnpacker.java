/*
 * Opens an encrypted package file and validates its header. It then decrypts the rest with a key
 * derived from keyBytes and the header's IV, and extracts the resulting zip stream under
 * targetParent. The header must be read first, because it supplies the IV and leaves the stream
 * positioned at the encrypted bytes.
 */
package kd.bos.kingscript.sdk.pkg;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.spec.SecretKeySpec;

import kd.bos.kingscript.sdk.crypto.CryptoSupport;

public class ThirdpartUnpacker {

    public static void unpackToDirectory(
            File pkg, File targetParent, byte[] keyBytes) throws Exception {
        SecretKeySpec key = CryptoSupport.deriveKey(keyBytes);
        try (FileInputStream fis = new FileInputStream(pkg); DataInputStream dis = new DataInputStream(fis)) {
            PkgHeader header = PkgHeader.read(dis);
            try (InputStream decrypted = CryptoSupport.decryptStream(dis, key, header.iv); ZipInputStream zis = new ZipInputStream(decrypted)) {
                ZipEntry entry;
                // final root to safe-check entries against (ensure no path traversal)
                String canonicalTarget = targetParent.getCanonicalPath() + File.separator;
                byte[] buffer = new byte[8192];
                while ((entry = zis.getNextEntry()) != null) {
                    // Entry names are resolved against targetParent and then canonicalized. A name
                    // like "../x" therefore throws before any of its bytes are written, but
                    // entries extracted earlier stay on disk.
                    File outFile = new File(targetParent, entry.getName());
                    // safety check against zip-slip
                    if (!outFile.getCanonicalPath().startsWith(canonicalTarget)) {
                        throw new IOException("Zip entry outside target dir: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        // Parent directories are created for files whose directory entries are
                        // absent or come later in the archive. An existing file at that path is
                        // overwritten.
                        outFile.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(outFile)) {
                            int len;
                            // zis.read returns -1 at the end of the current entry, not of the
                            // archive, so this loop copies exactly one entry. The 8 KB buffer is
                            // reused across entries.
                            while ((len = zis.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        }
                    }
                }
            }
        }
    }
}
