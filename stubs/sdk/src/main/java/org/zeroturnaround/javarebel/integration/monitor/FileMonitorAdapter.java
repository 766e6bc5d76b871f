// Stand-in for the class-reloading agent's file monitor: compares the modification time and size
// of every watched file, and of every file under a watched directory, with the last look.
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileMonitorAdapter {

    /** Watched file or directory, and whether what lies under it is watched too. */
    private final Map<File, Boolean> watched = new LinkedHashMap<File, Boolean>();
    private Map<File, String> lastLook = new HashMap<File, String>();

    public synchronized void addFile(File file) {
        add(file, false);
    }

    public synchronized void addRecursiveDir(File dir) {
        add(dir, true);
    }

    private void add(File file, boolean recursive) {
        watched.put(file, recursive);
        look(file, recursive, lastLook);
    }

    /** True once after a watched file changed, appeared or disappeared. */
    public synchronized boolean isDirty() {
        Map<File, String> now = new HashMap<File, String>();
        for (Map.Entry<File, Boolean> entry : watched.entrySet()) {
            look(entry.getKey(), entry.getValue(), now);
        }
        boolean dirty = !now.equals(lastLook);
        lastLook = now;
        return dirty;
    }

    private static void look(File file, boolean recursive, Map<File, String> into) {
        into.put(file, file.exists() ? file.lastModified() + ":" + file.length() : "missing");
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                look(child, true, into);
            }
        }
    }
}
