/*
 * Two helpers for file access: open a file as a buffered UTF-8 reader, and close any stream, each
 * reporting failure instead of throwing.
 */
package com.tencent.bugly.symtabtool.common.file;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class FileHelper {
    /** Returns a UTF-8 reader of the file, or null when it can't be opened. */
    public static BufferedReader openFileReader(File file) {
        try {
            // A missing file or a directory raises FileNotFoundException, an IOException, so it
            // gives null. The caller owns the returned reader and must close it, for example with
            // closeFile.
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A close failure is printed as a stack trace and swallowed; the argument must not be null.
     */
    public static void closeFile(Closeable file) {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
