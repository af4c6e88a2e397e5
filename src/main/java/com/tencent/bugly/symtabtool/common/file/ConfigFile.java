/*
 * Reads a line-based key=value configuration file into a map of lowercased keys to values. The
 * static load method is the only way to build an instance: it constructs the object and runs parse
 * once, returning null if the file name is null or reading fails. getEntries then exposes the same
 * mutable map that parse filled.
 */
package com.tencent.bugly.symtabtool.common.file;

import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ConfigFile {
    private final File configFile;
    /**
     * Filled only by parse. If a key appears on several lines, the last one wins because put
     * overwrites.
     */
    private Map<String, String> entries = new HashMap<>();

    private ConfigFile(String fileName) throws Exception {
        this.configFile = new File(fileName);
    }

    public final Map<String, String> getEntries() {
        return this.entries;
    }

    /**
     * Returns true only when the whole file was read to its end. The reader is closed on every
     * exit path, and any error other than an IOException is rethrown after closing.
     */
    private boolean parse() {
        Logger.info("Begin to parse configuration file: %s", this.configFile.getAbsolutePath());
        BufferedReader reader = FileHelper.openFileReader(this.configFile);
        if (reader == null) {
            Logger.info("Failed to open configuration file: %s", this.configFile.getAbsolutePath());
            return false;
        }
        while (true) {
            try {
                String str = reader.readLine();
                if (str != null) {
                    // Strips leading and trailing space characters only, so tabs remain and can
                    // spoil the key or value.
                    String line = str.replaceAll("^[ ]+|[ ]+$", "");
                    // Lines starting with '*' are comments
                    if (line != null && !line.startsWith("*")) {
                        // A run of '=' with optional spaces around it separates key from value.
                        // For example, "AppId = abc" gives ["AppId","abc"]. "a=b=c" gives three
                        // parts and "key=" gives one, because split drops trailing empties, so
                        // both are skipped.
                        String[] attribute = line.split("[ ]*[=]+[ ]*");
                        if (attribute.length == 2 && !attribute[0].isEmpty() && !attribute[1].isEmpty()) {
                            this.entries.put(attribute[0].toLowerCase(), attribute[1]);
                        }
                    }
                } else {
                    FileHelper.closeFile(reader);
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                FileHelper.closeFile(reader);
                return false;
            } catch (Throwable th) {
                FileHelper.closeFile(reader);
                throw th;
            }
        }
    }

    public static ConfigFile load(String configFileName) {
        if (configFileName != null) {
            ConfigFile configFile;
            try {
                configFile = new ConfigFile(configFileName);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (configFile.parse()) {
                return configFile;
            }
            return null;
        }
        return null;
    }
}
