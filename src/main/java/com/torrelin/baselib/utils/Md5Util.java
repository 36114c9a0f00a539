/*
 * Computes a file's MD5 by streaming it in 8 KB chunks, so large files are never loaded whole.
 */
package com.torrelin.baselib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * @return the file's MD5 as uppercase hex, or null when it cannot be read
     */
    public static String getFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two uppercase hex digits per byte, giving 32 characters for the 16-byte digest.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            DDLog.e("md5 failed:" + e.getMessage());
            return null;
        }
    }
}
