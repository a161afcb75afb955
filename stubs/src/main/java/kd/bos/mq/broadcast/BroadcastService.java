/*
 * Stand-in for the host platform's cluster broadcast. This machine is the one node of its
 * cluster, so a message is delivered here: the public static method of that name on that class is
 * called with the params.
 */
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class BroadcastService {

    public static void broadcastMessage(String className, String methodName, Object[] params) throws Exception {
        for (Method m : Class.forName(className).getMethods()) {
            if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == params.length) {
                m.invoke(null, params);
                return;
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
