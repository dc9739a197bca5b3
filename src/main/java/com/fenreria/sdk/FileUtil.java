/*
 * Small file helpers: recursive size, whole-file byte writes, and string reads and writes in a
 * named charset, with every stream closed by try-with-resources.
 */
package com.fenreria.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /** 文件或目录（递归）的大小 */
    public static long getSize(File file) {
        // A plain file returns length(), which is 0 for a missing path. A directory sums its
        // children recursively, and one that cannot be listed, where listFiles returns null,
        // counts as 0.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getSize(child);
            }
        }
        return size;
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static String readString(File file, String charset) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return IoUtils.readString(in, charset);
        }
    }

    public static void writeString(File file, String str, String charset, boolean append) throws IOException {
        // The file is opened, and truncated when append is false, before getBytes runs. An unknown
        // charset name therefore throws an IOException after an existing file may already have
        // been emptied.
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(str.getBytes(charset));
        }
    }
}
