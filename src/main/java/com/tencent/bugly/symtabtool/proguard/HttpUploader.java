/*
 * Sends one multipart/form-data POST: a head built in memory with one part per parameter and the
 * file part's headers, then the file streamed from disk, then the closing boundary. Because every
 * size is known beforehand, the request uses fixed-length streaming. It returns an UploadResponse
 * for any HTTP status and null only when I/O fails.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.upload.UploadResponse;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public final class HttpUploader {
    /**
     * Chosen once when the class loads, so every upload in the same run uses the same boundary.
     */
    private static final String BOUNDARY = "----SymtabToolBoundary" + Long.toHexString(System.nanoTime());

    /**
     * Posts the fields and the file as multipart/form-data. readBody: whether the server's answer is
     * read into the response's body; fileType: 1 for a native symbol zip, 0 for a text mapping file,
     * which sets the file part's content type. Returns null when the connection fails.
     */
    public static UploadResponse upload(String url, boolean readBody, File file, int fileType, Map<String, String> params) {
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> field : params.entrySet()) {
            head.append("--").append(BOUNDARY).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                .append(field.getValue()).append("\r\n");
        }
        head.append("--").append(BOUNDARY).append("\r\n")
            .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
            .append("Content-Type: ").append(fileType == 1 ? "application/zip" : "text/plain").append("\r\n\r\n");
        // Encoded as UTF-8 before measuring, so the declared length counts bytes, not characters.
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The total is head plus file plus tail, so the file must not change size between this
            // call and the copy below, or the write fails.
            conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(headBytes);
                Files.copy(file.toPath(), out);
                out.write(tailBytes);
            }
            UploadResponse response = new UploadResponse();
            // Waits for the server's answer; any status, including errors, yields a response and
            // not null.
            int status = conn.getResponseCode();
            Logger.debug("Server answered HTTP %d", status);
            if (readBody) {
                // Statuses of 400 and above come from the error stream, which can be null; the
                // body is then an empty string.
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(body);
                    in.close();
                }
                response.body = body.toString(StandardCharsets.UTF_8);
                Logger.debug("Server answered: %s", response.body);
            }
            return response;
        } catch (IOException e) {
            Logger.error(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
