/*
 * Sends a symbol table file to a remote upload service and reports whether the server accepted it.
 * uploadSymtabFile first checks the UploadInfo fields with validate, then calls postSymtabFile up
 * to twice. postSymtabFile builds a query URL carrying the encoded app key and id, collects form
 * parameters from the same UploadInfo, and hands everything to HttpUploader.upload. Success
 * depends solely on a zero response code in the reply body. If both attempts fail, it logs a
 * manual-upload page and the local file path.
 */
package com.tencent.bugly.symtabtool.common.upload;

import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.common.utils.Utils;
import com.tencent.bugly.symtabtool.proguard.HttpUploader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymtabFileUploader {
    public static final String BUGLY_VERSION_2X = "2.x";

    private static boolean postSymtabFile(UploadInfo uploadInfo) {
        StringBuilder postUrl = new StringBuilder();
        // isRqd picks which of two fixed endpoints gets the upload. Both endpoints use the same
        // path and parameters.
        if (!uploadInfo.isRqd) {
            postUrl.append("https://api.bugly.qq.com/openapi/file/upload/symbol");
        } else {
            postUrl.append("http://upload-internal.example/openapi/file/upload/symbol");
        }
        // Key and id go into the query string in URL-encoded form, and they are also repeated as
        // form parameters below.
        postUrl.append("?").append(Utils.urlEncodeString("app_key")).append("=").append(Utils.urlEncodeString(uploadInfo.appKey)).append("&").append(Utils.urlEncodeString("app_id")).append("=").append(Utils.urlEncodeString(uploadInfo.appId));
        Map<String, String> reqParas = new HashMap<>();
        reqParas.put("api_version", "1");
        reqParas.put("app_id", uploadInfo.appId);
        reqParas.put("app_key", uploadInfo.appKey);
        reqParas.put("symbolType", uploadInfo.symbolType);
        reqParas.put("fileName", uploadInfo.fileName);
        if (uploadInfo.appPackage != null) {
            reqParas.put("bundleId", uploadInfo.appPackage);
        }
        if (uploadInfo.appVersion != null) {
            reqParas.put("productVersion", uploadInfo.appVersion);
        }
        // The flag is false only for the Java symbol type, so iOS, native and any other type send
        // 1 to HttpUploader, while Java sends 0.
        boolean notNative = true;
        if (uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_JAVA)) {
            notNative = false;
            if (uploadInfo.appChannel != null) {
                reqParas.put("channel", uploadInfo.appChannel);
            }
            reqParas.put("productVersion", uploadInfo.appVersion);
        }
        UploadResponse response = HttpUploader.upload(postUrl.toString(), true, uploadInfo.file, notNative ? 1 : 0, reqParas);
        if (!(response == null || response.body == null)) {
            // The reply is scanned as text, not parsed as JSON. A body containing
            // "reponseCode":"0" counts as success, while "reponseCode":"12" logs a warning and
            // fails. A missing match, a null response or null body, or a digit string too long for
            // an int (which throws NumberFormatException) also returns false.
            Matcher m = Pattern.compile("\"reponseCode\":\"([\\d]+)\"").matcher(response.body);
            if (m.find() && m.groupCount() == 1) {
                try {
                    if (Integer.parseInt(m.group(1)) == 0) {
                        return true;
                    }
                    Logger.warn("ReponseCode from server is %s.", m.group(1));
                } catch (NumberFormatException e) {
                }
            }
        }
        return false;
    }

    /**
     * Validation failure returns false without any network attempt.
     */
    public static boolean uploadSymtabFile(UploadInfo uploadInfo) {
        int i = 0;
        if (!uploadInfo.validate()) {
            Logger.info("Can not upload symtab file.");
            return false;
        }
        StringBuilder manualUploadingUrl = new StringBuilder();
        manualUploadingUrl.append("http://bugly.qq.com/manage");
        manualUploadingUrl.append("?app=").append(uploadInfo.appId).append("&");
        // The page query gets pid=1 for Java or native and pid=2 for iOS. Any other type adds no
        // pid, which leaves a trailing '&'.
        if (uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_JAVA) || uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_NATIVE)) {
            manualUploadingUrl.append("pid=1");
        } else if (uploadInfo.symbolType.equals(UploadInfo.SYMBOL_TYPE_IOS)) {
            manualUploadingUrl.append("pid=2");
        }
        Logger.info("Upload symbol file: %s", uploadInfo.fileName);
        // Allows two attempts in all. The first attempt runs immediately, and Utils.sleep(3000) is
        // called only before the second one.
        while (i < 2) {
            if (i > 0) {
                Utils.sleep(3000);
            }
            if (postSymtabFile(uploadInfo)) {
                Logger.info("Successfully uploaded.");
                return true;
            }
            i++;
        }
        Logger.error("Failed to upload symtab file.");
        Logger.info("You can manually upload the file on Bugly website: %s", manualUploadingUrl);
        Logger.info("The file should be manually uploaded is: %s", uploadInfo.file.getAbsolutePath());
        return false;
    }

    /**
     * Plain mutable holder filled by the caller. validate must pass before uploadSymtabFile will
     * send anything.
     */
    public static class UploadInfo {
        public static final String SYMBOL_TYPE_IOS = "2";
        public static final String SYMBOL_TYPE_JAVA = "1";
        public static final String SYMBOL_TYPE_NATIVE = "3";
        public String appChannel = null;
        public String appId = null;
        public String appKey = null;
        public String appPackage = null;
        public String appVersion = null;
        public String buglyVersion = null;
        public File file = null;
        public String fileName = null;
        public boolean isRqd = false;
        public String symbolType = null;

        /**
         * App id, key, symbol type, file and file name are always required. The remaining checks
         * depend on buglyVersion.
         */
        public boolean validate() {
            if (this.appId == null) {
                Logger.warn("Uploading info is missing: APP ID");
                return false;
            } else if (this.appKey == null) {
                Logger.warn("Uploading info is missing: APP key");
                return false;
            } else if (this.symbolType == null) {
                Logger.warn("Uploading info is missing: symbol type");
                return false;
            } else if (this.file == null) {
                Logger.warn("Uploading info is missing: file");
                return false;
            } else if (this.fileName == null) {
                Logger.warn("Uploading info is missing: file name");
                return false;
            } else if (this.buglyVersion == null || !this.buglyVersion.equals(SymtabFileUploader.BUGLY_VERSION_2X)) {
                if (this.appPackage == null) {
                    Logger.debug("Uploading info for Bugly 1.x is missing: APP package");
                    return false;
                } else if (this.appVersion == null) {
                    Logger.debug("Uploading info for Bugly 1.x is missing: APP version");
                    return false;
                }
            } else if (this.symbolType.equals(SYMBOL_TYPE_JAVA)) {
                if (this.appChannel == null) {
                    Logger.warn("Uploading info is missing: APP channel");
                    return false;
                } else if (this.appVersion == null) {
                    Logger.warn("Uploading info is missing: APP version");
                    return false;
                }
            }
            return true;
        }
    }
}
