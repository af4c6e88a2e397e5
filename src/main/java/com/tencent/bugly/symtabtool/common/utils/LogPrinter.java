/*
 * The class is not final, so a subclass can override print to send log lines somewhere other than
 * the console.
 */
package com.tencent.bugly.symtabtool.common.utils;

/**
 * The console log printer: each line that the Logger hands it goes to standard output.
 */
public class LogPrinter {
    public void print(String line) {
        System.out.println(line);
    }
}
