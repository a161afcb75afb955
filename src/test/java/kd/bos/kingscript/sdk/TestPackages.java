/*
 * Builds inputs in the formats the tested code reads: plain zips, thirdpart.ksd packages (a
 * header, then AES/CBC ciphertext of a zip), uploads wrapping one package in a zip, metas JSON
 * texts, and rows saved straight into bos_thirdpart_ks_sdk. upload calls ksd, which calls zip,
 * while saveRow skips packaging.
 */
package kd.bos.kingscript.sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.kingscript.sdk.crypto.SystemPropertyKeyProvider;
import kd.bos.kingscript.sdk.pkg.PkgHeader;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds zips, thirdpart.ksd packages and saved rows for the tests. */
public class TestPackages {

    /**
     * Entries are written in the map's iteration order, so a LinkedHashMap fixes their order in
     * the archive.
     */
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

    /** An upload: a zip with thirdpart.ksd at its root, holding metas/i.json for each JSON text. */
    public static byte[] upload(String... metas) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        for (int i = 0; i < metas.length; i++) {
            // Entries are named by index, so two texts give metas/0.json and metas/1.json.
            entries.put("metas/" + i + ".json", metas[i]);
        }
        return zip(Collections.singletonMap("thirdpart.ksd", ksd(entries)));
    }

    /** A metas JSON text of className in the module bos-thirdpart and the jar acme. */
    public static String meta(String className) {
        // className is spliced in unescaped, so it must hold no quote or backslash.
        return "{\"classname\":\"" + className + "\",\"modulename\":\"bos-thirdpart\",\"jarname\":\"acme\","
                + "\"desc\":\"desc " + className + "\",\"tsexport\":\"export declare class " + className + " {}\","
                + "\"jsexport\":\"export const js = '" + className + "';\"}";
    }

    /** Saves a row of bos_thirdpart_ks_sdk in the jar acme, as an import does. */
    public static void saveRow(String className, String moduleName, String isDeleted) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bos_thirdpart_ks_sdk");
        // For com.acme.util.Strings the last dot sits at index 13, which gives Strings; a name
        // without a dot gives -1 + 1 = 0 and keeps the whole name.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        DynamicObject row = new DynamicObject(type);
        row.set("classname", className);
        row.set("modulename", moduleName);
        row.set("desc", className);
        row.set("desc_tag", "// " + className);
        row.set("tsexport", "export declare class " + simpleName + " {}");
        row.set("jsexport", "export const " + simpleName + " = 1;");
        row.set("jarname", "acme");
        // The text flag "1" marks a row that the cache and restore tests expect to be skipped.
        row.set("isdeleted", isDeleted);
        SaveServiceHelper.save(type, new Object[]{row});
    }

    /** The header, then the AES encryption of a zip of entries, as a package holds them. */
    public static byte[] ksd(Map<String, String> entries) throws Exception {
        Map<String, byte[]> raw = new LinkedHashMap<>();
        entries.forEach((name, text) -> raw.put(name, text.getBytes(StandardCharsets.UTF_8)));
        PkgHeader header = new PkgHeader();
        // AES/CBC needs an IV of one 16-byte block, and a fresh random IV makes two packages of
        // the same entries differ.
        header.iv = new byte[16];
        new SecureRandom().nextBytes(header.iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must match the one the loader reads through its system-property factory, and the
        // loader tests depend on that.
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(new SystemPropertyKeyProvider().getKeyBytes(), "AES"),
                new IvParameterSpec(header.iv));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The header comes before the ciphertext, and the loader test edits its first byte as
        // magic and its fifth as version.
        header.write(new DataOutputStream(bytes));
        bytes.write(cipher.doFinal(zip(raw)));
        return bytes.toByteArray();
    }
}
