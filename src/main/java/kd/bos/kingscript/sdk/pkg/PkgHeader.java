/*
 * Reads and writes the fixed 21-byte package header: four magic bytes, one version byte and a
 * 16-byte IV.
 */
package kd.bos.kingscript.sdk.pkg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PkgHeader {
    public static final byte[] MAGIC = new byte[] {'T', 'P', 'K', 'G'};
    public static final byte VERSION = 1;
    /**
     * write emits iv at whatever length it has, while read always takes exactly 16 bytes, so the
     * header only round-trips with a 16-byte iv.
     */
    public byte[] iv;

    public void write(DataOutputStream out) throws IOException {
        out.write(MAGIC);
        out.writeByte(VERSION);
        out.write(iv);
    }

    public static PkgHeader read(DataInputStream in) throws IOException {
        PkgHeader h = new PkgHeader();
        byte[] magic = new byte[MAGIC.length];
        // read exactly 4 bytes for magic
        in.readFully(magic);
        // readFully throws EOFException on input shorter than the header. A magic or version
        // mismatch raises IOException before the IV is read.
        if (!Arrays.equals(magic, MAGIC)) throw new IOException("invalid pkg magic");
        byte v = in.readByte();
        if (v != VERSION) throw new IOException("unsupported version: " + v);
        h.iv = new byte[16];
        in.readFully(h.iv);
        return h;
    }
}
