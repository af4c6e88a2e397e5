/*
 * Holds the reply of one upload; body stays null unless HttpUploader was asked to read it.
 */
package com.tencent.bugly.symtabtool.common.upload;

/** What the upload server answered. */
public class UploadResponse {
    public String body;
}
