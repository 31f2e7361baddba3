package org.galrerex.gatewayAgent.component;

import static org.awaitility.Awaitility.await;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.galrerex.gatewayAgent.component.protobuf.Message;
import org.galrerex.gatewayAgent.component.server.bootstrap.ServerApplication;

/** Starts the server as its main class does, on a free loopback port, and speaks its varint32-framed protocol. */
final class GatewayTestSupport {

    /**
     * Port 0 lets the system pick a free loopback port. The socket is closed before returning so
     * the server can bind it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** ServerApplication.main on the port, with the settings given; see serve */
    static Thread startServer(int port, String... settings) {
        String[] args = new String[settings.length + 1];
        args[0] = "--gatewayagent.constant.port=" + port;
        System.arraycopy(settings, 0, args, 1, settings.length);
        return serve(port, () -> {
            ServerApplication.main(args);
            return null;
        });
    }

    /** runs the blocking server start in a thread of its own (interrupt it to stop the server); returns once the port listens */
    static Thread serve(int port, Callable<Void> start) {
        Thread server = new Thread(() -> {
            try {
                // Any exception ends the thread silently, startup failures included. A server that
                // never listens shows up as serve's 30 second await failing.
                start.call();
            } catch (Exception stopped) {
                // interrupted: the server has shut down
            }
        });
        // Daemon, so a server still running does not keep the test JVM alive.
        server.setDaemon(true);
        server.start();
        // Refused connections throw and are ignored, so polling goes on until the port listens or
        // 30 seconds pass.
        await().atMost(Duration.ofSeconds(30)).ignoreExceptions().until(() -> {
            new Socket("127.0.0.1", port).close();
            return true;
        });
        return server;
    }

    static Message.RouterRequest request(long seq, String command, String data) {
        // Requests carry router "0"; the server's responses carry "1".
        return Message.RouterRequest.newBuilder().setSeq(seq).setRouter("0")
                .setCmd(Message.Command.newBuilder().setCommand(command))
                .setSerializedData(ByteString.copyFromUtf8(data)).build();
    }

    /** sends the requests in one RouterMessage; the answer, or null when the server closed the connection */
    static Message.RouterMessage exchange(Socket socket, Message.RouterRequest... requests) throws IOException {
        // writeDelimitedTo prefixes a varint32 length, the framing the server's pipeline expects.
        // parseDelimitedFrom gives null when the stream ends before any byte.
        Message.RouterMessage.newBuilder().addAllRequest(List.of(requests)).build().writeDelimitedTo(socket.getOutputStream());
        return Message.RouterMessage.parseDelimitedFrom(socket.getInputStream());
    }

    static Socket connect(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // A 10 second read timeout fails a missing answer instead of hanging the test.
        socket.setSoTimeout(10000);
        return socket;
    }
}
