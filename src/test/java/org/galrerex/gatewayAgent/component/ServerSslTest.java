/*
 * Checks that, with the ssl system property set, the server completes a TLS handshake with a
 * client and answers a request over it.
 */
package org.galrerex.gatewayAgent.component;

import static org.galrerex.gatewayAgent.component.GatewayTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (surefire reuseForks=false): GateWayServer reads -Dssl when its class loads. */
class ServerSslTest {

    @Test
    void withSslTheServerSpeaksTlsWithItsSelfSignedCertificate() throws Exception {
        // Must be set before startServer, because that is when GateWayServer's class first loads
        // in this JVM.
        System.setProperty("ssl", "");
        int port = freePort();
        startServer(port);
        SSLContext tls = SSLContext.getInstance("TLS");
        // This trust manager accepts any certificate, so the client takes the server's self-signed
        // one.
        tls.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // The handshake is started explicitly so that a TLS failure shows up here rather than
            // on the first write.
            socket.startHandshake();
            assertNotNull(exchange(socket, request(1, "query", "{\"id\":1}")));
        }
    }
}
