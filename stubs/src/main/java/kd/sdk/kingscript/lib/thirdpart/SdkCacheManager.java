/*
 * Stand-in for the host platform's SDK cache entries, filled from ThirdpartSdkUtil.loadThirdpartSdk.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.util.List;

public class SdkCacheManager {

    /** The ts and js lines of one package. */
    public static class PackageCacheObject {
        private List<String> ts;
        private List<String> js;

        public List<String> getTs() {
            return ts;
        }

        public void setTs(List<String> ts) {
            this.ts = ts;
        }

        public List<String> getJs() {
            return js;
        }

        public void setJs(List<String> js) {
            this.js = js;
        }

        @Override
        public String toString() {
            return "{ts=" + ts + ", js=" + js + "}";
        }
    }

    /** The desc tags of one jar. */
    public static class JarCacheObject {
        private List<String> jar;

        public List<String> getJar() {
            return jar;
        }

        public void setJar(List<String> jar) {
            this.jar = jar;
        }

        @Override
        public String toString() {
            return "{jar=" + jar + "}";
        }
    }

    /** The reference and index lines of one module. */
    public static class ModuleCacheObject {
        private List<String> reference;
        private List<String> index;

        public List<String> getReference() {
            return reference;
        }

        public void setReference(List<String> reference) {
            this.reference = reference;
        }

        public List<String> getIndex() {
            return index;
        }

        public void setIndex(List<String> index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return "{reference=" + reference + ", index=" + index + "}";
        }
    }
}
