/*
 * Stand-in for the host platform's temp-file cache: uploaded bytes kept in memory under a config
 * key and an id, as the upload form stores them.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCacheDownloadable {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores data as the upload form does; get(configKey, id) gives it back. */
    public void put(String configKey, String id, byte[] data) {
        files.put(configKey + "/" + id, data);
    }

    /** The content stored under configKey and id, or null when there is none. */
    public Content get(String configKey, String id) {
        byte[] data = files.get(configKey + "/" + id);
        return data == null ? null : new Content(data);
    }

    public static class Content {
        private final byte[] data;

        Content(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
