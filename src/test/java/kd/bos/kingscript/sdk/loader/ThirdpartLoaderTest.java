/*
 * Checks ThirdpartLoader on encrypted packages built by TestPackages.ksd: unpacking into a folder,
 * reading into memory, and refusing a package whose header magic or version is wrong.
 */
package kd.bos.kingscript.sdk.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.kingscript.sdk.TestPackages;

class ThirdpartLoaderTest {

    @TempDir
    Path tmp;

    /**
     * Writes the bytes as a package file in the JUnit temp folder, which is removed after each
     * test.
     */
    private File pkg(String name, byte[] data) throws IOException {
        return Files.write(tmp.resolve(name), data).toFile();
    }

    @Test
    void opensPackageIntoFolderAndMemory() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("metas/a.json", "{\"classname\":\"com.acme.A\"}");
        // A non-metas entry shows that every entry is unpacked, not only the metas.
        entries.put("readme.txt", "hello");
        File pkg = pkg("thirdpart.ksd", TestPackages.ksd(entries));
        // The factory must use the key TestPackages encrypted with, or nothing would decrypt.
        ThirdpartLoader loader = ThirdpartLoaderFactory.fromSystemProperty();

        File dir = loader.loadToDirectory(pkg, tmp.resolve("data").toFile());
        assertEquals("{\"classname\":\"com.acme.A\"}",
                new String(Files.readAllBytes(new File(dir, "metas/a.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "readme.txt").isFile());

        // a folder that already has files is returned as it is
        File other = pkg("other.ksd", TestPackages.ksd(Collections.singletonMap("b.txt", "b")));
        // other.ksd is never opened into the folder, so b.txt stays absent.
        assertEquals(dir, loader.loadToDirectory(other, dir));
        assertFalse(new File(dir, "b.txt").exists());

        InMemoryLoader memory = loader.loadToMemory(pkg);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), memory.getBytes("readme.txt"));
        // getStream reads the same bytes, so its first byte is 'h'.
        assertEquals('h', memory.getStream("readme.txt").read());
        assertTrue(memory.exists("metas/a.json"));
        // Only full entry names exist, so the folder part metas on its own is not an entry.
        assertFalse(memory.exists("metas"));
    }

    @Test
    void refusesWrongMagicOrVersion() throws Exception {
        byte[] good = TestPackages.ksd(Collections.singletonMap("a.txt", "a"));
        byte[] badMagic = good.clone();
        // Corrupts the first header byte, which the loader checks as magic.
        badMagic[0] = 'X';
        byte[] badVersion = good.clone();
        // Byte 4 holds the version, and the value 2 is rejected.
        badVersion[4] = 2;
        ThirdpartLoader loader = ThirdpartLoaderFactory.fromSystemProperty();

        IOException e = assertThrows(IOException.class,
                () -> loader.loadToMemory(pkg("magic.ksd", badMagic)));
        assertEquals("invalid pkg magic", e.getMessage());
        // The version check also fails as IOException, here through loadToDirectory, and the test
        // does not fix its message.
        assertThrows(IOException.class,
                () -> loader.loadToDirectory(pkg("version.ksd", badVersion), tmp.resolve("v").toFile()));
    }
}
