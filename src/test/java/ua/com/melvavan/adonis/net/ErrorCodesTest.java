/*
 * Checks which RestClient error code and toast follow each HTTP status. It sends verifications to
 * a local JDK HttpServer behind a TlsProxy, which answers with a chosen status, and finally to a
 * port where nothing listens.
 */
package ua.com.melvavan.adonis.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import clinicserver.TlsProxy;
import ua.com.melvavan.adonis.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodesTest {
    /**
     * One-element array, so the server's handler lambda can read the status that codeFor sets
     * before each call.
     */
    private final int[] answer = new int[1];
    private boolean[] ok;
    private int[] codes;

    /**
     * Sends a verification through a server that answers with the status, and gives the error
     * code that RestClient hands to its listeners.
     */
    private int codeFor(int status) throws Exception {
        answer[0] = status;
        // Cleared first, so the wait below ends on this call's answer and not on the previous one.
        codes = null;
        RestClient.getInstance().verify("1234");
        TestSupport.idleUntil(() -> codes != null);
        assertFalse(ok[0]);
        return codes[0];
    }

    @Test
    public void statusesMapToTheErrorCodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(answer[0], -1);
            exchange.close();
        });
        server.start();
        TlsProxy proxy = new TlsProxy(server.getAddress().getPort());
        // The app's HTTPS requests go through the proxy named by these JVM properties, so they
        // reach the TlsProxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
        ok = new boolean[1];
        RestClient.getInstance().addVerificationListener((isSuccessful, errorCodes) -> {
            ok[0] = isSuccessful;
            codes = errorCodes;
        });

        assertEquals(RestClient.ErrorsCodes.BAD_REQUEST, codeFor(400));
        assertEquals(RestClient.ErrorsCodes.UNAUTHORIZED_REQUEST, codeFor(401));
        assertEquals(RestClient.ErrorsCodes.NOT_FOUND, codeFor(404));
        assertEquals("Не найдено", ShadowToast.getTextOfLatestToast());
        // 500 maps to TOO_MANY_REQUESTS, while 403 and 503 below fall through to UNKNOWN.
        assertEquals(RestClient.ErrorsCodes.TOO_MANY_REQUESTS, codeFor(500));
        assertEquals(RestClient.ErrorsCodes.UNKNOWN, codeFor(403));
        assertEquals(RestClient.ErrorsCodes.UNKNOWN, codeFor(503));
        assertEquals("Неизвестная ошибка", ShadowToast.getTextOfLatestToast());
        server.stop(0);
        proxy.stop();

        // The port is free while the socket is open and refuses connections once it closes, so the
        // request fails before any status arrives.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        assertEquals(RestClient.ErrorsCodes.NOT_RESPONDING, codeFor(200));
        assertEquals("Сервер не отвечает", ShadowToast.getTextOfLatestToast());
    }
}
