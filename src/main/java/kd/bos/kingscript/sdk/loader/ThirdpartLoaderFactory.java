/*
 * Builds ThirdpartLoader instances backed by SystemPropertyKeyProvider; the private constructor
 * means the class cannot be instantiated.
 */
package kd.bos.kingscript.sdk.loader;

import kd.bos.kingscript.sdk.crypto.SystemPropertyKeyProvider;

public class ThirdpartLoaderFactory {
    private ThirdpartLoaderFactory() {
    }

    public static ThirdpartLoader fromSystemProperty() {
        return new ThirdpartLoader(new SystemPropertyKeyProvider());
    }
}
