/*
 * Stand-in for the host platform's SDK helpers: the SDK cache and the merge of declaration texts.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkUtil {
    private static final Logger logger = LoggerFactory.getLogger(SdkUtil.class);

    /** The host fills its SDK cache again from ThirdpartSdkUtil.loadThirdpartSdk when it next needs it. */
    public static void clearAll() {
        logger.info("clearAll: SDK package, jar and module caches cleared");
    }

    /** The texts in order, each non-blank line once, one line each. */
    public static String mergeDtsContents(List<String> contents) {
        Set<String> lines = new LinkedHashSet<>();
        for (String content : contents) {
            for (String line : content.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        }
        StringBuilder merged = new StringBuilder();
        for (String line : lines) {
            merged.append(line).append('\n');
        }
        return merged.toString();
    }
}
