/*
 * Reads whole streams into memory and decodes bytes with a charset given by name; readString
 * combines the two.
 */
package com.fenreria.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    public static String decode(byte[] data, String charset) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException.
        return new String(data, charset);
    }

    /** 读出流中所有字节，不关闭流 */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 4096-byte chunks until read returns -1, holding the whole stream in memory.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static String readString(InputStream in, String charset) throws IOException {
        return decode(readBytes(in), charset);
    }
}
