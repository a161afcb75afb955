/*
 * Checks that loadSdkFromDB writes saved SDK rows into @cosmic/bos-thirdpart under a
 * script_modules folder. It writes a .d.ts and a .js per package, an index per jar, and index
 * files that reference them. A second run adds new rows without repeating lines, the scratch
 * folder beside script_modules is removed, and a missing folder is refused.
 */
package kd.bos.kingscript.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.servicehelper.operation.SaveServiceHelper;

class ThirdpartServiceTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() {
        SaveServiceHelper.rowsOf("bos_thirdpart_ks_sdk").clear();
    }

    private List<String> lines(Path module, String file) throws IOException {
        return Files.readAllLines(module.resolve(file), StandardCharsets.UTF_8);
    }

    @Test
    void restoresSdkFilesIntoCosmic() throws Exception {
        TestPackages.saveRow("com.acme.util.Strings", "bos-thirdpart", "0");
        TestPackages.saveRow("com.acme.http.Client", "bos-thirdpart", "0");
        // The expected file list below is walked over all of script_modules, so this other
        // module's row must produce no file anywhere.
        TestPackages.saveRow("com.other.Thing", "other-module", "0");
        // The folder must exist beforehand, because a missing one is refused.
        File scriptModules = Files.createDirectory(tmp.resolve("script_modules")).toFile();

        new ThirdpartService().loadSdkFromDB(scriptModules);
        // a second run after one more import repeats no line already there
        TestPackages.saveRow("com.acme.io.Streams", "bos-thirdpart", "0");
        new ThirdpartService().loadSdkFromDB(scriptModules);

        Path module = tmp.resolve("script_modules/@cosmic/bos-thirdpart");
        try (Stream<Path> files = Files.walk(tmp.resolve("script_modules"))) {
            // Paths are made relative to the bos-thirdpart folder and sorted, and backslashes
            // become slashes so the list also matches on Windows.
            assertEquals(Arrays.asList("acme-index.d.ts", "com/acme/http.d.ts", "com/acme/http.js",
                    "com/acme/io.d.ts", "com/acme/io.js", "com/acme/util.d.ts", "com/acme/util.js", "index.d.ts", "index_reference.d.ts"),
                    files.filter(Files::isRegularFile).map(p -> module.relativize(p).toString().replace('\\', '/'))
                            .sorted().collect(Collectors.toList()));
        }
        assertEquals(Arrays.asList("export declare class Strings {}"), lines(module, "com/acme/util.d.ts"));
        assertEquals(Arrays.asList("export const Client = 1;"), lines(module, "com/acme/http.js"));
        // The jar index keeps the first run's two lines once and appends the class added before
        // the second run.
        assertEquals(Arrays.asList("// com.acme.util.Strings", "// com.acme.http.Client", "// com.acme.io.Streams"),
                lines(module, "acme-index.d.ts"));
        assertEquals(Arrays.asList("/// <reference types=\"./acme-index.d.ts\" />"), lines(module, "index.d.ts"));
        // The references follow save order across both runs.
        assertEquals(Arrays.asList("/// <reference types=\"./com/acme/util\" />",
                "/// <reference types=\"./com/acme/http\" />", "/// <reference types=\"./com/acme/io\" />"),
                lines(module, "index_reference.d.ts"));
        // the scratch folder beside script_modules is gone
        assertEquals(1, tmp.toFile().list().length);
    }

    @Test
    void refusesMissingFolder() {
        // The call fails before any file work, and the missing folder is not created.
        assertThrows(IllegalArgumentException.class,
                () -> new ThirdpartService().loadSdkFromDB(tmp.resolve("missing").toFile()));
        assertFalse(tmp.resolve("missing").toFile().exists());
    }
}
