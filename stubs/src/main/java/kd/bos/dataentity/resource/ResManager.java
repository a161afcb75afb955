/*
 * Stand-in for the host platform's resource manager: a text is given back as it is written.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String projectId) {
        return text;
    }
}
