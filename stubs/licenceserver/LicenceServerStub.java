// Stand-in for the cloud licence server that answers OfflineAuth's ActivateAuth request, which is
// not to be had here. It is reached as an HTTPS proxy (https.proxyHost=localhost,
// https.proxyPort=PORT): it accepts the CONNECT, takes TLS with the self-signed key in
// stubs/licence-server.p12, reads the request and refuses it as the real API refuses an unknown
// SecretId. It holds no accounts and never answers with a licence.
// Start it on its own from the project root: java stubs/licenceserver/LicenceServerStub.java [PORT]
package licenceserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LicenceServerStub implements Closeable {

    public static final String KEYSTORE = "stubs/licence-server.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    public static class Request {
        /** Header names in lower case. */
        public Map<String, String> headers = new HashMap<>();
        public String body;
    }

    private final ServerSocket serverSocket;
    private final SSLSocketFactory tlsFactory;
    /** The last request that reached the server over TLS, or null. */
    public volatile Request lastRequest;

    public LicenceServerStub(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tlsFactory = tls.getSocketFactory();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "licence-server-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> handle(socket)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket plain = socket) {
            String connectLine = readLine(plain.getInputStream());
            readHeaders(plain.getInputStream(), new HashMap<>());
            if (connectLine == null || !connectLine.startsWith("CONNECT ")) {
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            plain.getOutputStream().flush();

            // The CONNECT target is ignored and TLS ends here with the self-signed key, so the
            // client reaches no real host, unlike a tunnelling proxy.
            SSLSocket tls = (SSLSocket) tlsFactory.createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
            tls.setUseClientMode(false);
            InputStream in = tls.getInputStream();
            Request request = new Request();
            readLine(in);
            readHeaders(in, request.headers);
            int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0").trim());
            request.body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            lastRequest = request;

            // Every request is refused as SecretIdNotFound whatever its SecretId or signature,
            // whereas the real API verifies the TC3 signature and can answer with a licence.
            byte[] body = refusal(secretIdOf(request.headers.get("authorization"))).getBytes(StandardCharsets.UTF_8);
            OutputStream out = tls.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("licence server stand-in: " + e);
        }
    }

    /** The SecretId of the Authorization header's "Credential=SecretId/date/service/tc3_request". */
    static String secretIdOf(String authorization) {
        if (authorization == null || !authorization.contains("Credential=")) {
            return "";
        }
        String credential = authorization.substring(authorization.indexOf("Credential=") + "Credential=".length());
        int end = credential.indexOf('/');
        return end < 0 ? credential : credential.substring(0, end);
    }

    static String refusal(String secretId) {
        String quoted = secretId.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"Response\":{\"Error\":{\"Code\":\"AuthFailure.SecretIdNotFound\",\"Message\":\"The SecretId "
                + quoted + " is not found, please check it.\"},\"RequestId\":\"" + UUID.randomUUID() + "\"}}";
    }

    private static void readHeaders(InputStream in, Map<String, String> headers) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
    }

    /** One CRLF-ended line, read byte by byte so that nothing after it is taken from the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws Exception {
        LicenceServerStub server = new LicenceServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in listening on localhost port " + server.getPort() + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
