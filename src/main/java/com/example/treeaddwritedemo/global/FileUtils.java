/*
 * Empties the app's picture folder, deleting depth-first so each subfolder is empty before it is
 * removed.
 */
package com.example.treeaddwritedemo.global;

import java.io.File;

/**
 * Disk housekeeping for the app's picture folder UrlContent.SDPATH.
 */
public class FileUtils {

    /**
     * Deletes everything inside UrlContent.SDPATH; the folder itself stays so later writes into it
     * still work.
     */
    public static void deleteDir() {
        File dir = new File(UrlContent.SDPATH);
        File[] files = dir.listFiles();
        // Null when the folder is missing or unreadable.
        if (files == null) {
            return;
        }
        for (File file : files) {
            delete(file);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // File.delete fails on a non-empty directory, hence children go first; a failed delete is
        // ignored.
        file.delete();
    }
}
