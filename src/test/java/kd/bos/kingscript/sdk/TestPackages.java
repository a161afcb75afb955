package kd.bos.kingscript.sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.kingscript.sdk.crypto.SystemPropertyKeyProvider;
import kd.bos.kingscript.sdk.pkg.PkgHeader;

/** Builds zips and thirdpart.ksd packages for the tests. */
public class TestPackages {

    public static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The header, then the AES encryption of a zip of entries, as a package holds them. */
    public static byte[] ksd(Map<String, String> entries) throws Exception {
        Map<String, byte[]> raw = new LinkedHashMap<>();
        entries.forEach((name, text) -> raw.put(name, text.getBytes(StandardCharsets.UTF_8)));
        PkgHeader header = new PkgHeader();
        header.iv = new byte[16];
        new SecureRandom().nextBytes(header.iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(new SystemPropertyKeyProvider().getKeyBytes(), "AES"),
                new IvParameterSpec(header.iv));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        header.write(new DataOutputStream(bytes));
        bytes.write(cipher.doFinal(zip(raw)));
        return bytes.toByteArray();
    }
}
