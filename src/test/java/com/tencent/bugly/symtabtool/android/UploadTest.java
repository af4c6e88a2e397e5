/*
 * Checks the tool's upload options end to end against a local HTTP server. The server is launched
 * once per class as stubs/UploadServer.java in its own JVM, and this JVM's proxy and trust-store
 * properties are pointed at it. Tests run the tool through SymtabToolAndroidTest.run, then compare
 * the files the server stored, and the form fields in the .fields files beside them, with what was
 * sent. The server accepts app id A with key K only, so any other key is refused.
 */
package com.tencent.bugly.symtabtool.android;

import static com.tencent.bugly.symtabtool.android.SymtabToolAndroidTest.run;
import static com.tencent.bugly.symtabtool.android.SymtabToolAndroidTest.so;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The upload jobs against the upload server's stand-in, which the JVM's proxy settings point at. */
public class UploadTest {
    /**
     * A class rule, because the server keeps writing into this folder across all tests, while tmp
     * is fresh for each one.
     */
    @ClassRule
    public static TemporaryFolder serverFolder = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Process server;
    static File store;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is released at once so that the server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the host of the tool's HTTPS upload URL, for the stand-in's certificate
        String uploader = Files.readString(Paths.get("src/main/java/com/tencent/bugly/symtabtool/common/upload/SymtabFileUploader.java"));
        Matcher host = Pattern.compile("\"https://([^/\"]+)/").matcher(uploader);
        assertTrue(host.find());
        store = serverFolder.newFolder("uploads");
        // Launches the server with this JVM's own java binary, as a single source file. Its
        // arguments are port, store folder, certificate host and the accepted id:key pair.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/UploadServer.java",
                String.valueOf(port), store.getPath(), host.group(1), "A:K")
                .redirectErrorStream(true).redirectOutput(serverFolder.newFile("server.log")).start();
        // Polls every 200 ms until a connection succeeds. It fails as soon as the process has
        // died, or after 60 seconds; the first start may spend time making the certificate.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                assertTrue("the upload server did not start", server.isAlive() && System.currentTimeMillis() < end);
            }
        }
        // Proxying both schemes sends every request the tool makes to the server, whatever host
        // its URL names.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        // The server writes this PKCS12 file into the store folder at its first start, so the
        // trust store is set only after the port answers.
        System.setProperty("javax.net.ssl.trustStore", new File(store, "proxy-tls.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server process and clears the proxy settings that pointed at it.
        server.destroy();
        for (String property : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(property);
        }
    }

    /**
     * The server stores each upload under its file name, with its form fields in a properties file
     * named after it with .fields appended.
     */
    static Properties fields(String fileName) throws IOException {
        Properties fields = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(store, fileName + ".fields").toPath())) {
            fields.load(reader);
        }
        return fields;
    }

    File mapping(String name) throws IOException {
        File mapping = tmp.newFile(name);
        // A one-line mapping, so the file sent is never empty.
        Files.writeString(mapping.toPath(), "com.example.Game -> a:\n");
        return mapping;
    }

    @Test
    public void uploadsTheSymbolZipThenTheMapping() throws IOException {
        File so = so(tmp.getRoot(), "libup.so");
        File mapping = mapping("mapping-both.txt");
        String out = run("-i", so.getPath(), "-u", "-id", "A", "-key", "K", "-package", "p", "-version", "1.0", "-mapping", mapping.getPath());
        assertTrue(SymtabToolAndroid.uploaded);
        // The native symbol zip is uploaded before the mapping.
        assertTrue(out.indexOf("Upload symbol file: libup.zip") < out.indexOf("Upload symbol file: mapping-both.txt"));
        // The stored bytes must equal the zip that the extraction step wrote.
        assertArrayEquals(Files.readAllBytes(Paths.get(SymtabToolAndroid.symtabFileName)), Files.readAllBytes(new File(store, "libup.zip").toPath()));
        Properties zip = fields("libup.zip");
        // symbolType is 3 for the native symbol zip and 1 for the mapping, as asserted below.
        assertEquals("3", zip.getProperty("symbolType"));
        assertEquals("p", zip.getProperty("bundleId"));
        assertEquals("1.0", zip.getProperty("productVersion"));
        assertEquals("1", fields("mapping-both.txt").getProperty("symbolType"));
    }

    @Test
    public void uploadsAMappingAloneOverTheInternalRoute() throws IOException {
        File mapping = mapping("mapping-rqd.txt");
        // With -rqd and no -i, nothing is extracted, only the mapping is sent, and -channel
        // reaches the form fields.
        run("-rqd", "-u", "-mapping", mapping.getPath(), "-id", "A", "-key", "K", "-package", "p", "-version", "1.0", "-channel", "c");
        assertTrue(SymtabToolAndroid.uploaded);
        assertFalse(SymtabToolAndroid.extracted);
        Properties fields = fields("mapping-rqd.txt");
        assertEquals("1", fields.getProperty("symbolType"));
        assertEquals("c", fields.getProperty("channel"));
        assertArrayEquals(Files.readAllBytes(mapping.toPath()), Files.readAllBytes(new File(store, "mapping-rqd.txt").toPath()));
    }

    @Test
    public void aRefusedOrIncompleteUploadFails() throws IOException {
        File mapping = mapping("mapping-refused.txt");
        // With a wrong key, the server answers reponseCode 1 and the tool reports failure.
        String out = run("-u", "-mapping", mapping.getPath(), "-id", "A", "-key", "wrong", "-package", "p", "-version", "1.0");
        assertFalse(SymtabToolAndroid.uploaded);
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces;
        // the message must appear exactly twice.
        assertEquals(2, out.split("ReponseCode from server is 1", -1).length - 1);
        assertTrue(out.contains("You can manually upload the file"));
        // Without -key, the tool stops before sending anything and names the missing value.
        out = run("-u", "-mapping", mapping.getPath(), "-id", "A", "-package", "p", "-version", "1.0");
        assertFalse(SymtabToolAndroid.uploaded);
        assertTrue(out.contains("Uploading info is missing: APP key"));
        // Neither run left a stored copy under this name.
        assertFalse(new File(store, "mapping-refused.txt").exists());
    }
}
