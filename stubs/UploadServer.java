// Stand-in for the crash-report server's symbol upload API, which can't be reached from here.
// It is the proxy that the tool's JVM is pointed at: a plain HTTP proxy for the -rqd URL and an
// HTTPS proxy that answers CONNECT and ends TLS itself with a self-signed certificate for the
// upload host, made with keytool at the first start. It checks each upload as the API's callers
// need and stores the file with its form fields beside it.
//   java stubs/UploadServer.java <port> <folder> <upload host> <app id>:<app key>...
// Listens on 127.0.0.1 only. The tool trusts the certificate with
//   -Djavax.net.ssl.trustStore=<folder>/proxy-tls.p12 -Djavax.net.ssl.trustStorePassword=changeit
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each accepted connection is served on its own thread and handles exactly one request before the
 * socket closes. After a CONNECT it wraps the same socket in server-side TLS and reads the real
 * request line and headers from inside the tunnel. Anything other than a POST to the symbol upload
 * path gets a 404. An upload passes only if the app id and key match in both the query string and
 * the multipart form, symbolType is 1, 2 or 3, fileName is present and the file part is non-empty;
 * a type 3 file must also begin with the zip signature. Refusals still come back as 200, with
 * reponseCode 1 and the reason. Accepted files are written under the last path element of
 * fileName, replacing any earlier file of that name.
 */
public class UploadServer {
    private static final String PASSWORD = "changeit";
    private static final Map<String, String> appKeys = new HashMap<>();
    private static Path store;
    private static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java stubs/UploadServer.java <port> <folder> <upload host> <app id>:<app key>...");
            System.exit(2);
        }
        store = Files.createDirectories(Paths.get(args[1]));
        for (int i = 3; i < args.length; i++) {
            String[] idKey = args[i].split(":", 2);
            appKeys.put(idKey[0], idKey[1]);
        }
        tls = tlsContext(args[2]).getSocketFactory();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Upload server listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static SSLContext tlsContext(String host) throws Exception {
        Path keyStore = store.resolve("proxy-tls.p12");
        if (!Files.exists(keyStore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "upload", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + keyStore);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(Socket socket) {
        try (Socket client = socket) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (request[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.createSocket(client, null, client.getPort(), false);
                secure.setUseClientMode(false);
                in = secure.getInputStream();
                out = secure.getOutputStream();
                request = readLine(in).split(" ");
                headers = readHeaders(in);
            }
            handle(request, headers, in, out);
        } catch (Exception e) {
            System.err.println("Upload server: " + e);
        }
    }

    private static void handle(String[] request, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
        URI target = URI.create(request[1]);
        if (!request[0].equals("POST") || !"/openapi/file/upload/symbol".equals(target.getPath())) {
            answer(out, "404 Not Found", "{\"reponseCode\":\"404\",\"message\":\"no such API\"}");
            return;
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(headers.getOrDefault("content-type", ""));
        if (boundary.find()) {
            byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.US_ASCII);
            // each part follows "--boundary"; the last one is followed by "--boundary--"
            for (int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0); pos >= 0; ) {
                pos += delimiter.length - 2;
                int contentStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), pos);
                int contentEnd = contentStart < 0 ? -1 : indexOf(body, delimiter, contentStart + 4);
                if (pos >= body.length || body[pos] == '-' || contentEnd < 0) {
                    break;
                }
                contentStart += 4;
                String partHeaders = new String(body, pos, contentStart - pos, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
                if (partHeaders.contains("filename=")) {
                    file = content;
                } else if (name.find()) {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = contentEnd + 2;
            }
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : (target.getRawQuery() == null ? "" : target.getRawQuery()).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String symbolType = fields.getOrDefault("symbolType", "");
        String fileName = fields.getOrDefault("fileName", "");
        String refused = null;
        if (!knownApp(query) || !knownApp(fields)) {
            refused = "unknown app id or wrong app key";
        } else if (!symbolType.matches("[123]")) {
            refused = "symbolType must be 1, 2 or 3";
        } else if (fileName.isEmpty()) {
            refused = "fileName is missing";
        } else if (file == null || file.length == 0) {
            refused = "the file is missing or empty";
        } else if (symbolType.equals("3") && (file.length < 4 || file[0] != 'P' || file[1] != 'K' || file[2] != 3 || file[3] != 4)) {
            refused = "a native symbol file must be a zip";
        }
        if (refused != null) {
            System.out.println("Upload server refused: " + refused);
            answer(out, "200 OK", "{\"reponseCode\":\"1\",\"message\":\"" + refused + "\"}");
            return;
        }
        String storedName = Paths.get(fileName).getFileName().toString();
        Files.write(store.resolve(storedName), file);
        Properties stored = new Properties();
        stored.putAll(fields);
        try (Writer writer = Files.newBufferedWriter(store.resolve(storedName + ".fields"))) {
            stored.store(writer, "form fields of " + storedName);
        }
        System.out.println("Upload server stored: " + storedName + " (symbolType " + symbolType + ")");
        answer(out, "200 OK", "{\"reponseCode\":\"0\"}");
    }

    private static boolean knownApp(Map<String, String> params) {
        String key = appKeys.get(params.get("app_id"));
        return key != null && key.equals(params.get("app_key"));
    }

    private static void answer(OutputStream out, String status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
