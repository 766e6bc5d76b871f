// Stand-in for the class-reloading agent's monitor helper: per-thread, nestable markers.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {

    private static final ThreadLocal<Map<Object, Integer>> DEPTHS = ThreadLocal.withInitial(HashMap::new);

    public static void enter(Object key) {
        DEPTHS.get().merge(key, 1, Integer::sum);
    }

    public static void exit(Object key) {
        DEPTHS.get().computeIfPresent(key, (k, depth) -> depth > 1 ? depth - 1 : null);
    }

    public static boolean isActive(Object key) {
        return DEPTHS.get().containsKey(key);
    }
}
