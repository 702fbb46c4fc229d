/*
 * Reads a whole file into memory in 4 KB chunks, or overwrites a file with a byte array;
 * VoiceStore uses both for its JSON index.
 */
package com.bellebex.voice;

import java.io.File;

/** قراءة/كتابة ملف كامل كبايتات. */
final class Store {
    static byte[] read(File f) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static void write(File f, byte[] data) throws Exception {
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
