/*
 * Static helpers that create a cache directory with its parents, or delete a file or a whole
 * directory tree.
 */
package com.talbevan.util;

import java.io.File;

/**
 * Directory helpers for the file caches.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the directory and its missing parents if it does not exist yet.
     */
    public static void ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes the file, or the directory with everything under it.
     */
    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so then only the
        // delete below runs. Children go first because File.delete fails on a directory that is
        // not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
