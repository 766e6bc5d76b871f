// Stand-in for the class-reloading agent's SDK: one <dir> of a rebel.xml with its include and
// exclude patterns (globs over '/'-separated resource names).
package org.zeroturnaround.javarebel;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.List;

public class RebelSource {

    private final File dir;
    private final List<String> includes;
    private final List<String> excludes;

    public RebelSource(File dir, List<String> includes, List<String> excludes) {
        this.dir = dir;
        this.includes = includes;
        this.excludes = excludes;
    }

    public File getDir() {
        return dir;
    }

    /** Accepted when an include matches (or there are none) and no exclude matches. */
    public boolean acceptPath(String path) {
        return (includes.isEmpty() || matchesAny(includes, path)) && !matchesAny(excludes, path);
    }

    private static boolean matchesAny(List<String> patterns, String path) {
        for (String pattern : patterns) {
            if (FileSystems.getDefault().getPathMatcher("glob:" + pattern).matches(Paths.get(path))) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return dir + " include " + includes + " exclude " + excludes;
    }
}
