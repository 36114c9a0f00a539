/*
 * Sums file sizes recursively and converts the total to the requested unit.
 */
package com.torrelin.baselib.utils;

import java.io.File;

public class FileUtil {

    /**
     * Size of a file, or of everything in a folder, rounded to 2 decimals.
     *
     * @param sizeType 1 B, 2 KB, 3 MB, 4 GB
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        // Divides by 1024 to the power sizeType-1: 1572864 bytes with sizeType 3 gives 1.5, and
        // sizeType 1 leaves bytes unchanged.
        double size = sizeOf(new File(path)) / Math.pow(1024, sizeType - 1);
        return Math.round(size * 100) / 100.0;
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for plain files and unreadable paths, so such a path counts as
        // its own length, which is 0 when it does not exist.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
