/*
 * Reads a whole file into memory in 4 KB chunks, or replaces a file with a byte array written to
 * a sibling .tmp file first, so a failed write leaves the old file whole; VoiceStore uses both for
 * its JSON index.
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
        File tmp = new File(f.getPath() + ".tmp");
        java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
        try { out.write(data); } finally { out.close(); }
        if (!tmp.renameTo(f)) throw new java.io.IOException("can't replace " + f);
    }
}
