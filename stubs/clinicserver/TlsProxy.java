/*
 * Part of the clinic server replacement (see ClinicServer): the HTTPS proxy that the app's requests
 * to https://api.medclinic.example reach through the JVM's https.proxyHost and https.proxyPort
 * settings. It takes each CONNECT tunnel, answers TLS with the key store that the
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword settings name (tools/keystore.sh makes
 * one for api.medclinic.example, which the tests' JVMs trust), and hands the requests on to a plain
 * HTTP port on this machine.
 */
package clinicserver;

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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TlsProxy {
    private final ServerSocket socket;
    private final SSLContext tls;
    private final int target;

    /**
     * Starts on a free port of 127.0.0.1, handing on to 127.0.0.1:target.
     */
    public TlsProxy(int target) throws IOException {
        this.target = target;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
        } catch (GeneralSecurityException exception) {
            throw new IOException(exception);
        }
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "tls-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "tls-proxy-tunnel");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Takes the CONNECT request, then answers TLS on the same socket and pipes the decrypted
     * requests to the target port and its answers back.
     */
    private void serve(Socket client) {
        try (Socket tunnel = client; Socket plain = new Socket("127.0.0.1", target)) {
            InputStream in = tunnel.getInputStream();
            // The request's header ends with an empty line: CR LF CR LF.
            for (int lastFour = 0; lastFour != 0x0D0A0D0A; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                lastFour = (lastFour << 8) | b;
            }
            tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            final SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, "127.0.0.1", tunnel.getPort(), true);
            secure.setUseClientMode(false);
            Thread requests = new Thread(() -> pipe(secure, plain), "tls-proxy-pipe");
            requests.setDaemon(true);
            requests.start();
            pipe(plain, secure);
        } catch (IOException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException ignored) {
        }
    }
}
