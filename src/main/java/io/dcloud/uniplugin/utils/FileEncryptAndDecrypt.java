/*
 * Reads a file's last bytes and turns a bit-inverted file back into plain bytes. readFileLastByte
 * is static and returns the tail as text so it can be compared with a marker. decrypt writes a new
 * temp file in the cache directory and leaves the source file untouched.
 */
package io.dcloud.uniplugin.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 加密文件：原文件每个字节取反（异或 0xFF），末尾再加 12 字节标记 "file&Encrypt"
 */
public class FileEncryptAndDecrypt {

    /**
     * 读文件最后 n 个字节（文件不足 n 字节时读全部）
     */
    public static String readFileLastByte(File file, int n) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // When the file is shorter than n, count becomes the file's length and seek goes to 0;
            // a 5-byte file read with n = 12 returns all 5 bytes.
            int count = (int) Math.min(n, raf.length());
            byte[] bytes = new byte[count];
            raf.seek(raf.length() - count);
            raf.readFully(bytes);
            // The bytes are decoded as UTF-8, so the result can be compared with a text marker.
            return new String(bytes, "UTF-8");
        } finally {
            raf.close();
        }
    }

    /**
     * 解密到缓存目录的新文件：去掉末尾 n 字节的标记，其余字节取反还原
     */
    public File decrypt(Context context, File file, int n) throws IOException {
        // createTempFile gives every call its own name, play_ followed by digits, an underscore
        // and the source name, so repeated calls never overwrite each other.
        File out = File.createTempFile("play_", "_" + file.getName(), context.getCacheDir());
        // n is the length of the trailing marker; a 1012-byte file with n = 12 yields 1000 output
        // bytes.
        long plainLength = file.length() - n;
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            for (long i = 0; i < plainLength; i++) {
                // XOR with 0xFF flips every bit and is its own inverse, so 0x0F becomes 0xF0.
                os.write(in.read() ^ 0xFF);
            }
        } finally {
            in.close();
            os.close();
        }
        return out;
    }
}
